package org.ixbetec.ide.statistics

/** Names of widely used crates. */
val POPULAR_CRATES: Set<String> = setOf(
    "actix-web", "anyhow", "axum", "chrono", "clap", "diesel", "futures", "hyper", "itertools", "log", "rand",
    "rayon", "regex", "reqwest", "serde", "serde_json", "sqlx", "thiserror", "tokio", "tracing",
)

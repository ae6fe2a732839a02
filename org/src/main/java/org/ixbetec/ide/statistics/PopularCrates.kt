/*
 * A fixed set of twenty crate names; being a Set, a lookup is a direct membership test.
 */
package org.ixbetec.ide.statistics

val POPULAR_CRATES: Set<String> = setOf(
    "actix-web", "anyhow", "axum", "chrono", "clap", "diesel", "futures", "hyper", "itertools", "log", "rand",
    "rayon", "regex", "reqwest", "serde", "serde_json", "sqlx", "thiserror", "tokio", "tracing",
)

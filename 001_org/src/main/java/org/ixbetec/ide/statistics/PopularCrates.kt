package org.ixbetec.ide.statistics

/**
 * Names of widely used crates, worth naming when a project depends on them.
 */
val POPULAR_CRATES: Set<String> = setOf(
    "actix-web", "anyhow", "async-trait", "axum", "bevy", "bincode", "bytes", "chrono", "clap", "crossbeam",
    "diesel", "env_logger", "futures", "hyper", "itertools", "lazy_static", "libc", "log", "nom", "num",
    "once_cell", "parking_lot", "rand", "rayon", "regex", "reqwest", "rocket", "serde", "serde_json",
    "sqlx", "syn", "quote", "proc-macro2", "thiserror", "tokio", "tonic", "tracing", "url", "uuid", "warp",
)

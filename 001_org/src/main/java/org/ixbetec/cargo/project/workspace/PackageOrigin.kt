package org.ixbetec.cargo.project.workspace

/**
 * Where a package of the crate graph comes from.
 */
enum class PackageOrigin {
    /** A package of the user's Cargo workspace. */
    WORKSPACE,

    /** A package the workspace depends on. */
    DEPENDENCY,
}

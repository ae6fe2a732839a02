/*
 * The two origins a package can have: workspace or dependency.
 */
package org.ixbetec.cargo.project.workspace

enum class PackageOrigin { WORKSPACE, DEPENDENCY }

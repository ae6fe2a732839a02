// Stand-in for the IDE's diff comparison policies.
package com.intellij.diff.comparison

enum class ComparisonPolicy {
    DEFAULT,
    /** Lines that differ only in leading or trailing whitespace are equal. */
    TRIM_WHITESPACES,
}

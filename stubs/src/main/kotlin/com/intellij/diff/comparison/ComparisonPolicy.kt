// Stand-in for the IDE's diff comparison policies.
package com.intellij.diff.comparison

enum class ComparisonPolicy { TRIM_WHITESPACES }

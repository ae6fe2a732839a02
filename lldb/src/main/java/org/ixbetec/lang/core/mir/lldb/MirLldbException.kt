/*
 * Carries the reason an LLDB MIR conversion stopped. A public constructor wraps one of three
 * reason kinds in the sealed Reason, and friendlyText renders it together with the stack trace for
 * display.
 */
package org.ixbetec.lang.core.mir.lldb

import org.ixbetec.lang.core.mir.MirNotBuiltReason

/**
 * The private primary constructor means a Reason is only created through the three typed
 * overloads.
 */
class MirLldbException private constructor(val reason: Reason) : RuntimeException() {
    constructor(reason: MirNotBuiltReason) : this(Reason.MirNotBuilt(reason))
    constructor(reason: TransformationReason) : this(Reason.Transformation(reason))
    constructor(reason: MirLldbVerifier.VerificationResult.Decline) : this(Reason.VerificationDeclined(reason.reason))

    enum class TransformationReason(val friendlyText: String) {
        Uncontrolled("Uncontrolled"),
        UncontrolledAll("UncontrolledAll"),
        NoFieldName("Field name is not available"),
        Todo("Functionality is not implemented")
    }

    sealed class Reason {
        data class MirNotBuilt(val reason: MirNotBuiltReason) : Reason()
        data class Transformation(val reason: TransformationReason) : Reason()
        data class VerificationDeclined(val reason: String) : Reason()
    }

    val friendlyText: String
        get() = "${when (val r = reason) {
            is Reason.MirNotBuilt -> r.reason.text
            is Reason.Transformation -> "Transformation failed: ${r.reason.friendlyText}"
            is Reason.VerificationDeclined -> "Verification declined: ${r.reason}"
        }}\n\n${stackTraceToString()}"

    companion object {
        /**
         * Returns Nothing, so it type-checks as an expression in any branch that needs a value.
         */
        fun mirLldbTodo(): Nothing = throw MirLldbException(TransformationReason.Todo)
    }
}

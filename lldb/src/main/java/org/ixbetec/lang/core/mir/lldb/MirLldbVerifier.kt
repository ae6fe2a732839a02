/*
 * Gathers verifiers from one extension point under a common base interface with two subtypes: one
 * judges the owner before building, the other the built MIR body. Each answers Accept or Decline
 * with a reason.
 */
package org.ixbetec.lang.core.mir.lldb

import com.intellij.openapi.extensions.ExtensionPointName
import org.ixbetec.lang.core.mir.schemas.MirBody
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner

/** Lets other plug-ins refuse a function before or after its MIR is built. */
interface MirLldbVerifier {
    interface PreBuildVerifier : MirLldbVerifier { fun verify(owner: RsInferenceContextOwner): VerificationResult }
    interface PostBuildVerifier : MirLldbVerifier { fun verify(body: MirBody): VerificationResult }

    sealed class VerificationResult {
        object Accept : VerificationResult()
        /**
         * The adapter test expects this reason to come back as
         * MirLldbException.Reason.VerificationDeclined.
         */
        class Decline(val reason: String) : VerificationResult()
    }

    companion object {
        /**
         * The list mixes both subtypes under the base interface.
         */
        fun getVerifiers() = ExtensionPointName.create<MirLldbVerifier>("org.ixbetec.rust.mirLldbVerifier").extensionList
    }
}

/*
 * Drives a worklist that turns inference context owners into functions for LLDB evaluation,
 * starting from one initial owner. Each round takes the head of the inliner's queue and runs the
 * pre-build verifiers. It then builds MIR, runs the post-build verifiers, and mirrors the body
 * through a context given that entry's monomorphisation. The result is appended to the inliner
 * before the entry is dequeued. The mirror context receives the inliner, whose getFunctionIndex
 * can enqueue further entries, so the loop runs until the queue drains. A verifier decline, or a
 * build failure with no qualified name, aborts the run with MirLldbException.
 */
package org.ixbetec.lang.core.mir.lldb

import com.intellij.openapi.diagnostic.Logger
import org.ixbetec.lang.core.mir.MirNotBuiltReason
import org.ixbetec.lang.core.mir.getMirBodyForLldbEvaluation
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Function
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.InputArg
import org.ixbetec.lang.core.mir.schemas.MirBody
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.ixbetec.lang.core.psi.ext.RsQualifiedNamedElement
import org.ixbetec.lang.core.psi.ext.qualifiedName
import org.ixbetec.stdext.RsResult

/**
 * Main point of the LLDB-"evaluators" entry
 */
class MirLldbAdapter private constructor(initial: RsInferenceContextOwner) {
    /**
     * Owns the work queue and the finished function list; it is seeded with the initial owner, so
     * process starts with one entry.
     */
    private val inliner = MirLldbInliner(initial)
    /**
     * Null until the first body builds; if none builds, convertAndInline falls back to an empty
     * list.
     */
    private var inputArgs: List<InputArg>? = null

    private val verifiers = MirLldbVerifier.getVerifiers()

    fun process() {
        while (inliner.inliningQueue.isNotEmpty()) {
            // Peeks instead of popping: the entry stays counted in the queue while it is
            // processed, which keeps the indices from getFunctionIndex (appended count plus queue
            // size) correct.
            val (inferenceContextOwner, monomorphisation) = inliner.inliningQueue.first()

            verifyBeforeBuild(inferenceContextOwner)

            val mirror = MirLldbMirrorContext(inliner, monomorphisation)

            val function = when (val mirBody = getMirBodyForLldbEvaluation(inferenceContextOwner)) {
                is RsResult.Ok<MirBody> -> {
                    verifyPostBuild(mirBody.ok)

                    val mirFunction = mirror.mirror(mirBody.ok)

                    // Only the first successfully built body supplies input arguments; bodies
                    // built later are not consulted for them.
                    if (inputArgs == null) {
                        inputArgs = mirror.mirror(mirBody.ok.varDebugInfo)
                    }

                    Function.create(
                        (inferenceContextOwner as? RsQualifiedNamedElement)?.qualifiedName,
                        mirFunction)
                }
                is RsResult.Err<MirNotBuiltReason> -> {
                    val fallbackQualifiedName = (inferenceContextOwner as? RsQualifiedNamedElement)?.qualifiedName

                    // Without MIR, a function can still be referenced by its qualified name; with
                    // no name either, nothing usable remains, so the whole conversion fails.
                    if (fallbackQualifiedName == null) {
                        throw MirLldbException(mirBody.err)
                    }

                    logger.warn("Failed to build MIR for ${fallbackQualifiedName}, falling back to qualified name, reason: ${mirBody.err}")

                    Function.create(fallbackQualifiedName)
                }
            }

            // Appending before removeFirst keeps appended plus queued constant, so each function
            // lands at the position index reserved for its entry.
            inliner.appendFunction(function, monomorphisation)
            inliner.inliningQueue.removeFirst()
        }
    }

    private fun verifyBeforeBuild(inferenceContextOwner: RsInferenceContextOwner) {
        verifyBuild<MirLldbVerifier.PreBuildVerifier, RsInferenceContextOwner>(inferenceContextOwner) { verifier, inferenceContextOwner ->
            verifier.verify(inferenceContextOwner)
        }
    }

    private fun verifyPostBuild(mirBody: MirBody) {
        verifyBuild<MirLldbVerifier.PostBuildVerifier, MirBody>(mirBody) { verifier, mirBody ->
            verifier.verify(mirBody)
        }
    }

    private inline fun <reified T : MirLldbVerifier, U> verifyBuild(
        u: U,
        crossinline verify: (T, U) -> MirLldbVerifier.VerificationResult
    ) {
        // The sequence is lazy, so only verifiers of type T run, and they stop at the first
        // Decline; verifiers after it are never called.
        val declined = verifiers.asSequence()
            .filterIsInstance<T>()
            .map { verify(it, u) }
            .filterIsInstance<MirLldbVerifier.VerificationResult.Decline>()
            .firstOrNull()

        if (declined != null) {
            throw MirLldbException(declined)
        }
    }

    companion object {
        private val logger: Logger = Logger.getInstance(MirLldbAdapter::class.java)

        /**
         * Runs the entire worklist once and packs the collected functions with the input arguments
         * into the bridge.
         */
        fun convertAndInline(inferenceContextOwner: RsInferenceContextOwner): MirLldbBridge {
            val adapter = MirLldbAdapter(inferenceContextOwner).apply {
                process()
            }

            return MirLldbBridge(
                adapter.inliner.functions,
                adapter.inputArgs ?: listOf()
            )
        }
    }
}

/*
 * Checks whether a Rust completion suggestion yields correct code by handing
 * SuggestionEnricherBase a fixed list of tools: a syntax-error tool, two type-check checkers and
 * many checkers that each wrap one Rust inspection. The override supplies the file those tools
 * look at. It splices the suggestion into the original file's text, parses the result as a new
 * Rust PSI file, links that file back to the original and marks it as a full-line completion copy.
 * The original file is only read.
 */
package com.jetbrains.rust.fullLine

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.PsiFileImpl
import org.ixbetec.ide.inspections.RsAssignToImmutableInspection
import org.ixbetec.ide.inspections.RsAssociatedTypeMismatchInspection
import org.ixbetec.ide.inspections.RsBorrowCheckerInspection
import org.ixbetec.ide.inspections.RsCallExprInspection
import org.ixbetec.ide.inspections.RsExperimentalTraitObligationsInspection
import org.ixbetec.ide.inspections.RsExperimentalTypeCheckInspection
import org.ixbetec.ide.inspections.RsExperimentalUnresolvedMethodInspection
import org.ixbetec.ide.inspections.RsExperimentalUnresolvedPathInspection
import org.ixbetec.ide.inspections.RsInvalidMacroCallInspection
import org.ixbetec.ide.inspections.RsReassignImmutableInspection
import org.ixbetec.ide.inspections.RsTraitObligationsInspection
import org.ixbetec.ide.inspections.RsTypeCannotBeIndexedByInspection
import org.ixbetec.ide.inspections.RsUnionExprFieldsCountInspection
import org.ixbetec.ide.inspections.RsUnresolvedMethodInspection
import org.ixbetec.ide.inspections.RsUnresolvedPathInspection
import org.ixbetec.ide.inspections.RsWrongAssocTypeArgumentsInspection
import org.ixbetec.ide.inspections.RsWrongGenericArgumentsNumberInspection
import org.ixbetec.ide.inspections.RsWrongGenericArgumentsOrderInspection
import org.ixbetec.ide.inspections.RsWrongGenericParametersNumberInspection
import org.ixbetec.ide.inspections.RsWrongLifetimeParametersNumberInspection
import org.ixbetec.ide.inspections.compiler.RsIncorrectFunctionArgumentCountInspection
import org.ixbetec.ide.inspections.compiler.RsNonExistentFieldAccessInspection
import org.ixbetec.ide.inspections.compiler.RsReferenceIsNotPublicInspection
import org.ixbetec.ide.inspections.compiler.RsReturnMustHaveValueInspection
import org.ixbetec.ide.inspections.compiler.RsTypePlaceholderIsForbiddenInspection
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.ixbetec.lang.core.psi.ext.isFullLineCompletionCopy

/**
 * Each wrapped inspection is built once, when the object is created, and shared by every check.
 * RsTypeCheckInspectionBasedChecker appears twice, once with true and once with false. The
 * experimental inspections are passed true as a second argument.
 */
@Suppress("UnstableApiUsage")
object RsCorrectnessChecker : SuggestionEnricherBase(
  listOf(
    RsSyntaxErrorEnrichmentTool(),
    RsTypeCheckInspectionBasedChecker(true),
    RsTypeCheckInspectionBasedChecker(false),
    RsInspectionBasedChecker(RsExperimentalTypeCheckInspection(), true),
    RsInspectionBasedChecker(RsCallExprInspection()),
    RsInspectionBasedChecker(RsTypeCannotBeIndexedByInspection()),
    RsInspectionBasedChecker(RsUnionExprFieldsCountInspection()),
    RsInspectionBasedChecker(RsTraitObligationsInspection()),
    RsInspectionBasedChecker(RsExperimentalTraitObligationsInspection(), true),
    RsInspectionBasedChecker(RsAssociatedTypeMismatchInspection()),
    RsInspectionBasedChecker(RsUnresolvedPathInspection()),
    RsInspectionBasedChecker(RsUnresolvedMethodInspection()),
    RsInspectionBasedChecker(RsExperimentalUnresolvedPathInspection(), true),
    RsInspectionBasedChecker(RsExperimentalUnresolvedMethodInspection(), true),
    RsInspectionBasedChecker(RsBorrowCheckerInspection()),
    RsInspectionBasedChecker(RsAssignToImmutableInspection()),
    RsInspectionBasedChecker(RsReassignImmutableInspection()),
    RsInspectionBasedChecker(RsWrongAssocTypeArgumentsInspection()),
    RsInspectionBasedChecker(RsWrongGenericArgumentsNumberInspection()),
    RsInspectionBasedChecker(RsWrongGenericArgumentsOrderInspection()),
    RsInspectionBasedChecker(RsWrongGenericParametersNumberInspection()),
    RsInspectionBasedChecker(RsWrongLifetimeParametersNumberInspection()),
    RsInspectionBasedChecker(RsIncorrectFunctionArgumentCountInspection()),
    RsInspectionBasedChecker(RsNonExistentFieldAccessInspection()),
    RsInspectionBasedChecker(RsReferenceIsNotPublicInspection()),
    RsInspectionBasedChecker(RsReturnMustHaveValueInspection()),
    RsInspectionBasedChecker(RsTypePlaceholderIsForbiddenInspection()),
    RsInspectionBasedChecker(RsInvalidMacroCallInspection())
  )
) {
  // Builds the document-plus-suggestion text and returns a new file for it. The returned file is a
  // separate copy, so changes made while checking it never touch originalFile.
  override fun buildFileWithSuggestion(
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    suffix: String,
    matchedEnclosuresIndices: Set<Int>?
  ): PsiFile {
    // Matched enclosing characters are already part of the suggestion, so skip them in the original text
    val textWithCompletion = originalFile.text.run {
      // Keeps the text before the offset, adds the suggestion and one space, then resumes after
      // skipping one character per matched enclosure. A null set skips nothing. For example, with
      // text "foo()", offset 4, suggestion "x)" and one matched index, the result is "foo(" + "x)"
      // + " " + "", giving "foo(x) ". Kotlin's take and drop clamp to the string length, so an
      // offset past the end does not throw.
      take(suggestionOffset) + suggestion + " " +
      drop(suggestionOffset + (matchedEnclosuresIndices?.size ?: 0))
    }
    // The factory is given the original file's project, so the new file is parsed in that
    // project's context.
    val completionFile = RsPsiFactory(originalFile.project, eventSystemEnabled = true).createPsiFile(textWithCompletion)

    (completionFile as? PsiFileImpl)?.originalFile = originalFile
    // The previous line links the copy to originalFile only when the copy is a PsiFileImpl and is
    // skipped silently otherwise. This flag, by contrast, is set on every copy.
    completionFile.isFullLineCompletionCopy = true

    return completionFile
  }

}

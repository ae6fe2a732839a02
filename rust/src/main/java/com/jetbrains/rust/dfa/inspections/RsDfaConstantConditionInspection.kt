/*
 * Reports conditions of Rust `if` expressions that a data-flow analysis proves always true or
 * always false, and offers a quick fix that deletes or simplifies the `if` when its whole
 * condition is constant. For each function the visitor first screens the body, then gets a
 * per-function analysis result from `Util`. `processConstantCondition` maps the analysis tuples
 * back to PSI elements and their boolean values. The visitor then prunes nested entries and
 * registers one problem per remaining element. Conditions already handled by simpler built-in
 * inspections are skipped.
 */
package com.jetbrains.rust.dfa.inspections

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.api.rml.analyses.AliasAnalysis
import com.intellij.rml.dfa.api.rml.analyses.ConstantConditionAnalysis
import com.intellij.rml.dfa.api.rml.analyses.InitialAnalysis
import com.intellij.rml.dfa.api.rml.analyses.MayPointsToAnalysis
import com.intellij.rml.dfa.api.rml.analyses.PreludeAnalysis
import com.intellij.rml.dfa.api.rml.analyses.VarLeakAnalysis
import com.intellij.rml.dfa.api.rml.input.DomainInfo
import com.intellij.rml.dfa.api.rml.input.InputRelationsExtra
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.ide.AnalysisRunnerImpl
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification
import com.jetbrains.rust.dfa.RsDfaBundle
import com.jetbrains.rust.dfa.analysis.RsDfaFunctionAnalysisResult
import com.jetbrains.rust.dfa.analysis.RsDfaService
import com.jetbrains.rust.dfa.analysis.RsPsiMapper
import com.jetbrains.rust.dfa.fixes.RsDfaDeleteIfExprFix
import com.jetbrains.rust.dfa.fixes.RsDfaSimplifyIfExprFix
import org.ixbetec.ide.fixes.RsQuickFixBase
import org.ixbetec.ide.injected.isDoctestInjection
import org.ixbetec.ide.inspections.RsConstantConditionIfInspection
import org.ixbetec.ide.inspections.RsLocalInspectionTool
import org.ixbetec.ide.inspections.RsProblemsHolder
import org.ixbetec.ide.inspections.RsWithMacrosInspectionVisitor
import org.ixbetec.ide.utils.BooleanExprSimplifier
import org.ixbetec.ide.utils.isPure
import org.ixbetec.lang.core.macros.isExpandedFromDifferentMacroCalls
import org.ixbetec.lang.core.psi.RsBinaryExpr
import org.ixbetec.lang.core.psi.RsCondition
import org.ixbetec.lang.core.psi.RsExpr
import org.ixbetec.lang.core.psi.RsExprStmt
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsIfExpr
import org.ixbetec.lang.core.psi.RsLambdaExpr
import org.ixbetec.lang.core.psi.RsMatchArm
import org.ixbetec.lang.core.psi.RsParenExpr
import org.ixbetec.lang.core.psi.RsUnaryExpr
import org.ixbetec.lang.core.psi.RsVisitor
import org.ixbetec.lang.core.psi.ext.LogicOp
import org.ixbetec.lang.core.psi.ext.RsDocAndAttributeOwner
import org.ixbetec.lang.core.psi.ext.RsItemElement
import org.ixbetec.lang.core.psi.ext.UnaryOperator
import org.ixbetec.lang.core.psi.ext.block
import org.ixbetec.lang.core.psi.ext.contexts
import org.ixbetec.lang.core.psi.ext.createCachedResult
import org.ixbetec.lang.core.psi.ext.operatorType
import org.ixbetec.lang.core.psi.ext.queryAttributes
import org.ixbetec.lang.core.psi.ext.unwrapParenExprs
import org.ixbetec.openapiext.TreeStatus
import org.ixbetec.openapiext.processElementsWithMacros

class RsDfaConstantConditionInspection : RsLocalInspectionTool() {
    override fun buildVisitor(holder: RsProblemsHolder, isOnTheFly: Boolean): RsVisitor = object : RsWithMacrosInspectionVisitor() {
        override fun visitFunction2(fn: RsFunction) {
            val block = fn.block ?: return
            if (fn.isDoctestInjection) return

            // `processElementsWithMacros` returns false when the processor returns ABORT, so
            // `aborted` is true as soon as any expression statement or match arm carries a cfg
            // attribute. Such functions are not analysed at all.
            val aborted = !block.processElementsWithMacros {
                val isStmtWithCfg = it is RsDocAndAttributeOwner &&
                    when (it) {
                        is RsExprStmt, is RsMatchArm -> it.queryAttributes.hasCfgAttr()
                        else -> false
                    }
                when {
                    isStmtWithCfg -> TreeStatus.ABORT
                    // ignore inner functions, but look through inner macros
                    // because code in underlying macro is not in parent block
                    it is RsItemElement || it is RsLambdaExpr -> TreeStatus.SKIP_CHILDREN
                    else -> TreeStatus.VISIT_CHILDREN
                }
            }
            if (aborted) return

            // A null result means no analysis is available for this function, and nothing is
            // reported.
            val result = Util.runDfaForFunction(fn) ?: return

            val constCondPsi = HashMap<PsiElement, Boolean>()
            // True conditions are recorded before false ones, so if one element ends up in both
            // lists, the false value written second is the one kept.
            processConstantCondition(result.psiMapper, constCondPsi, result.alwaysTrueCondition, true)
            processConstantCondition(result.psiMapper, constCondPsi, result.alwaysFalseCondition, false)

            val fullyConstIfExpr = HashMap<RsIfExpr, Boolean>()
            val toRemove = HashSet<PsiElement>()
            // Every ancestor of a recorded element is queued for removal, so an entry survives
            // only if none of its descendants is also recorded. `fullyConstIfExpr` gets an entry
            // only when the element is the direct child of the `if` condition, that is, the whole
            // condition expression.
            constCondPsi.forEach { (psi, constValue) ->
                // We need to show warning only for outermost boolean expressions: `t1 && t2 && t3`, `c || d`, ...
                // so `psi.contexts.drop(1)` are fully constant expressions and we don't need to show warnings for them
                // (it will be shown only for topmost expression)
                toRemove.addAll(psi.contexts.drop(1))
                // remember `if` expressions whose whole condition is constant
                (psi.context as? RsCondition)?.let { it.context as? RsIfExpr }?.let {
                    fullyConstIfExpr[it] = constValue
                }
            }
            // Removal waits until the loop above has finished, so `fullyConstIfExpr` still sees
            // root conditions that get dropped here and the map is not changed while it is being
            // iterated.
            toRemove.forEach {
                constCondPsi.remove(it)
            }
            constCondPsi.forEach { (psi, constValue) ->
                val contextCondition = PsiTreeUtil.getContextOfType(psi, RsCondition::class.java, false) ?: return@forEach
                val contextIfExpr = contextCondition.context as? RsIfExpr ?: return@forEach

                // We should not show constant condition inspection if expression was expanded from different macro call
                if (contextIfExpr.isExpandedFromDifferentMacroCalls) return@forEach

                val rootExpr = contextCondition.expr ?: return@forEach
                // Expressions like
                // ```
                // if true {}
                // if false {}
                // if !(true) {}
                // ```
                // are checked by `RsConstantConditionIfInspection`
                if (RsConstantConditionIfInspection.Util.evaluateConstCondition(contextIfExpr) != null) return@forEach
                // `isPure` is nullable, so an expression whose purity is unknown is not skipped
                // here and is still reported.
                if (rootExpr.isPure == true && BooleanExprSimplifier.canBeSimplified(rootExpr)) {
                    // For example `0 > 2` condition. Built-in inspection will highlight it
                    return@forEach
                }

                val fixes = mutableListOf<RsQuickFixBase<*>>()

                // This is non-null only when the whole condition of this `if` is constant. A
                // constant operand inside a non-constant chain gets a warning with no fix.
                val rootExprConstValue = fullyConstIfExpr[contextIfExpr]
                val fix = if (rootExprConstValue != null) {
                    // A condition that is always false with no `else` branch gets the delete fix.
                    // Every other fully constant case gets the simplify fix, which receives the
                    // known value.
                    if (!rootExprConstValue && contextIfExpr.elseBranch == null) {
                        // `if false { ... }` without `else` can be deleted
                        RsDfaDeleteIfExprFix.create(contextIfExpr)
                    } else {
                        RsDfaSimplifyIfExprFix(contextIfExpr, rootExprConstValue)
                    }
                } else {
                    null
                }
                fix?.let { fixes.add(it) }

                val message = if (constValue) {
                    // The "when reached" wording is used for operands that are only evaluated
                    // conditionally, such as `b` in `a && b`.
                    if (!isLogicalChain(psi)) {
                        RsDfaBundle.message("inspection.message.condition.always.true", psi.text)
                    } else {
                        RsDfaBundle.message("inspection.message.condition.always.true.when.reached", psi.text)
                    }
                } else {
                    if (!isLogicalChain(psi)) {
                        RsDfaBundle.message("inspection.message.condition.always.false", psi.text)
                    } else {
                        RsDfaBundle.message("inspection.message.condition.always.false.when.reached", psi.text)
                    }
                }
                holder.registerProblem(
                    psi,
                    message,
                    *fixes.toTypedArray()
                )
            }
        }
    }

    /**
     * Climbs through any enclosing parentheses, then returns true only when the expression is the
     * right operand of a logical binary operator. For example, in `x && (y)`, starting from `y` it
     * climbs to `(y)`, which is the right operand, so the result is true. A left operand always
     * gives false.
     */
    private fun isLogicalChain(psi: PsiElement): Boolean {
        // Skip parentheses
        var expr = psi
        while (true) {
            val parent = expr.context
            if (parent !is RsParenExpr) {
                break
            }
            expr = parent
        }

        val binaryExpr = expr.context
        return binaryExpr is RsBinaryExpr && binaryExpr.right == expr && binaryExpr.operatorType is LogicOp
    }

    /**
     * Each tuple's attribute is mapped to a PSI element, and unmapped ones are ignored. The
     * element then climbs through parentheses and enclosing `!` operators, flipping the value at
     * each `!`. For example, with `x` always true inside `!!x`, the value becomes false at `!x`
     * and true again at `!!x`, and `!!x` is stored as true.
     */
    fun processConstantCondition(
        psiMapper: RsPsiMapper,
        constCondPsi: HashMap<PsiElement, Boolean>,
        conditions: List<DFATuple>,
        constant: Boolean
    ) {
        processInspection(conditions) {
            val psiElement = psiMapper.getPsiElement(it) ?: return@processInspection
            var usage = psiElement
            var value = constant
            while (true) {
                // Only expressions are unwrapped; other elements are left as they are.
                usage = (usage as? RsExpr)?.unwrapParenExprs() ?: usage

                // This climb uses `parent`, while the visitor walks up with `context`.
                val parent = usage.parent
                if (parent is RsUnaryExpr && parent.operatorType == UnaryOperator.NOT) {
                    usage = parent
                    value = !value
                } else {
                    break
                }
            }
            // A later tuple that maps to the same element overwrites the earlier value.
            constCondPsi[usage] = value
        }
    }

    /**
     * Only the first attribute of each tuple is passed on; it is the one
     * `processConstantCondition` maps back to PSI.
     */
    private fun processInspection(tuples: List<DFATuple>, processor: (Attribute) -> Unit) {
        for (tuple in tuples) {
            processor(tuple.attributes[0])
        }
    }

    private object Util {
        /**
         * The key under which each function's analysis result is cached on the function element.
         */
        private val DFA_RESULT: Key<CachedValue<RsDfaFunctionAnalysisResult>> = Key.create("com.jetbrains.rust.dfa.DFA_RESULT")

        /**
         * A single description listing the analyses in order, from the initial and prelude passes
         * through the alias analyses to the constant-condition analysis. It is built once when
         * `Util` is first used and is shared by every function.
         */
        private val analysisSpec: SinglePassAnalysisDescription = SinglePassAnalysisDescription(
            DomainInfo.domainTypeManager,
            InputRelationsExtra.relations,
            listOf<DfaAnalysisSpecification>(
                InitialAnalysis(),
                PreludeAnalysis(),
                VarLeakAnalysis(),
                MayPointsToAnalysis(),
                AliasAnalysis(),
                ConstantConditionAnalysis()
            )
        )

        /**
         * `CachedValuesManager` runs the lambda only when no valid cached value is stored under
         * `DFA_RESULT` for this function. Otherwise it returns the stored result, which can be
         * null.
         */
        fun runDfaForFunction(fn: RsFunction): RsDfaFunctionAnalysisResult? {
            return CachedValuesManager.getCachedValue(fn, DFA_RESULT) {
                // A new evaluator and a new runner bound to the function's project are created on
                // each cache miss; only the specification is shared.
                val analysis = DFAEvaluator(analysisSpec, AnalysisRunnerImpl(fn.project))
                val result = RsDfaService.runDfaForFunction(fn, analysis)
                fn.createCachedResult(result)
            }
        }
    }
}

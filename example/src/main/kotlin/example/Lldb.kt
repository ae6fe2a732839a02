/*
 * Converts the named function of a Rust file to the debugger bridge form with callees inlined, and
 * prints each function's index, name and blocks, then the input argument names, or the conversion
 * failure's friendly text.
 */
package example

import com.intellij.psi.util.*
import org.ixbetec.lang.core.mir.lldb.*
import org.ixbetec.lang.core.psi.*

fun lldbCommand(args: List<String>) = try {
  val bridge = MirLldbAdapter.convertAndInline(rsFile(args[0]).descendants().filterIsInstance<RsFunction>().first { it.name == args[1] })
  bridge.functions.forEachIndexed { i, f -> println("fn $i ${f.name}"); f.body?.blocks?.forEach { println("  $it") } }
  println("input args: ${bridge.inputArgs.map { it.name }}")
} catch (e: MirLldbException) {
  println(e.friendlyText)
}

// The example program: plays the IDE's part for the plug-in on input a user gives.
package example

import kotlin.system.*

private const val USAGE = """usage: ./ide COMMAND ARGS
  open DIR [--click TEXT]
  edit DIR FILE
  inspect FILE [--fix K]
  complete FILE LINE:COL SUGGESTION
  context FILE LINE:COL
  llm FILE LINE:COL ANSWER_FILE
  chat DIR
  lldb FILE FUNCTION
  fix-preview DIR FILE START END REPLACEMENT [START END REPLACEMENT...]"""

/**
 * An unknown or missing command prints the usage and exits with status 2; otherwise the process
 * exits with status 0 once the command returns.
 */
fun main(args: Array<String>) {
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "open" -> openCommand(rest)
    "edit" -> editCommand(rest)
    "inspect" -> inspectCommand(rest)
    "complete" -> completeCommand(rest)
    "context" -> contextCommand(rest)
    "llm" -> llmCommand(rest)
    "chat" -> chatCommand(rest)
    "lldb" -> lldbCommand(rest)
    "fix-preview" -> fixPreviewCommand(rest)
    else -> {
      System.err.println(USAGE)
      exitProcess(2)
    }
  }
  exitProcess(0)
}

/**
 * Turns a 1-based LINE:COL into a 0-based offset by skipping line - 1 newlines: in "ab\ncd", 2:2
 * skips to 3 and returns 3 + 2 - 1 = 4, the 'd'.
 */
fun offsetOf(text: String, position: String): Int {
  val (line, col) = position.split(":").map { it.toInt() }
  var offset = 0
  // When the text has fewer lines, indexOf gives -1 and the offset restarts at 0.
  repeat(line - 1) { offset = text.indexOf('\n', offset) + 1 }
  return offset + col - 1
}

package example

fun lldbCommand(args: List<String>) {
    error("not yet available: lldb $args")
}

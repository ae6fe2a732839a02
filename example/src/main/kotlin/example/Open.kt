package example

fun openCommand(args: List<String>) {
    error("not yet available: open $args")
}

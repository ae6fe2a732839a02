package example

fun inspectCommand(args: List<String>) {
    error("not yet available: inspect $args")
}

package example

fun completeCommand(args: List<String>) {
    error("not yet available: complete $args")
}

package example

fun editCommand(args: List<String>) {
    error("not yet available: edit $args")
}

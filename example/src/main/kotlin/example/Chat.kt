package example

fun chatCommand(args: List<String>) {
    error("not yet available: chat $args")
}

package example

fun contextCommand(args: List<String>) {
    error("not yet available: context $args")
}

package example

fun llmCommand(args: List<String>) {
    error("not yet available: llm $args")
}

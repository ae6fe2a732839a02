package example

fun fixPreviewCommand(args: List<String>) {
    error("not yet available: fixPreview $args")
}

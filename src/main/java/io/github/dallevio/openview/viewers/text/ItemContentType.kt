package io.github.dallevio.openview.viewers.text

/** Content type for index-based lazy list items; always null. */
private class ItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check, so an invalid index still throws.
        items[index]
        // Null gives every row the same content type.
        return null
    }
}

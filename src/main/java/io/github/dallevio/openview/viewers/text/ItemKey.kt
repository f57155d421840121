package io.github.dallevio.openview.viewers.text

/** Item key for index-based lazy list items. */
private class ItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Passes the index and its element to key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Adapts a key function taking index and element into an index-only lookup for lazy lists.
 */
package io.github.dallevio.openview.viewers.docx

private class DocxItemKey(
    private val key: (index: Int, item: DocxElement) -> Any,
    private val items: List<DocxElement>,
) : (Int) -> Any {
    /**
     * Keys must be unique across `items`, or the lazy list rejects them.
     */
    override operator fun invoke(index: Int): Any =
        key(index, items[index])
}

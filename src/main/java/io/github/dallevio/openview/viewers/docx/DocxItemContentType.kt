/*
 * Supplies lazy-list content types; every index gets `null`, one shared type.
 */
package io.github.dallevio.openview.viewers.docx

private class DocxItemContentType(
    private val items: List<DocxElement>,
) : (Int) -> Any? {
    /**
     * Indexing `items` still throws for an out-of-range index before `null` is returned.
     */
    override operator fun invoke(index: Int): Any? =
        items[index].let { null }
}

package io.github.dallevio.openview.viewers.code

internal class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Every item has a null content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException here before any null is returned.
        items[index]
        return null
    }
}

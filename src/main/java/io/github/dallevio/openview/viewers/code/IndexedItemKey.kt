package io.github.dallevio.openview.viewers.code

/** Converts a keyFn over (index, item) into an (index) -> key lambda for LazyColumn. */
internal class IndexedItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of producing a key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

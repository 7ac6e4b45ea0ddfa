package cn.mimetra.clashclient.ui.screen

/**
 * Maps an item index to the key of the item at that index.
 */
internal class AppPickerItemKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

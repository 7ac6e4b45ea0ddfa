package cn.mimetra.clashclient.ui.screen

/**
 * Maps an item index to the content type of the item at that index.
 */
internal class AppPickerItemContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; the returned type may be null.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

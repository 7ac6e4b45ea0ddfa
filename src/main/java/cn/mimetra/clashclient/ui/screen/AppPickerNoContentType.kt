package cn.mimetra.clashclient.ui.screen

/**
 * Default content type for list items: none.
 */
internal object AppPickerItemsNull : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

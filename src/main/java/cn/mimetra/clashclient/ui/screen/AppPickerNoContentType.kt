package cn.mimetra.clashclient.ui.screen

/**
 * Default content type for list items: none.
 */
internal object AppPickerNoContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

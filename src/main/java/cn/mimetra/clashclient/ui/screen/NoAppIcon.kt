package cn.mimetra.clashclient.ui.screen

/**
 * Always returns null.
 */
internal object AppPickerIgnore : (String) -> Nothing? {
    /**
     * Ignores the string; every input, including empty, yields null.
     */
    override fun invoke(it: String): Nothing? = null
}

/*
 * A singleton function that ignores its String input and always returns null.
 */
package cn.mimetra.clashclient.ui.screen

private object AppPickerNullCallback : (String) -> Nothing? {
    override fun invoke(input: String): Nothing? = null
}

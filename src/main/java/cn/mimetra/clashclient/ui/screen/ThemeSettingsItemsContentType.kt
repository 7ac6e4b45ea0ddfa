/*
 * Maps a list index to the content type of the item at that index.
 */
package cn.mimetra.clashclient.ui.screen

@Suppress("RestrictedApi")
class ThemeSettingsItemsContentType(
  private val contentType: (Int) -> Any?,
  private val items: List<Int>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}

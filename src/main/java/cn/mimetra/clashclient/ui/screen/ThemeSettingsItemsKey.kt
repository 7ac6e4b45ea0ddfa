/*
 * Maps a list index to the key of the item stored there.
 */
package cn.mimetra.clashclient.ui.screen

@Suppress("RestrictedApi")
class ThemeSettingsItemsKey(
  private val key: (Int) -> Any,
  private val items: List<Int>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps every item to null, whatever its value.
 */
package cn.mimetra.clashclient.ui.screen

@Suppress("RestrictedApi")
object ThemeSettingsItemsNullKey : Function1<Int, Int?> {
  override operator fun invoke(item: Int): Int? {
    return null
  }
}

/*
 * Passed as AppIconLoader's loadIcon, it sends every requested package to iconMissing.
 */
package cn.mimetra.clashclient.ui.screen

/**
 * Always returns null.
 */
internal object NoAppIcon : (String) -> Nothing? {
    override fun invoke(packageName: String): Nothing? = null
}

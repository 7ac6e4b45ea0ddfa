/*
 * Either a parsed plugin manifest or the reason it was rejected.
 */
package cn.mimetra.clashclient.core.plugin

sealed interface ManifestResult {
    data class Ok(val manifest: PluginManifest) : ManifestResult
    data class Invalid(val reason: String) : ManifestResult
}

/*
 * Holds one installed plugin's directory, parsed manifest and flags; the id falls back to the
 * directory name when there is no manifest.
 */
package cn.mimetra.clashclient.core.plugin

/** 已安装插件的状态。 */
data class InstalledPlugin(
    val dirName: String,
    val manifest: PluginManifest?,
    val enabled: Boolean,
    val compatible: Boolean,
    val error: String?,
    val sizeBytes: Long,
    val features: PluginFeatureSettings = PluginFeatureSettings.DEFAULT,
    val grant: PluginGrant = PluginGrant.DEFAULT,
) {
    val id: String get() = manifest?.id ?: dirName

    /** 有清单且兼容即为可用，与 enabled 无关。 */
    val usable: Boolean get() = manifest != null && compatible
}

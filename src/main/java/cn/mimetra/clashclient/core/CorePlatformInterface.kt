package cn.mimetra.clashclient.core

import java.io.File

/**
 * 选工作目录：内部目录可创建且可写就用内部；仅内部不可用才退外部。
 * 两个都不可用时仍尝试创建内部目录并返回它。
 */
fun chooseWorkingPath(external: File?, internalDir: File): File {
    if (internalDir.isUsableDir()) return internalDir
    if (external != null && external.isUsableDir()) return external
    runCatching { internalDir.mkdirs() }
    return internalDir
}

private fun File.isUsableDir(): Boolean {
    // A failing or throwing mkdirs means unusable. canWrite is then confirmed by a real probe
    // write, and any write exception also means unusable.
    if (!isDirectory && !runCatching { mkdirs() }.getOrDefault(false)) return false
    if (!canWrite()) return false
    val probe = File(this, ".cncp-write-probe")
    return runCatching {
        probe.writeText("probe")
        // The directory still counts as usable if the probe file can't be deleted.
        probe.delete()
        true
    }.getOrDefault(false)
}

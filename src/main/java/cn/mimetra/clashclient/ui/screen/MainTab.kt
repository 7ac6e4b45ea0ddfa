/*
 * Main screen tabs, each carrying its shown label; declaration order sets their ordinals.
 */
package cn.mimetra.clashclient.ui.screen

enum class MainTab(val label: String) {
    Home("首页"),
    Plugins("插件"),
    Plans("套餐"),
    Mine("我的"),
}

package cn.mimetra.clashclient.ui.theme

/**
 * 卡片外观风格。
 */
enum class CardStyle(val label: String) {

    /** 实色卡。 */
    Solid("纯色"),

    /** 透明玻璃卡。 */
    Glass("透明玻璃"),
}

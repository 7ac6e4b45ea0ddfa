package cn.mimetra.clashclient.ui

/** 探测候选面板地址是否可用。 */
internal suspend fun MainActivity.probeRecoveredPanelBase(base: String): Boolean =
    probePanelBase(base, controller.connectionFactoryForBootstrap)

package cn.mimetra.clashclient.ui

/** 拉取指定套餐的线路名称列表。 */
internal suspend fun MainActivity.fetchProxyNamesFor(planId: String?): List<String> =
    controller.fetchProxyNames(planId)

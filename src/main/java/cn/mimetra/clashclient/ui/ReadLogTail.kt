package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.LocalLog

/** 读取本地日志尾部内容（默认长度）。 */
internal suspend fun readLogTail(): String = LocalLog.readTail()

package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.TrafficMeter

/** 轮询一次流量计，返回字节数。 */
internal suspend fun MainActivity.pollTrafficBytes(meter: TrafficMeter): Long = meter.poll()

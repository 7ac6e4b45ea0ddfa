package cn.mimetra.clashclient.ui

import org.json.JSONObject

/** 从控制器读取订阅计划。 */
fun MainActivity.plansFromController(): JSONObject = controller.getPlans()

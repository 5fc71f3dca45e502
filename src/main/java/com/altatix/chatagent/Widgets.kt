package com.altatix.chatagent

object Widgets {
    // One card per tool call, so a card is named after the call that made it.
    fun id(context: ToolContext): String = "widget-${context.callId}"
}

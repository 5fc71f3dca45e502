package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse

/**
 * A tool's answer: the output the model reads, a summary for the person, what the model should do
 * next, a card to show, and, when the agent's work is done, how it should finish.
 */
data class ToolResult(
    val output: String,
    val summary: String,
    val next: String? = null,
    val widget: WidgetResponse? = null,
    val finish: String? = null,
)

package com.altatix.chatagent

/** An agent the chat runtime runs: its tools, what it is told, and how many rounds of tool calls it may take. */
interface Agent {
    val id: String
    val tools: ToolRegistry
    val instructions: String
    val rounds: Int
}

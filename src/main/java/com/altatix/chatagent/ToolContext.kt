package com.altatix.chatagent

/** What a tool knows of the call it answers. */
data class ToolContext(val callId: String)

package com.altatix.chatagent

/** A call the tool refuses: what went wrong, and what the model may do about it. */
class ToolFailure(message: String, val hint: String? = null) : Exception(message)

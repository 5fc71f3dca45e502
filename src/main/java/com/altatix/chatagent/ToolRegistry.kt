package com.altatix.chatagent

/** The tools an agent offers, in order, found by the name a model calls them by. */
class ToolRegistry(val tools: List<AiTool>) {
    private val byName = tools.associateBy { it.name }

    operator fun get(name: String): AiTool? = byName[name]
}

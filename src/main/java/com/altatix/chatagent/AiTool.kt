package com.altatix.chatagent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool a model may call: what it is called, what it says of itself, the arguments it takes, and the call. */
interface AiTool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema

    /** Answers the model's arguments; a [ToolFailure] tells the model what to do instead. */
    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

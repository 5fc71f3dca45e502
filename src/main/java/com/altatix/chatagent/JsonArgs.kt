package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/** A string property's text, or null when it is missing or not a string. */
fun JsonNode.string(name: String): String? = get(name)?.takeIf { it.isString }?.asString()

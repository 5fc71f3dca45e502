package com.altatix.client.response

/** A card a tool puts on the person's screen: its id, what kind of card it is, its title and what it shows. */
data class WidgetResponse(
    val id: String,
    val type: String,
    val title: String,
    val data: Any,
)

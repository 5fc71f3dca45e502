package com.altatix.codewriter

/** Who a write is made for. */
enum class Author { USER }

/*
 * Bundles a path, a line number and a text into one value with structural equality.
 */
package com.altatix.linter

data class ScanMatch(val path: String, val line: Int, val text: String)

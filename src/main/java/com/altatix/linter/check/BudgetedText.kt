package com.altatix.linter.check

/**
 * Text with a regex step budget, so a regex cannot stall a scan on pathological input.
 */
class BudgetedText(
    private val text: String,
    private var steps: Int = 50_000 + text.length * 200,
) : CharSequence {
    override val length: Int get() = text.length
    override operator fun get(index: Int): Char {
        // Each character read spends one step. A 100-character line allows 50,000 + 100 × 200 =
        // 70,000 reads before this throws.
        if (--steps < 0) throw BudgetExceeded()
        return text[index]
    }

    override fun subSequence(startIndex: Int, endIndex: Int) =
        text.subSequence(startIndex, endIndex)

    override fun toString() = text

    class BudgetExceeded : RuntimeException("the pattern takes too long")
}

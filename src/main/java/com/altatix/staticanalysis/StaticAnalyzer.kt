package com.altatix.staticanalysis

/** A source of review findings over a change. */
interface StaticAnalyzer {
    val id: String
    val name: String

    /** Changes whenever what [analyze] would report for the same files may change. */
    fun stamp(input: AnalysisInput): String

    fun analyze(input: AnalysisInput, cancelled: () -> Boolean): List<AnalyzerFinding>
}

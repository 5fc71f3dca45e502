package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object ParseLimit {
    /** How many parses run at once: parsing is bound by the processor, so more than its cores only queue. */
    val parallelism: Int = Runtime.getRuntime().availableProcessors()

    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(parallelism)
}

package com.zalvovan.uiview.internal.util

import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

/** Hands one value to the thread waiting in WebViewUtil.toSync. */
class Continuation<T>(private val deque: ArrayDeque<T>, private val latch: CountDownLatch) {
    fun resume(value: T) {
        // Added before countDown, so the waiting thread finds the value once the latch opens.
        deque.add(value)
        latch.countDown()
    }
}

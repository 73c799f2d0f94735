package com.zalvovan.uiview

interface OnWebViewEventListener {
    fun onEvent(state: WebViewState, result: WebViewResult)

    companion object {
        /** Runs the callback registered for the state, then forwards the event to the listener. */
        fun addCallback(listener: OnWebViewEventListener?, callbacks: Map<WebViewState, () -> Unit>): OnWebViewEventListener =
            object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    // The state's callback runs before the listener. A null listener leaves only
                    // the callback, and states without a callback go straight to the listener.
                    callbacks[state]?.invoke()
                    listener?.onEvent(state, result)
                }
            }
    }
}

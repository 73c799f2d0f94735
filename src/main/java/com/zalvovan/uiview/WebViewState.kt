/*
 * States a web view reports to its listener: opened, closed, failed, rewarded.
 */
package com.zalvovan.uiview

enum class WebViewState { OPENED, CLOSED, FAILED, REWARDED }

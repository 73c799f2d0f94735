package com.zalvovan.logger

/** The kit a Logger writes for. */
data class LogContext(val kitName: String, val kitVersion: String)

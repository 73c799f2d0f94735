/*
 * Three outcomes a terms display reports to a single-method listener.
 */
package com.zalvovan.uiview

enum class TermsOfServiceState { OPENED, CLOSED, FAILED }

fun interface TermsOfServiceEventListener {
    fun onEvent(state: TermsOfServiceState)
}

/*
 * Wrappers that report to Sentry; the String overload of captureException sends an ERROR-level
 * message, not an exception.
 */
package com.quadabex.fellow.ext

import io.sentry.Sentry
import io.sentry.SentryLevel

fun captureMessage(message: String) {
    Sentry.captureMessage(message)
}

fun captureException(error: String) {
    Sentry.captureMessage(error, SentryLevel.ERROR)
}

fun captureException(throwable: Throwable) {
    Sentry.captureException(throwable)
}

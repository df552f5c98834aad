/*
 * Wraps a single value of any type as an SDK result.
 */
package com.quadabex.fellow.ui.live

class SDKResult<T>(val data : T)

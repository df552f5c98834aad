/*
 * Carries a single boolean, id_authed, as its only state.
 */
package com.quadabex.fellow.model

data class LiveAuth(val id_authed:Boolean)

/*
 * Wraps the search highlight for a post's content text.
 */
package com.quadabex.fellow.model

data class PostHighlights(
    var content: SearchHighlight
)

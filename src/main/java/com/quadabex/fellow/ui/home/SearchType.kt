package com.quadabex.fellow.ui.home

/**
 * What the search screen is listing; type is the adapter's item view type.
 */
enum class SearchType(val type: Int) {
    History(0),
    Post(1),
    Service(2),
    User(3)
}

/*
 * Pairs any result item with the SearchType it was fetched as.
 */
package com.quadabex.fellow.ui.home

class SearchWrapper(var itemType: SearchType, var item: Any)

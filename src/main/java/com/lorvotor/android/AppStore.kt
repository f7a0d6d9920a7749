package com.lorvotor.android

/**
 * One catalogue entry. searchPattern is the store's search address, to which the URL-encoded
 * query is appended; it is empty for an entry that has none.
 */
data class AppStore(
    val name: String,
    val category: String,
    val description: String,
    val baseUrl: String,
    val searchPattern: String,
    val isFavorite: Boolean = false
)

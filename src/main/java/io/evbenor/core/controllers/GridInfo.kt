/*
 * Holds a page count, the current page number and two paging flags, and copies them into a
 * string-keyed map whose keys match the property names.
 */
package io.evbenor.core.controllers

data class GridInfo(
    val pageCount: Int,
    val currentPageNumber: Int,
    val isNextPagePossible: Boolean,
    val isPreviousPagePossible: Boolean
) {
    fun toMap(): Map<String, Any> {
        return HashMap<String, Any>().apply {
            put("pageCount", pageCount)
            put("currentPageNumber", currentPageNumber)
            put("isNextPagePossible", isNextPagePossible)
            put("isPreviousPagePossible", isPreviousPagePossible)
        }
    }
}

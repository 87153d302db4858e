/*
 * Label texts for a card header; either may be null when absent.
 */
package com.prilavik.one.viewmodel

data class CardHeader(
        val cardTypeLabel: String?,
        val cardActionLabel: String?
)

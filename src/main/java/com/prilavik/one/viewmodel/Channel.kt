/*
 * Pairs a numeric id with a title; data-class equality compares both.
 */
package com.prilavik.one.viewmodel

data class Channel(
        val id: Long,
        private val title: String
)

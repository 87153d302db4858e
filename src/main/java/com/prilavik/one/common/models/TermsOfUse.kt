package com.prilavik.one.common.models

/**
 * The current Terms of Use from api/v2/terms/current; content is HTML.
 */
data class TermsOfUse(val version: Int, val content: String, val language: String)

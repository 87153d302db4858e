package com.prilavik.one.common.model

/**
 * A loaded value with its state and the HTTP status code of the load (0 if none).
 */
data class Resource<T>(val status: Status, val data: T?, val code: Int)

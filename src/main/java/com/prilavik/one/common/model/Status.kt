/*
 * Load states carried by Resource, with TIMEOUT kept apart from ERROR.
 */
package com.prilavik.one.common.model

enum class Status {
    LOADING,
    SUCCESS,
    ERROR,
    TIMEOUT
}

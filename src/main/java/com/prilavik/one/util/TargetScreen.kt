/*
 * Maps an integer to a TargetScreen by its position in the enum, falling back to SummaryScreen
 * with a logged warning when the value is too large.
 */
package com.prilavik.one.util

enum class TargetScreen {
    SummaryScreen,
    DetailsScreen;

    companion object {
        fun fromValue(value: Int) : TargetScreen {
            return if (value < values().size) {
                TargetScreen.values()[value]
            } else {
                Logger.warning("Unrecognized value for TargetScreen. Needs to be smaller than ${values().size}. Actual value was: $value", tag = "TargetScreenEnum")

                SummaryScreen
            }
        }
    }
}

/*
 * A Boolean is stored as one byte; any nonzero byte reads back as true.
 */
package com.prilavik.one.util

import android.os.Parcel

fun Parcel.writeBoolean(value: Boolean)
    = writeByte(if (value) 1.toByte() else 0.toByte())

fun Parcel.readBoolean() = readByte() != 0.toByte()

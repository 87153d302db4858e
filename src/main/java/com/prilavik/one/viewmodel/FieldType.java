/*
 * Lists the kinds of view model field; each constant has a writable numeric flag.
 */
package com.prilavik.one.viewmodel;

public enum FieldType {
    Int, Double, Long, Decimal, Boolean, Text, Password, DateTime, Phone, Email, Custom, Byte, BandAid, NOTHING;

    public boolean numeric;


}

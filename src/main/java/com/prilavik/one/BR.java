package com.prilavik.one;

/**
 * Ids of the data-binding variables the hand-written bindings use (what the binding compiler
 * would generate as BR).
 */
public class BR {
    public static final int _all = 0;

    public static final int viewModel = 19;

    public static final int presenter = 34;

    public static final int isVisible = 35;
}

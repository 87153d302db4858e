package com.prilavik.one.chat.view.adapter;

import android.view.View;

/**
 * Binding adapters the generated binding classes call.
 */
public class ViewBindingAdapters {

    /**
     * The layouts' app:visible: VISIBLE for true, GONE for false.
     */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

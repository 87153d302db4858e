/*
 * Binds one notification-center row to a NotificationCenterItem and an isNew flag, both set
 * through typed setters. Each setter stores the value, sets its own dirty bit and requests a
 * rebind. executeBindings takes and clears the bits and rewrites only the views whose bit, or the
 * full-rebind bit, is set, so changing isNew alone leaves the texts untouched. The static inflate
 * creates a row from the layout with the default binding component.
 */
package com.prilavik.one.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.adapter.ViewBindingAdapters;
import com.prilavik.one.notificationcenter.models.NotificationCenterItem;

/**
 * Binding of R.layout.notification_center_item: title (binding_1), message (binding_2) and date
 * (binding_3) of the item variable; the unread marker (binding_4) shows while isNew is true.
 */
public class NotificationCenterItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;

    public final TextView notificationTitle;
    public final TextView notificationMessage;
    public final TextView notificationDate;
    public final ImageView unreadMarker;
    private final LinearLayout rootLayout;
    protected NotificationCenterItem item;
    protected Boolean isNew;
    // 0x1: item, 0x2: isNew, 0x4: full rebind
    private long mDirtyFlags = -1L;

    public NotificationCenterItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private NotificationCenterItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observed fields: the row changes only when a setter is called.
        super(bindingComponent, root, 0);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.notificationTitle = (TextView) bindings[1];
        this.notificationTitle.setTag(null);
        this.notificationMessage = (TextView) bindings[2];
        this.notificationMessage.setTag(null);
        this.notificationDate = (TextView) bindings[3];
        this.notificationDate.setTag(null);
        this.unreadMarker = (ImageView) bindings[4];
        this.unreadMarker.setTag(null);
        setRootTag(root);
        // Sets the full-rebind bit, so the first pass fills all four views even before item or
        // isNew is set.
        invalidateAll();
    }

    public static NotificationCenterItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<NotificationCenterItemBinding>inflate(inflater, R.layout.notification_center_item
                , root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    public void setItem(NotificationCenterItem item) {
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    public NotificationCenterItem getItem() {
        return item;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        super.requestRebind();
    }

    public Boolean getIsNew() {
        return isNew;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable is reachable by id here; item and isNew are set only through setItem and
        // setIsNew.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        NotificationCenterItem item = this.item;
        Boolean isNew = this.isNew;
        // 0x5 is the item bit 0x1 plus the full-rebind bit 0x4, so the texts are rewritten after
        // setItem or invalidateAll but not after setIsNew alone.
        if ((dirtyFlags & 0x5L) != 0) {
            // A null item sets all three texts to null, clearing them rather than keeping earlier
            // values.
            this.notificationTitle.setText(item != null ? item.getTitle() : null);
            this.notificationMessage.setText(item != null ? item.getMessage() : null);
            this.notificationDate.setText(item != null ? item.getDate() : null);
        }
        // 0x6 is the isNew bit 0x2 plus the full-rebind bit 0x4; safeUnbox turns a null isNew into
        // false, so the marker stays hidden until isNew is true.
        if ((dirtyFlags & 0x6L) != 0) {
            ViewBindingAdapters.setVisible(this.unreadMarker, ViewDataBinding.safeUnbox(isNew));
        }
    }
}

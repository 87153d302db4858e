/*
 * Shows a vertical list of category sections, each a header plus a nested three-column grid of app
 * icons. setCategories matches the incoming FieldGroup list to the current one by position and id.
 * It keeps a section's inner AppsAdapter when the ids match, inserts a new section otherwise, and
 * then trims the tail; each inner adapter updates its apps the same way. One connectivity
 * LiveData, owned by the outer adapter, is shared with every inner adapter and app holder. Each
 * holder combines it with the category color preference to rebuild its icon background, and a tap
 * while online starts MicroAppActivity for a result.
 */
package com.prilavik.one.main.view.category

import android.annotation.TargetApi
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.App
import com.prilavik.one.viewmodel.FieldGroup

class CategoryAdapter(private val context: ComponentActivity):
    RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private val inflater = LayoutInflater.from(context)
    /**
     * Each FieldGroup is paired with its own inner adapter, so a section's grid state outlives the
     * recycling of header holders.
     */
    private val categories = ArrayList<Pair<FieldGroup, AppsAdapter>>()
    /**
     * A single drawable shared by every AppViewHolder as its pressed and focused layer below
     * Lollipop.
     */
    private val selectedDrawable = ColorDrawable(ContextCompat.getColor(context, R.color.selected_color))
    /**
     * Seeded with the current online state so that holders created before any setConnected call
     * still get a value.
     */
    private val isConnected = MutableLiveData<Boolean>().apply { value = PrilavikOne.isOnline() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createCategoryHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createCategoryHolder is the only holder factory; viewType is
        // ignored.
        bindCategory(holder as CategoryHeaderHolder, position)
    }

    /**
     * Uses the LiveData value setter, so it must be called on the main thread.
     */
    fun setConnected(value: Boolean) {
        isConnected.value = value
    }

    fun createCategoryHolder(parent: ViewGroup, viewType: Int): CategoryHeaderHolder {
        val view = inflater.inflate(R.layout.apps_category, parent, false)
        return CategoryHeaderHolder(view)
    }

    fun bindCategory(holder: CategoryHeaderHolder, position: Int) {
        val (category, adapter) = categories[position]
        holder.header.text = category.name
        // Assigning the stored adapter swaps the nested grid's contents when a recycled header
        // holder is rebound.
        holder.appsRecycler.adapter = adapter
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    /**
     * Entries are compared by position. Example: old [A, B, C] and new [A, D]. At pos 0 the ids
     * match, so A is reused. At pos 1 B is not D, so D is inserted, giving [A, D, B, C]. The trim
     * then removes B and C. With old [A] and new [D, A], D is inserted first and the old A is
     * still reused at pos 1.
     */
    fun setCategories(newCategories: List<FieldGroup>) {
        var pos = 0
        newCategories.forEach { newCategory ->
            val (oldCategory, oldAdapter) = if (pos < categories.size) {
                categories[pos]
            }
            else null to null

            // Same category at this position: reuse its adapter and only refresh the header if renamed
            if (oldCategory != null && oldAdapter != null && newCategory.id == oldCategory.id) {
                // Store the new FieldGroup so that later comparisons and bindCategory see its
                // latest name.
                categories[pos] = newCategory to oldAdapter

                if (oldCategory.name != newCategory.name) {
                    // Only the header needs rebinding; the grid refreshes itself through setApps
                    // on the same adapter.
                    notifyItemChanged(pos)
                }

                oldAdapter.setApps(newCategory.items)
            }
            else {
                // Every new section shares the outer isConnected, so one setConnected call reaches
                // all icons.
                val newAdapter = AppsAdapter(context, inflater, selectedDrawable, isConnected)

                categories.add(pos, newCategory to newAdapter)
                notifyItemInserted(pos)

                newAdapter.setApps(newCategory.items)
            }

            pos++
        }
        // Anything past the last new category belongs to sections that are no longer present.
        if (pos < categories.size) {
            val count = categories.size - pos
            // Clearing the subList removes those entries from the backing list in one step.
            categories.subList(pos, categories.size).clear()
            notifyItemRangeRemoved(pos, count)
        }
    }

    class CategoryHeaderHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val header: TextView = itemView.findViewById(R.id.app_category_header)
        val appsRecycler: RecyclerView = itemView.findViewById(R.id.app_category_apps)

        init {
            appsRecycler.layoutManager = GridLayoutManager(itemView.context, 3)
            // The outer list does the scrolling; the inner grid lays out all of its rows.
            appsRecycler.isNestedScrollingEnabled = false
        }
    }

    private inner class AppsAdapter(
        private val context: ComponentActivity,
        private val inflater: LayoutInflater,
        private val selectedDrawable: ColorDrawable,
        private val isConnected: LiveData<Boolean>
    ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val apps = ArrayList<App>()

        /**
         * Created lazily on first bind, then reused for every icon in this section.
         */
        private var fallbackIcon: Drawable? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createAppHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindApp(holder as AppViewHolder, position)
        }

        fun createAppHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val view = inflater.inflate(R.layout.apps_item, parent, false)
            return AppViewHolder(context, view, selectedDrawable, isConnected)
        }

        fun bindApp(holder: AppViewHolder, position: Int) {
            val app = apps[position]
            holder.text.text = app.name
            // The click listener reads this field, so it is set again on every bind.
            holder.app = app

            // Loads the image scaled to an iconSize square and shows the fallback vector when
            // needed.
            PicassoManager.display(
                holder.icon, app.image, false, getFallbackIcon(),
                ImageUtils.Size(iconSize, iconSize)
            )
        }

        override fun getItemCount(): Int {
            return apps.size
        }

        /**
         * Equal apps are skipped with no notification. A same-id but unequal app is replaced in
         * place, and anything else is inserted. Example: old [x1, y1] and new [x2, z], where x2
         * shares x1's id. x2 replaces x1 and is marked changed. z is inserted at 1, giving [x2, z,
         * y1]. The trim then removes y1.
         */
        fun setApps(newApps: List<App>) {
            var pos = 0
            newApps.forEach { app ->
                val oldApp = if (pos < apps.size) apps[pos] else null
                if (app != oldApp) {
                    if (oldApp != null && app.id == oldApp.id) {
                        apps[pos] = app
                        notifyItemChanged(pos)
                    }
                    else {
                        apps.add(pos, app)
                        notifyItemInserted(pos)
                    }
                }

                pos++
            }

            if (pos < apps.size) {
                val count = apps.size - pos
                apps.subList(pos, apps.size).clear()
                notifyItemRangeRemoved(pos, count)
            }
        }

        private fun getFallbackIcon(): Drawable? {
            if (fallbackIcon == null) {
                fallbackIcon = VectorDrawableCompat.create(context.resources, R.drawable.ic_microapp_fallback,
                    context.theme)
            }
            return fallbackIcon
        }
    }

    class AppViewHolder(
        val context: ComponentActivity,
        itemView: View,
        private val selectedDrawable: ColorDrawable,
        isConnected: LiveData<Boolean>
    ): RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<ImageView>(R.id.apps_item_icon)
        val text = itemView.findViewById<TextView>(R.id.apps_item_text)
        lateinit var app: App
        /**
         * Merges connectivity and the category color preference into one background drawable.
         */
        private val iconLiveData = MediatorLiveData<Drawable>()

        init {
            // On a connectivity change, the background is rebuilt with whatever color the
            // preference currently holds.
            iconLiveData.addSource(isConnected, Observer { isConnected ->
                iconLiveData.value = buildBackground(context, Preferences.categoryColorLive().value,
                    isConnected)
            })
            // The value emitted by the preference is passed as the color argument of
            // buildBackground.
            iconLiveData.addSource(Preferences.categoryColorLive(), Observer { categoryId ->
                iconLiveData.value = buildBackground(context, categoryId, isConnected.value)
            })
            icon.setOnClickListener {

                // Taps are ignored while PrilavikOne.isOnline() is false.
                if (!PrilavikOne.isOnline()) {
                    return@setOnClickListener

                } else {
                    // The app name is not sent; it is only written to the log below.
                    val intent = Intent(context, MicroAppActivity::class.java)
                    val appName = app.name
                    val appId = app.appId
                    val appInstanceId = app.id
                    val appVersion = app.version
                    intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_ID", appId)
                    intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION", appVersion)
                    intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID", appInstanceId)
                    // 99 is the request code for the micro app result
                    context.startActivityForResult(intent, 99)
                    Logger.info("App '$appName' with Id $appId tapped on.  Category Application ID:$appInstanceId")
                }
            }

            // The observer is tied to the activity's lifecycle, so backgrounds update only while
            // the activity is started.
            iconLiveData.observe(context, Observer {
                icon.background = it
            })
        }

        /**
         * A null color yields no background. Only an explicit false for isConnected gives the
         * faded color; a null is treated as connected. For example, (color, null) still produces
         * the normal pressable background.
         */
        private fun buildBackground(context: ComponentActivity, @ColorInt backgroundColor: Int?,
                                    isConnected: Boolean?): Drawable? {
            if (backgroundColor == null) {
                return null
            }

            if (isConnected == false) {
                return ColorDrawable(ContextCompat.getColor(context, R.color.prilavik_faded_text_color))
            }

            val normalDrawable = ColorDrawable(backgroundColor)
            // StateListDrawable uses the first state that matches, and the empty set matches
            // everything, so it must be added last.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val stateListDrawable = StateListDrawable()
                stateListDrawable.addState(pressedState, selectedDrawable)
                stateListDrawable.addState(focusedState, selectedDrawable)
                stateListDrawable.addState(emptyState, normalDrawable)
                return stateListDrawable
            } else {
                return buildRippleBackground(context, normalDrawable)
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private fun buildRippleBackground(context: ComponentActivity, baseDrawable: ColorDrawable):
                Drawable {
            // Reads the theme's colorControlHighlight resource and uses it as the ripple color
            // over the base color. The TypedArray is recycled only after the color has been
            // resolved.
            val value = context.obtainStyledAttributes(
                intArrayOf(android.R.attr.colorControlHighlight)
            )
            val colorControlHighlight = value.getResourceId(0, 0)
            val drawable = RippleDrawable(ColorStateList.valueOf(
                ContextCompat.getColor(context, colorControlHighlight)), baseDrawable, null)
            value.recycle()

            return drawable
        }
    }

    companion object {
        /**
         * Computed once, on the first use of the companion, and shared by all inner adapters.
         */
        private val iconSize = ImageUtils.getDimenPixelSize(R.dimen.default_icon_size)

        private val emptyState = intArrayOf()
        private val pressedState = intArrayOf(android.R.attr.state_pressed)
        private val focusedState = intArrayOf(android.R.attr.state_focused)
    }
}

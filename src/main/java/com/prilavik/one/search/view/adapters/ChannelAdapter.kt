/*
 * Shows channels in a RecyclerView as an optional loading row, then a subscribed section and an
 * other section, each with a header. items holds the full list, and displayedItems holds the
 * filtered copy that the RecyclerView reads. setChannels, setLoadingShown and setFilter all change
 * state under one lock and end in applyFilter. applyFilter diffs the old and new displayed lists
 * with DiffCallback and dispatches the changes. Tapping a channel row opens ProfileActivity for
 * that channel.
 */
package com.prilavik.one.search.view.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.main.profile.ChannelProfile
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.main.view.ui.ProfileActivity

/**
 * A RecyclerView adapter showing icons and names of different channels.
 */
class ChannelAdapter(val context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * Guards items, displayedItems and filterText. applyFilter takes it again from inside
	 * setLoadingShown and setChannels, which works because JVM monitors are reentrant.
	 */
	private val lock = Any()
	private var loadingShown = false
	private var items: MutableList<Entry> = mutableListOf()
	private var displayedItems: List<Entry> = items.toList()
	private var filterText = ""

	private val myChannelsTitle: String = context.getString(R.string.channel_header_my_channels)
	private val moreChannelsTitle: String = context.getString(R.string.channel_header_more_channels)

	private val placeholder: Drawable? by lazy {
		ContextCompat.getDrawable(context, R.drawable.ic_channel_fallback_with_background)
	}

	/**
	 * Each viewType here must match a branch of onCreateViewHolder, which throws for any other
	 * value.
	 */
	sealed class Entry(val viewType: Int) {
		object LoadingEntry : Entry(0)
		data class Header(val title: String) : Entry(1)
		data class Channel(val channel: ChannelProfile) : Entry(2)
	}

	fun setLoadingShown(shown: Boolean) {
		synchronized(lock) {
			loadingShown = shown
			// The loading entry is only ever placed at index 0, so the first item tells whether it
			// is present.
			val isVisible = items.firstOrNull() == Entry.LoadingEntry
			if (shown && !isVisible) {
				items.add(0, Entry.LoadingEntry)
			} else if (!shown && isVisible) {
				items.removeAt(0)
			}

			// Forced because filterText is unchanged, and applyFilter would otherwise return
			// early. Asking for the state already shown does nothing.
			if (shown != isVisible) {
				applyFilter(filterText, force = true)
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		return when (viewType) {
			0 -> LoadingViewHolder(inflater.inflate(R.layout.channel_list_entry_loading, parent, false))
			1 -> HeaderViewHolder(inflater.inflate(R.layout.app_section_title_field, parent, false) as TextView)
			2 -> ChannelViewHolder(inflater.inflate(R.layout.channel_list_entry, parent, false) as ViewGroup)
			else -> error("Unexpected viewType ($viewType).")
		}
	}

	override fun getItemCount(): Int = displayedItems.size

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		when (holder) {
			is HeaderViewHolder -> {
				val item = displayedItems[position] as Entry.Header
				holder.titleView.text = item.title
			}
			is ChannelViewHolder -> {
				val item = displayedItems[position] as Entry.Channel
				holder.nameView.text = item.channel.name
				// Without an image, the placeholder is set directly. With one, the image is passed
				// to PicassoManager along with the placeholder.
				item.channel.image?.also {
					PicassoManager.display(holder.iconView, it, placeholder = placeholder)
				} ?: holder.iconView.setImageDrawable(placeholder)

				// The listener is replaced on every bind because holders are recycled across
				// positions.
				holder.root.setOnClickListener { _ ->
					if (!context.isFinishing && !context.isDestroyed) {
						val intent = Intent(context, ProfileActivity::class.java)
						intent.putExtra("com.prilavik.one.EXTRA_PROFILE_ID", item.channel.id)
						intent.putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", ProfileType.CHANNEL)
						context.startActivity(intent)
					}
				}
			}
		}
	}

	override fun getItemViewType(position: Int): Int = displayedItems[position].viewType

	fun setChannels(channels: List<ChannelProfile>) {
		val mine = channels.filter { it.subscribed }
		val others = channels - mine

		synchronized(lock) {
			val newItems: MutableList<Entry> = mutableListOf()
			// Keeps the loading row if it was showing, since the new list replaces items
			// wholesale.
			if (items.firstOrNull() == Entry.LoadingEntry) {
				newItems.add(Entry.LoadingEntry)
			}

			if (mine.isNotEmpty()) {
				newItems.add(Entry.Header(myChannelsTitle))
			}

			newItems.addAll(mine.map { Entry.Channel(it) })

			if (others.isNotEmpty()) {
				newItems.add(Entry.Header(moreChannelsTitle))
			}

			newItems.addAll(others.map { Entry.Channel(it) })

			items = newItems

			applyFilter(filterText, force = true)
		}
	}

	fun setFilter(filter: String) {
		applyFilter(filter, force = false)
	}

	private fun applyFilter(filter: String, force: Boolean) {
		synchronized(lock) {
			if (!force && filterText == filter) return

			filterText = filter

			val old = displayedItems
			val new = if (filter.isNotBlank()) {
				// Loading and header entries always pass. Channels pass when the name contains the
				// filter, ignoring case.
				val filtered = items.filter { it !is Entry.Channel || it.channel.name.contains(filter, true) }
				val hasMy = filtered.any { it is Entry.Channel && it.channel.subscribed }
				val hasOther = filtered.any { it is Entry.Channel && !it.channel.subscribed }
				// Drop the section headers whose section has no matching channels.
				if (hasMy && hasOther) filtered else filtered.filterNot {
					// Example: if only an unsubscribed channel matches, hasMy is false and
					// hasOther is true. The my-channels header is then dropped, while the
					// more-channels header fails both clauses and stays.
					it is Entry.Header && (!hasMy || it.title != myChannelsTitle) && (!hasOther || it.title != moreChannelsTitle)
				}
			} else items.toList()

			// The diff is taken against the old list before displayedItems is swapped, and updates
			// are dispatched afterwards. This way getItemCount already reports the new size when
			// the RecyclerView reacts.
			val diff = DiffUtil.calculateDiff(DiffCallback(old, new))
			displayedItems = new
			diff.dispatchUpdatesTo(this)
		}
	}

	private class ChannelViewHolder(val root: ViewGroup) : RecyclerView.ViewHolder(root) {
		val iconView: ImageView = root.findViewById(R.id.channel_icon)
		val nameView: TextView = root.findViewById(R.id.channel_name)
	}

	private class HeaderViewHolder(title: TextView) : RecyclerView.ViewHolder(title) {
		var titleView: TextView = title
			private set
	}

	private class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

	/**
	 * Headers count as the same item when their titles match, and channels when their ids match. A
	 * channel's contents count as changed only when its name or image differs, so changes to other
	 * fields do not rebind it.
	 */
	class DiffCallback(private val oldItems: List<Entry>, private val newItems: List<Entry>) : DiffUtil.Callback() {
		override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
			oldItems[oldItemPosition].let { old -> when (old) {
				is Entry.LoadingEntry -> newItems[newItemPosition] == Entry.LoadingEntry
				is Entry.Header -> newItems[newItemPosition] == old
				is Entry.Channel -> newItems[newItemPosition].let { it is Entry.Channel && old.channel.id == it.channel.id }
			} }

		override fun getOldListSize(): Int = oldItems.size

		override fun getNewListSize(): Int = newItems.size

		override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
			oldItems[oldItemPosition].let { old -> when (old) {
				is Entry.LoadingEntry -> newItems[newItemPosition] == Entry.LoadingEntry
				is Entry.Header -> newItems[newItemPosition] == old
				is Entry.Channel -> newItems[newItemPosition].let {
					it is Entry.Channel && old.channel.id == it.channel.id && old.channel.name == it.channel.name && old.channel.image == it.channel.image
				}
			} }

	}
}

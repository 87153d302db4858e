/*
 * Shows a profile screen for a user or a channel, with a banner, an avatar, a subscribe button and
 * a refreshable list of cards. newInstance stores the id and type in the arguments, and onCreate
 * reads them to obtain a ProfileViewModel from the hosting activity. onCreateView inflates the
 * data-bound layout and registers observers that restyle the banner, the avatar and the subscribe
 * button. Each of those three parts is redrawn from two LiveData values. onViewCreated then wires
 * the card list, the empty-state view and pull-to-refresh, all driven by the same view model.
 */
package com.prilavik.one.main.view.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilavik.one.R
import com.prilavik.one.binding.ListLayoutBaseBinding
import com.prilavik.one.cards.view.ui.navigation.StartActivityListener
import com.prilavik.one.activities.PrilavikActivity
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.image.IconDrawable
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.main.profilescreen.ProfileViewModel
import com.prilavik.one.main.view.category.CardDataStreamAdapter
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.Logger
import com.prilavik.one.util.hasText
import com.prilavik.one.util.showToastText
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.views.StreamItemDecoration

class ProfileFragment : Fragment() {
    /**
     * newInstance is what puts both arguments in place, and onCreate needs both of them to build
     * the view model.
     */
    companion object Factory {
        private const val ARG_PROFILE_ID = "com.prilavik.one.ProfileFragment.ARG_PROFILE_ID"
        private const val ARG_PROFILE_TYPE = "com.prilavik.one.ProfileFragment.ARG_PROFILE_TYPE"

        fun newInstance(profileId: Long, profileType: ProfileType): ProfileFragment =
            ProfileFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_PROFILE_ID, profileId)
                    putSerializable(ARG_PROFILE_TYPE, profileType)
                }
            }
    }

    /**
     * Set as the binding's presenter in onCreateView, so the layout's click bindings call these
     * methods.
     */
    inner class ClickHandler {
        fun onBackClick(view: View) {
            activity?.onBackPressed()
        }

        fun onActionClick(view: View) {
            // No restyling happens here; the button changes only through the subscribed observer
            // registered in onCreateView.
            viewModel.toggleSubscription()
        }
    }

    /**
     * Assigned only in onCreate, and only when an activity is attached and both arguments are
     * present; every later method reads it and so requires that assignment.
     */
    private lateinit var viewModel: ProfileViewModel
    /**
     * Looked up in the current view on each access, which must happen after the view exists, so a
     * recreated view gets its own text and icon.
     */
    private val noCardsView: TextView get() =
        requireView().findViewById<TextView>(R.id.no_items_view).apply {
            setText(R.string.hub_no_cards)
            setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_cards, 0, 0)
        }
    /**
     * Forwards result-starting to the activity, so results arrive there rather than in this
     * fragment; while the fragment is detached the call does nothing. The page listener in
     * onViewCreated also uses it for card clicks.
     */
    private val cardListener = object : StartActivityListener() {
        override fun startForResult(intent: Intent, requestCode: Int) {
            activity?.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // getLong returns 0 for a missing key in an existing bundle, so id is null only when
            // the arguments themselves are null.
            val id = arguments?.getLong(ARG_PROFILE_ID)
            val type = arguments?.getSerializable(ARG_PROFILE_TYPE) as ProfileType?

            if (id == null || type == null) {
                it.showToastText("Could not load profile ID or type.")
                Logger.d("Could not load profile ID or type. arguments == null -> ${arguments == null}")
                return
            }

            // The activity is the ViewModel store, so the factory's id and type are used only when
            // the activity has no ProfileViewModel yet; otherwise the existing instance is
            // returned.
            viewModel = ViewModelProviders.of(
                it,
                ProfileViewModel.ProfileViewModelFactory(id, type)
            ).get(ProfileViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        return DataBindingUtil.inflate<ListLayoutBaseBinding>(
            inflater,
            R.layout.fragment_profile,
            container,
            false
        ).apply {
            presenter = ClickHandler()
            viewModel = this@ProfileFragment.viewModel
            // Lets binding expressions in the layout follow the view model's LiveData.
            lifecycleOwner = this@ProfileFragment
            this@ProfileFragment.viewModel.apply {
                // Each observer pair rebuilds from both inputs, reading the other input's current
                // value. A change to either the primary color or the banner URL therefore redraws
                // the banner with the latest of both.
                Preferences.primaryColor.observe(this@ProfileFragment, Observer {
                    setBannerImage(banner.value, it)
                })

                banner.observe(this@ProfileFragment, Observer {
                    setBannerImage(it, Preferences.primaryColor.value)
                })

                // Only the user avatar depends on the name, because the channel avatar is a fixed
                // drawable.
                if (type == ProfileType.USER) {
                    name.observe(this@ProfileFragment, Observer {
                        setProfileImage(image.value, it)
                    })
                }

                image.observe(this@ProfileFragment, Observer {
                    setProfileImage(it, name.value)
                })

                Preferences.accentColorLive().observe(this@ProfileFragment, Observer {
                    // LiveData delivers only once the fragment is started, after this view has
                    // been attached, which is what lets requireView succeed inside these
                    // observers.
                    styleSubscribeButton(requireView().findViewById(R.id.subscribe_button), subscribed.value, it)
                })

                subscribed.observe(this@ProfileFragment, Observer {
                    styleSubscribeButton(requireView().findViewById(R.id.subscribe_button), it, Preferences.accentColorLive().value)
                })
            }
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a context the list, the refresh handling and the page listener are all left
        // unset.
        val c = context ?: return
        val cardStream = requireView().findViewById<RecyclerView>(R.id.card_stream)
        // The cast requires the host activity to be a PrilavikActivity.
        val adapter = CardDataStreamAdapter(
            c as PrilavikActivity,
            cardStream,
            cardListener,
            showHeader = false
        )
        cardStream.adapter = adapter

        cardStream.addItemDecoration(StreamItemDecoration(ImageUtils.getDimenPixelSize(R.dimen.stream_margins)))
        cardStream.layoutManager = LinearLayoutManager(c)

        // Null and empty both show the empty-state view. A null list skips setCards, so the
        // adapter keeps its previous cards. An empty list clears it.
        viewModel.cards.observe(this, Observer<List<Card>> { cards ->
            when {
                cards == null || cards.isEmpty() -> {
                    noCardsView.visibility = View.VISIBLE
                    cardStream.visibility = View.GONE
                }
                else -> {
                    noCardsView.visibility = View.GONE
                    cardStream.visibility = View.VISIBLE
                }
            }

            if (cards == null)
                return@Observer
            adapter.setCards(cards)
        })

        viewModel.cardsLoading.observe(this, Observer {
            // A null loading value counts as not refreshing.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = it == true
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            viewModel.loadCards()
        }

        // The view model reports a page position, and the click is routed through cardListener
        // with this context.
        viewModel.setPageListener { position ->
            cardListener.onCardClick(c, position)
        }
    }

    /**
     * With a URL, the image loads with the color as placeholder. Without a URL, the color alone is
     * shown. With neither, the banner keeps whatever it showed before.
     */
    private fun setBannerImage(url: String?, bannerColor: Int?) {
        // The banner color is passed along as placeholder for the picture.
        val bannerColorDrawable = bannerColor?.let { ColorDrawable(it) }
        if (url != null) {
            PicassoManager.display(
                requireView().findViewById(R.id.banner),
                url,
                placeholder = bannerColorDrawable
            )
        } else {
            bannerColorDrawable?.let {
                requireView().findViewById<ImageView>(R.id.banner).setImageDrawable(it)
            }
        }
    }

    private fun setProfileImage(url: String?, name: String?) {
        // A channel always gets the fixed fallback. A user gets a letter avatar only when the name
        // is non-null; otherwise profileDrawable is null.
        val profileDrawable = when (viewModel.type) {
            ProfileType.CHANNEL -> ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_channel_fallback_with_background,
                null
            )
            ProfileType.USER -> name?.let {
                val dimen = resources.getDimensionPixelOffset(R.dimen.profile_picture_size_expanded)
                // Initials of the first two words of the name
                val letters = if (name.isEmpty()) {
                    ""
                } else {
                    val builder = StringBuilder()
                    // Example: "Ada Lovelace King" splits into three pieces, and takeWhile keeps
                    // indices 0 and 1, giving "AL". The limit counts pieces, not kept initials, so
                    // an empty leading piece from leading whitespace still uses one of the two
                    // slots.
                    name.split(Regex("\\s+"))
                        .withIndex()
                        .takeWhile { it.index < 2 }
                        .forEach {
                            if (hasText(it.value)) {
                                builder.append(it.value[0])
                            }
                        }
                    builder.toString()
                }
                val letterImage = ImageUtils.createLetterAvatar(
                    letters,
                    ImageUtils.Size(dimen, dimen)
                )

                BitmapDrawable(resources, letterImage)
            }
        }

        // A loaded image replaces the placeholder, so initials or the channel fallback show only
        // until loading ends or if it fails.
        if (url != null) {
            PicassoManager.display(
                requireView().findViewById(R.id.profile),
                url,
                true,
                profileDrawable
            )
        } else {
            // With no URL and no fallback (a user with a null name), the previous image stays.
            profileDrawable?.let {
                requireView().findViewById<ImageView>(R.id.profile)
                    .setImageDrawable(it)
            }
        }
    }

    /**
     * Returns without change until both a context and an accent color exist. True gives the filled
     * style; false or null gives the outlined one.
     */
    private fun styleSubscribeButton(
        subscribeButton: Button,
        isSubscribed: Boolean?,
        actionColor: Int?
    ) {
        val c = context ?: return
        val color = actionColor ?: return

        if (isSubscribed == true) {
            // Tints the current background in place; after an unsubscribed pass, that background
            // is the outlined drawable from createButtonBackground.
            subscribeButton.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            subscribeButton.setTextColor(Color.WHITE)

            IconDrawable.create(R.drawable.ic_prilavik_checkmark)?.let {
                // setCompoundDrawablesRelative draws using the drawable's current bounds rather
                // than its intrinsic size, so an explicit size is set first.
                it.setSize(ImageUtils.dpToPx(18), ImageUtils.dpToPx(18))
                DrawableCompat.setTint(it, Color.WHITE)

                subscribeButton.setCompoundDrawablesRelative(
                    it,
                    null,
                    null,
                    null
                )
            }

            TextViewCompat.setTextAppearance(
                subscribeButton,
                R.style.TextAppearance_Prilavik_Bold
            )
        } else {
            // A new background replaces the tinted one, so the unsubscribed state starts from an
            // outline rather than keeping the previous fill.
            subscribeButton.background = createButtonBackground(c, color)
            subscribeButton.setTextColor(color)
            // Clears the checkmark left by the subscribed state.
            subscribeButton.setCompoundDrawablesRelative(
                null,
                null,
                null,
                null
            )
            TextViewCompat.setTextAppearance(
                subscribeButton,
                R.style.TextAppearance_Prilavik_ActionableText
            )
        }
    }

    /**
     * Builds a white button with 5dp rounded corners and a 1dp stroke in the given color.
     */
    private fun createButtonBackground(c: Context, color: Int): Drawable {
        val corners = ImageUtils.dpToPx(5).toFloat()
        val defBg = GradientDrawable().apply {
            cornerRadius = corners
            setStroke(ImageUtils.dpToPx(1), color)
            setColor(Color.WHITE)
        }

        // Before API 21 there is no RippleDrawable, so the pressed state swaps to a second shape
        // with the pressed background color.
        return if (Build.VERSION.SDK_INT < 21) {
            val pressedBackground = GradientDrawable().apply {
                cornerRadius = corners
                setStroke(ImageUtils.dpToPx(1), color)
                setColor(ContextCompat.getColor(c, R.color.button_background_color_pressed))
            }
            StateListDrawable().apply {
                // States match in insertion order, and WILD_CARD matches every state, so the
                // pressed entry has to be added before it.
                addState(intArrayOf(android.R.attr.state_pressed), pressedBackground)
                addState(StateSet.WILD_CARD, defBg)
            }
        } else {
            // On API 21 and above, the ripple color comes from the theme's colorControlHighlight,
            // drawn over the white outlined shape.
            val styledAttributes = c.obtainStyledAttributes(
                intArrayOf(android.R.attr.colorControlHighlight)
            )

            val rippleColor = styledAttributes.getResourceId(0, 0)

            RippleDrawable(
                ColorStateList.valueOf(ContextCompat.getColor(c, rippleColor)),
                defBg,
                null
            ).also {
                // The TypedArray is recycled only after rippleColor has been read from it, since a
                // recycled array must not be read.
                styledAttributes.recycle()
            }
        }
    }
}

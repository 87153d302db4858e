/*
 * Exercises ProfileActivity for channels and users, the search tab's channel filter and card
 * search, and ChannelAdapter's change notifications, all against the StubServerRule server. The
 * subscribe tests click the button, then wait until the channel's Subscribers array on the server
 * has changed and the button is enabled before reading its label. setUp stores four hub statuses,
 * so the main screen has a tab at index 3, which the search test selects. Profile screens are
 * built directly from an intent carrying a profile id and a ProfileType.
 */
package com.prilavik.one.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.cards.view.ui.CardView
import com.prilavik.one.idleUntil
import com.prilavik.one.views
import com.prilavik.one.main.MainTestSupport.texts
import com.prilavik.one.main.profile.ChannelProfile
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.main.view.ui.ProfileActivity
import com.prilavik.one.search.view.adapters.ChannelAdapter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileSearchTest {
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun setUp() = MainTestSupport.setUp(stub, 0, 1, 3, 4)

    @After
    fun settle() = MainTestSupport.settle(stub)

    /**
     * Signs in, then builds ProfileActivity with the profile id as a Long extra and the type as an
     * enum extra under the keys the activity reads.
     */
    private fun profile(id: Long, type: ProfileType): ProfileActivity {
        stub.signIn("anna@prilavik.test")
        val intent = Intent(PrilavikOne.instance, ProfileActivity::class.java)
                .putExtra("com.prilavik.one.EXTRA_PROFILE_ID", id).putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", type)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the channel's Subscribers array as JSON text, so a contains check on the user's
     * email needs no parsing.
     */
    private fun subscribers(channel: String) = stub.server.db.getJSONObject("channels").getJSONObject(channel).getJSONArray("Subscribers").toString()

    @Test
    fun aChannelProfileShowsItsCardsAndSubscribesAndUnsubscribes() {
        val activity = profile(6, ProfileType.CHANNEL)
        val root = activity.findViewById<View>(R.id.profile_fragment_container)
        // The channel's name, its description and one of its cards must all be rendered before
        // subscribing.
        idleUntil { texts(root).containsAll(listOf("Engineering", "Releases and outages", "Release 2.4 brings offline actions.")) }
        val button = activity.findViewById<Button>(R.id.subscribe_button)
        assertEquals("Subscribe", button.text.toString())

        button.performClick()
        // The label is read only once the server lists the user and the button is enabled again,
        // so the label reflects the finished request.
        idleUntil { subscribers("6").contains("anna@prilavik.test") && button.isEnabled }
        assertEquals("Subscribed", button.text.toString())

        button.performClick()
        idleUntil { !subscribers("6").contains("anna@prilavik.test") && button.isEnabled }
        assertEquals("Subscribe", button.text.toString())
    }

    @Test
    fun leavingAMandatoryChannelFailsAndTheButtonStaysSubscribed() {
        // Channel 5 starts with the user subscribed, and the server is expected to refuse a
        // request to leave it.
        val activity = profile(5, ProfileType.CHANNEL)
        val button = activity.findViewById<Button>(R.id.subscribe_button)
        idleUntil { button.text.toString() == "Subscribed" }

        button.performClick()

        // The subscribe POST is in the log and the button is usable again, yet the label still
        // reads "Subscribed" and the server still lists the user.
        idleUntil { stub.server.log.contains("POST /api/v2/channels/5/subscribe") && button.isEnabled }
        assertEquals("Subscribed", button.text.toString())
        assertTrue(subscribers("5").contains("anna@prilavik.test"))
    }

    @Test
    fun tappingACardsActorOpensTheUsersProfileWithTheUsersCards() {
        val main = MainTestSupport.openMain(stub, "anna@prilavik.test")
        val hub = main.findViewById<RecyclerView>(R.id.HubListView)
        idleUntil { texts(hub).contains("Amount: 42.50 EUR") }
        val card = views(hub).filterIsInstance<CardView>().first { texts(it).contains("Amount: 42.50 EUR") }
        // Tapping the card's source name starts ProfileActivity with a plain startActivity; that
        // recorded intent is replayed into a new activity.
        card.findViewById<View>(R.id.source_name).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        val root = activity.findViewById<View>(R.id.profile_fragment_container)
        // The user's profile lists the cards this user acts on, including the expense card, but
        // not the canteen card from another source.
        idleUntil { texts(root).containsAll(listOf("Boris Lind", "Amount: 42.50 EUR", "Release 2.4 brings offline actions.")) }
        assertFalse(texts(root).contains("The canteen is closed this Friday for repairs."))
    }

    @Test
    fun searchFiltersTheChannelsAsTheUserTypesAndFindsCards() {
        val main = MainTestSupport.openMain(stub, "anna@prilavik.test")
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(3)!!.select()
        val search = views(main.findViewById(R.id.main_fragment_container))
        // Among the RecyclerViews in the fragment container, the channel list is the first one
        // that is not the results list and whose adapter is a ChannelAdapter.
        val channels = search.filterIsInstance<RecyclerView>().first { it.id != R.id.search_results && it.adapter is ChannelAdapter }
        // The list interleaves section headers and channels: "My channels" with Office news, then
        // "More channels" with Engineering and Sports club.
        idleUntil { texts(channels) == listOf("My channels", "Office news", "More channels", "Engineering", "Sports club") }

        val query = search.filterIsInstance<EditText>().single()
        // "ENG" in capitals still matches Engineering, so matching ignores case. Only "More
        // channels" and that one row remain; a section with no matching channel loses its header
        // too.
        query.setText("ENG")
        idleUntil { texts(channels) == listOf("More channels", "Engineering") }

        query.setText("canteen")
        // The image button runs the card search. The results must contain the canteen card and
        // must not contain the expense card, which does not match.
        search.filterIsInstance<ImageButton>().single().performClick()
        val results = main.findViewById<RecyclerView>(R.id.search_results)
        idleUntil { texts(results).contains("The canteen is closed this Friday for repairs.") }
        assertFalse(texts(results).contains("Amount: 42.50 EUR"))

        query.setText("nothing like this")
        search.filterIsInstance<ImageButton>().single().performClick()
        // A query matching no card shows the no-results view.
        idleUntil { main.findViewById<View>(R.id.search_no_results).visibility == View.VISIBLE }
    }

    @Test
    fun theProfileBannerAndButtonTakeTheThemeColours() {
        // This call runs after the one in @Before and overwrites the startup data with theme and
        // accent colours and a PostCount.
        MainTestSupport.setUp(stub, 0, 1, 3, 4, extra = JSONObject().put("ThemeColor", "#1565C0").put("AccentColor", "#FF6F00").put("PostCount", 1))
        val activity = profile(6, ProfileType.CHANNEL)
        idleUntil { texts(activity.findViewById(R.id.profile_fragment_container)).contains("Engineering") }
        // The banner must be a ColorDrawable in the theme colour. The subscribe button's
        // background is a RippleDrawable whose first layer is a GradientDrawable outlined in the
        // accent colour.
        assertEquals(Color.parseColor("#1565C0"), (activity.findViewById<ImageView>(R.id.banner).drawable as ColorDrawable).color)
        val outline = (activity.findViewById<Button>(R.id.subscribe_button).background as RippleDrawable).getDrawable(0)
        assertEquals(Color.parseColor("#FF6F00"), shadowOf(outline as GradientDrawable).strokeColor)
    }

    @Test
    fun aRecreatedProfileViewShowsItsOwnEmptyView() {
        // Channel 7 is expected to have no cards, so its profile shows the empty view.
        val activity = profile(7, ProfileType.CHANNEL)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.profile_fragment_container)!!
        idleUntil { fragment.view!!.findViewById<View>(R.id.no_items_view).visibility == View.VISIBLE }
        // Detaching and attaching rebuilds the fragment's view; the rebuilt view must show its own
        // empty view again.
        activity.supportFragmentManager.beginTransaction().detach(fragment).attach(fragment).commitNow()
        idleUntil { fragment.view!!.findViewById<View>(R.id.no_items_view).visibility == View.VISIBLE }
    }

    @Test
    fun theChannelListReportsEachRowChangeOnce() {
        // The adapter is built on a bare Activity, so only its notifications are tested, with no
        // RecyclerView attached.
        val adapter = ChannelAdapter(Robolectric.buildActivity(Activity::class.java).setup().get())
        var rows = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Inserted counts add and removed counts subtract, so `rows` is the net number of rows
            // the adapter has reported.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { rows += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        })
        // One channel must give a net of 2 reported rows, and turning loading on must add exactly
        // one more, so no row is reported twice.
        adapter.setChannels(listOf(ChannelProfile(6, "Engineering", null, null, null, false, false)))
        assertEquals(2, rows)
        adapter.setLoadingShown(true)
        assertEquals(3, rows)
    }
}

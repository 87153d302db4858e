package com.prilavik.one.main

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.StubServerRule
import com.prilavik.one.idleUntil
import com.prilavik.one.views
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.push.Preferences
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/** What the main-screen tests share: the startup data a sign-in leaves, views' texts, the connection. */
object MainTestSupport {
    private var lifecycleSet = false

    /**
     * The startup data a sign-in leaves (the tabs and [extra]), on the server too as resumed screens load it
     * again. ProcessLifecycleOwner is process-wide: set up once per test JVM.
     */
    fun setUp(stub: StubServerRule, vararg tabs: Int, extra: JSONObject = JSONObject()) {
        ShadowLog.stream = System.out
        if (!lifecycleSet) Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.prilavik.one.lifecycle-process")
        lifecycleSet = true
        val statuses = JSONArray()
        for (tab in tabs) statuses.put(JSONObject().put("Type", tab))
        extra.put("HubStatuses", statuses).put("PinAuthEnabled", false)
        val startup = stub.server.db.getJSONObject("startup")
        for (key in extra.keys()) startup.put(key, extra.get(key))
        Preferences.saveStartupData(extra)
    }

    fun openMain(stub: StubServerRule, email: String): MainActivity {
        stub.signIn(email)
        return Robolectric.buildActivity(MainActivity::class.java, Intent(PrilavikOne.instance, MainActivity::class.java)).setup().get()
    }


    fun texts(view: View?) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** Swipes the stream row showing [text] away, as ItemTouchHelper does at the end of the gesture. */
    fun swipeAway(list: RecyclerView, text: String) {
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val row = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.first { texts(it.itemView).contains(text) }
        ReflectionHelpers.getField<ItemTouchHelper.Callback>(helper, "mCallback").onSwiped(row, ItemTouchHelper.LEFT)
    }

    fun setOnline(context: Context, online: Boolean) {
        val connectivity = shadowOf(PrilavikOne.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets background loads finish (at most a few seconds), so the next test starts from settled card sources. */
    fun settle(stub: StubServerRule) {
        var requests = -1
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            val now = stub.server.log.size
            if (now == requests) return
            requests = now
            idleUntil { true }
            for (i in 0 until 30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        }
    }
}

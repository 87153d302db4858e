package com.prilavik.one.cards.view.ui

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.main.view.ui.ProfileActivity
import com.prilavik.one.viewmodel.Card

/**
 * One-line header naming who a card comes from (its actor's picture and name, else its type
 * label) and when.
 */
class SlimSourceHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        if (childCount == 0) {
            inflate(context, R.layout.slim_source_header, this)
        }
    }

    fun bind(card: Card) {
        val source = card.actorName
        val avatar = findViewById<ImageView>(R.id.source_avatar)
        val name = findViewById<TextView>(R.id.source_name)
        ImageUtils.loadProfilePicture(avatar, card.actorName, card.actorEmail, card.actorPicUrl)
        name.text = if (source.isNotEmpty()) source else card.cardTypeLabel ?: ""
        findViewById<TextView>(R.id.source_date).text = DateUtils.getRelativeTimeSpanString(card.cardDate.time)
        // A tap on the actor opens the actor's profile; a card without an actor takes no tap (the view may be reused).
        val openProfile = if (card.actorId == -1L) null else OnClickListener {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("com.prilavik.one.EXTRA_PROFILE_ID", card.actorId)
            intent.putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", ProfileType.USER)
            context.startActivity(intent)
        }
        for (view in listOf(avatar, name)) {
            view.setOnClickListener(openProfile)
            view.isClickable = openProfile != null
        }
    }
}

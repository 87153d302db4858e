package com.prilavik.one.cards.view.ui

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.image.ImageUtils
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
        ImageUtils.loadProfilePicture(findViewById<ImageView>(R.id.source_avatar), card.actorName, card.actorEmail, card.actorPicUrl)
        findViewById<TextView>(R.id.source_name).text = if (source.isNotEmpty()) source else card.cardTypeLabel ?: ""
        findViewById<TextView>(R.id.source_date).text = DateUtils.getRelativeTimeSpanString(card.cardDate.time)
    }
}

package com.prilavik.one.main.cards

import android.app.NotificationManager
import android.content.Context
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.ui.dialogs.AlertDialogs

internal suspend fun CardManager.DismissNotificationCoroutine(cardId: Int, removeCard: Boolean) {
    val card = CardManager.getCard(cardId)
    // Identity check: a card that is already pending is not dismissed twice. A null card with
    // nothing pending also returns here.
    if (card === CardManager.cardUpdates.value) {
        return
    }

    CardManager.cardUpdates.value = card
    CardManager.cardUpdates.value?.let { c ->
        if (removeCard) {
            // Listeners hide the card at once. The first snackbar action removes it; the undo
            // action only clears the pending card.
            CardManager.removeListeners.values.forEach { it.invoke(c.id, 0) }
            AlertDialogs.SnackbarPresenter.show(
                res = R.string.snack_successfully_dismissed,
                duration = 3000,
                action = {
                    CardManager.removeCard(c)
                    if (CardManager.cardUpdates.value === c)
                        CardManager.cardUpdates.value = null
                    CardManager.removeCardById(cardId)
                },
                res2 = R.string.snack_undo_dismissal,
                action2 = {
                    if (CardManager.cardUpdates.value === c)
                        CardManager.cardUpdates.value = null
                }
            )
        }
        else {
            // Without the snackbar, the card is removed at once.
            CardManager.removeCard(CardManager.cardUpdates.value)
            CardManager.cardUpdates.postValue(null)
        }

        val notificationManager = PrilavikOne.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification id is the card id.
        notificationManager.cancel(c.id)
    }
}

package com.prilavik.one.cards.view.ui

import com.prilavik.one.cards.view.ui.navigation.StartActivityListener

/**
 * The card-start listener under the name the push screen uses.
 */
object CardStarter {
    abstract class Starter : StartActivityListener()
}

package com.prilavik.one.auth.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.AppPreferences.prefs
import com.prilavik.one.util.log

/**
 * ViewModel for entering and confirming a PIN
 */
class PinViewModel : ViewModel() {
    val digit1 = MutableLiveData<String>()
    val digit2 = MutableLiveData<String>()
    val digit3 = MutableLiveData<String>()
    val digit4 = MutableLiveData<String>()

    val pinText: LiveData<CharSequence> = MediatorLiveData<CharSequence>().apply {
        observeForever(PinChangeLogger)

        // Push existing PIN in shared preferences into LiveData
        value = prefs.getString("com.prilavik.one.PREF_KEY_PIN", null)

        addSource(digit1, object : Observer<String?> {
            override fun onChanged(s: String?) {
                setPinText(s, digit2.value, digit3.value, digit4.value)
            }
        })
        addSource(digit2, object : Observer<String?> {
            override fun onChanged(s: String?) {
                setPinText(digit1.value, s, digit3.value, digit4.value)
            }
        })
        addSource(digit3, object : Observer<String?> {
            override fun onChanged(s: String?) {
                setPinText(digit1.value, digit2.value, s, digit4.value)
            }
        })
        addSource(digit4, object : Observer<String?> {
            override fun onChanged(s: String?) {
                setPinText(digit1.value, digit2.value, digit3.value, s)
            }
        })
    }

    val pinComplete: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(pinText, Observer {
            value = !it.isNullOrEmpty() && it.length >= 4
        })
    }

    private val failedAttempts = MutableLiveData<Int>()

    val lockedOut: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(failedAttempts, Observer<Int?> {
            value = it == 5
        })
    }

    val pinError = MutableLiveData<CharSequence>()

    /**
     * Match status of the PIN and its confirmation.
     *
     * 0 means both match, 1 means they differ and 2 means one of them is missing
     * or the confirmation is shorter than 4 characters.
     */
    val pinStatus: LiveData<Int?> = MediatorLiveData<Int?>().apply {
        value = 2

        addSource(pinText, MatchStatusObserver(this, this@PinViewModel))
        addSource(pinError, ConfirmStatusObserver(this, this@PinViewModel))
    }

    /**
     * LiveData for each indicator.
     */
    val indicators: List<LiveData<Int?>> = createIndicators()

    /**
     * Adds up the number of failed pin attempts.
     */
    fun recordFailedAttempt() {
        failedAttempts.value = (failedAttempts.value ?: 0) + 1
        pinError.value = ""
    }

    fun resetFailedAttempts() {
        failedAttempts.value = 0
    }

    /**
     * Sets the value of $pinText, concatenates all received strings.
     */
    private fun setPinText(vararg strings: String?) {
        (pinText as MutableLiveData<CharSequence>).value = strings.joinToString(separator = "", transform = { it ?: "" })
    }

    /**
     * Compares [pin] with [confirm] and updates [target] with the resulting match status.
     *
     * A matching PIN is saved in the shared preferences.
     */
    private fun computeMatchStatus(target: MediatorLiveData<Int?>, pin: CharSequence?, confirm: CharSequence?) {
        val newStatus = when {
            confirm == null || pin == null || confirm.length < 4 -> 2
            pin.toString() == confirm.toString() -> 0
            else -> 1
        }

        if (target.value != newStatus) {
            // PIN matches PIN confirm, set password
            if (newStatus == 0) {
                prefs.edit().putString("com.prilavik.one.PREF_KEY_PIN", pin.toString()).apply()
            }
            target.value = newStatus
        }
    }

    /**
     * Creates objects holding LiveData for the password indicators.
     */
    private fun createIndicators(): List<LiveData<Int?>> {
        val allIndicators = ArrayList<LiveData<Int?>>()

        // Create MediatorLiveData for each digit
        for (index in 0 until 4) {
            allIndicators.add(MediatorLiveData<Int?>().apply {
                addSource(pinError, IndicatorObserver(this, index, this@PinViewModel, allIndicators))
                addSource(Preferences.connectionColor(), LengthStatusObserver(this, index, this@PinViewModel, allIndicators))
            })
        }

        return allIndicators
    }

    /**
     * Sets [target] to [value] while [field] is longer than [index], otherwise to null.
     */
    private fun applyLengthStatus(target: MediatorLiveData<Int?>, field: CharSequence?, value: Int?, index: Int) {
        val newStatus = when {
            field != null && value != null && field.length > index -> value
            else -> null
        }

        if (target.value != newStatus) {
            target.value = newStatus
        }
    }

    fun clearPin() {
        digit1.value = null
        digit2.value = null
        digit3.value = null
        digit4.value = null

        prefs.edit().remove("com.prilavik.one.PREF_KEY_PIN").apply()
    }

    /**
     * Observer logging all changes to PIN.
     */
    private object PinChangeLogger : Observer<CharSequence> {
        override fun onChanged(pin: CharSequence?) {
            // The PIN itself is masked so it never ends up in the log
            log("Set to ${pin?.let { "*".repeat(it.length) }}")
        }
    }

    private class MatchStatusObserver(val target: MediatorLiveData<Int?>, private val models: PinViewModel) : Observer<CharSequence> {
        override fun onChanged(pin: CharSequence?) {
            models.computeMatchStatus(target, pin, models.pinError.value)
        }
    }

    private class ConfirmStatusObserver(val target: MediatorLiveData<Int?>, private val models: PinViewModel) : Observer<CharSequence> {
        override fun onChanged(confirm: CharSequence?) {
            models.computeMatchStatus(target, models.pinText.value, confirm)
        }
    }

    /**
     * Observer for the connection state
     */
    private class LengthStatusObserver(val target: MediatorLiveData<Int?>, private val index: Int, val models: PinViewModel, private val indicators: List<LiveData<Int?>>) : Observer<Int> {
        override fun onChanged(status: Int?) {
            models.applyLengthStatus(target, models.pinError.value, status, index)
        }
    }

    /**
     * Observer for the confirmation input
     */
    private class IndicatorObserver(val target: MediatorLiveData<Int?>, private val index: Int, private val models: PinViewModel, private val indicators: List<LiveData<Int?>>) : Observer<CharSequence> {
        override fun onChanged(confirm: CharSequence?) {
            models.applyLengthStatus(target, confirm, Preferences.connectionColor().value, index)
        }
    }
}

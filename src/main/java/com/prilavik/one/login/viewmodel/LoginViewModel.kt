package com.prilavik.one.login.viewmodel

import android.app.Activity
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R

/**
 * State of the sign-in form. The server URL chooser is hidden unless no server is set; tapping the
 * logo several times and then long-pressing it reveals it.
 */
class LoginViewModel : ViewModel() {

    val serverUrlVisible: LiveData<Boolean> = MutableLiveData<Boolean>().apply {
        value = PrilavikOne.getServerBaseUrl().isNullOrEmpty()
    }

    var logoClickCount = 0

    fun onLogoLongClick(activity: Activity) {
        if (logoClickCount >= REQUIRED_LOGO_CLICKS) {
            (serverUrlVisible as MutableLiveData<Boolean>).value = true
            activity.findViewById<View>(R.id.server_url)?.requestFocus()
        }
        logoClickCount = 0
    }

    companion object {
        private const val REQUIRED_LOGO_CLICKS = 5
    }
}

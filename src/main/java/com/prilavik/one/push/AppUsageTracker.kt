package com.prilavik.one.push

import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch
import org.json.JSONObject
import java.util.Calendar
import kotlin.math.ceil

/**
 * Tracks the amount of time a user spends using the app.
 * Elapsed time is reported in MS, and added together in future foreground visits.
 * This is reported to the server/backend.
 */
object AppUsageTracker {

    /**
     * 0 means no visit is being timed.
     */
    private var startTime:Long = 0

    /**
     * Tracked screens started and not yet stopped. The next screen starts before the last one
     * stops, so one visit runs from the first start to the last stop.
     */
    private var startedScreens = 0

    // sensitive activities we don't want to track - typically the ones the user needs to enter his/her credentials
    private val excludedActivities = listOf("AuthenticateActivity", "LoginActivity")

    fun onActivityStarted(activityName:String){
        if (!excludedActivities.contains(activityName) && startedScreens++ == 0){
            startTime = System.currentTimeMillis()
        }
    }

    fun onActivityStopped(activityName: String){
        if (!excludedActivities.contains(activityName) && --startedScreens == 0){
            reportElapsed()
        }
    }

    private fun reportElapsed(){
        if (startTime > 0){
            val now = System.currentTimeMillis()
            // Visits of 500 ms or less are dropped rather than added.
            if (now - startTime > 500){
                val totalInSettings = AppPreferences.getLong("AppUsageReporting_Total",0)
                val totalElapsed = totalInSettings + (now - startTime)
                AppPreferences.edit().putLong("AppUsageReporting_Total", totalElapsed).apply()
            }
        }
        // Cleared on every call, even when the visit was too short to save, so a second stop
        // without a new start adds nothing.
        startTime = 0
    }


    fun sendUsageReport(): Job = launch(CommonPool) {
        val totalInSettings = AppPreferences.getLong("AppUsageReporting_Total",0)
        // Rounds up, so 1500 ms is reported as 2 seconds and even 1 ms counts as 1.
        val elapsedSeconds = ceil(totalInSettings.toDouble() / 1000).toInt()
        if (elapsedSeconds > 0){
            val report = JSONObject()
            val date = Calendar.getInstance()
            report.put("TimeStamp", DateUtils.dateFormat.format(date.time))
            report.put("EllapsedSeconds", elapsedSeconds)
            val response = HttpHelper.post("app/logsession", report, HttpHelper.ApiVersion.V2, true, false, false, true)
            // The stored total is cleared only on a 2xx reply; otherwise it is kept and sent again
            // on the next report.
            if (response.httpResponse?.code() in 200..299){
                //success
                AppPreferences.edit().putLong("AppUsageReporting_Total",0).apply()
            }else {
                Logger.d("Error sending Time in App - Result: $response",null,"AppUsageReporting")
            }
        }
    }

    /**
     * Sends what is stored when the app comes to the foreground or goes to the background; the
     * activities have already folded their visits in (onActivityStopped).
     */
    fun refresh(): Job = sendUsageReport()

    fun flushUsageReport(): Job = launch(CommonPool) {
        reportElapsed() // fold into any unsaved durations
        AppUsageTracker.sendUsageReport() // send report to server
    }
}

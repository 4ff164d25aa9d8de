/*
 * Counts app launches in a private SharedPreferences file and shows a three-button rating dialog
 * once both thresholds are met. app_launched must run on each launch: it raises launch_count,
 * stores the first-launch time once, and then decides whether to call showRateDialog.
 * showRateDialog gets the same editor and writes the user's answer through it. Rating or refusing
 * sets dontshowagain, and from then on app_launched returns before counting anything.
 */
package com.garvalor.ticketchanger.classes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Button
import com.garvalor.ticketchanger.R

/**
 * Asks for a rating once the app has been launched LAUNCHES_UNTIL_PROMPT times over at least
 * DAYS_UNTIL_PROMPT days, until the user rates it or says never.
 */
class AppRater {

    companion object {

        private const val DAYS_UNTIL_PROMPT = 3
        private const val LAUNCHES_UNTIL_PROMPT = 7

        fun app_launched(context: Context) {
            val prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE)
            if (prefs.getBoolean("dontshowagain", false)) return

            val editor = prefs.edit()
            val launchCount = prefs.getLong("launch_count", 0) + 1
            editor.putLong("launch_count", launchCount)
            var firstLaunch = prefs.getLong("date_firstlaunch", 0)
            // A stored 0 means no first-launch time has been saved yet, so only the first counted
            // launch records the current time; later launches keep that value.
            if (firstLaunch == 0L) {
                firstLaunch = System.currentTimeMillis()
                editor.putLong("date_firstlaunch", firstLaunch)
            }
            editor.apply()

            // Both conditions must hold. Three days is 3 × 86,400,000 = 259,200,000 ms, so a
            // seventh launch two days after the first still shows nothing, and the dialog waits
            // for a launch after day three.
            if (launchCount >= LAUNCHES_UNTIL_PROMPT &&
                System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
                showRateDialog(context, editor)
            }
        }

        private fun showRateDialog(context: Context, editor: SharedPreferences.Editor) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.app_rater_dialog)
            dialog.findViewById<Button>(R.id.rate_now_Btn).setOnClickListener {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
                editor.putBoolean("dontshowagain", true).apply()
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.remind_latter_Btn).setOnClickListener {
                // The count starts again from this launch.
                editor.putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).apply()
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.donot_rate_Btn).setOnClickListener {
                editor.putBoolean("dontshowagain", true).apply()
                dialog.dismiss()
            }
            dialog.show()
        }
    }
}

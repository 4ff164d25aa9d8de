package com.garvalor.ticketchanger.Fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import com.garvalor.ticketchanger.MainActivity
import com.garvalor.ticketchanger.classes.Public

/**
 * Receives the message notification's intents. Tapping it (with Number and DisplayName) brings the
 * app forward and asks ChatList to open that chat; dismissing it starts the grouping again.
 */
class notificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val number = intent.getStringExtra("Number")
        val displayName = intent.getStringExtra("DisplayName")
        if (number != null && displayName != null) {
            context.startActivity(Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            val openChatRequest = Intent("OpenChatRequest")
            openChatRequest.putExtra("Number", number)
            openChatRequest.putExtra("DisplayName", displayName)
            LocalBroadcastManager.getInstance(context).sendBroadcast(openChatRequest)
        } else {
            Public.inboxStyle = NotificationCompat.InboxStyle()
            Public.notificationCounter = 0
            Public.notificationSendersList = arrayListOf<String>()
            Public.notOneFriendMsgList = arrayListOf<String>()
        }
    }
}

/*
 * Holds the app's shared state and helpers in one companion object: server endpoints, notification
 * bookkeeping, sounds, date formats, the user's settings and a server clock offset.
 * activityResumed records which activity is showing and, once notificationManager is set, clears
 * all notifications and resets the grouped-notification state. getGlobalTimeStamp fills
 * timeStampOffset from the server, and loadSettingQuerry fills userSettings from the local
 * database. zoomImageFromThumb keeps its running animation in mCurrentAnimator, and
 * ZoomAnimatorListener and ZoomClickListener set it back to null. Each new zoom cancels the one
 * before it. The text helpers wrap message text, convert digits to Arabic-Indic form and label
 * message days.
 */
package com.garvalor.ticketchanger.classes

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaPlayer
import android.support.v4.app.NotificationCompat
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garvalor.ticketchanger.DbManager
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import org.json.JSONObject

class Public {

    companion object {

        private val webHosting = "http://ticketserver.example/NewMetro"

        /**
         * One dialog reference shared by showPd and hidePd; hidePd dereferences it with !!, so it
         * may only run after showPd.
         */
        private var pDialog: ProgressDialog? = null
        private var timeStamp =  "$webHosting/timestamp.php"
        var add_ticket =         "$webHosting/add_ticket.php"
        var delete_ticket =      "$webHosting/delete_ticket.php"
        var update_online =      "$webHosting/update_online.php"

        const val TAG_SUCCESS = "success"
        var activityVisible = false
        var onlineActivity = ""
        var foundTicketList = ArrayList<ticketDetail>()

        var inChatNumber = ""
        var inChatName = ""
        /**
         * activityResumed replaces this style and both lists with fresh empty instances and zeroes
         * notificationCounter, but only when notificationManager is non-null.
         */
        var inboxStyle: NotificationCompat.InboxStyle = NotificationCompat.InboxStyle()
        var notificationCounter = 0
        var notificationSendersList = ArrayList<String>()
        var notOneFriendMsgList = ArrayList<String>()
        var notificationManager: NotificationManager? = null
        /**
         * Pixel limit for ReplaceBreakWordByNewLines; at 0 every word lands on its own line.
         */
        var textViewContentMaxWidth = 0
        var localeAarbic = Locale("ar")

        val SIMPLE_DATE_FORMAT = SimpleDateFormat("h:mm a", localeAarbic)
        /**
         * Pattern D is the day of the year (1 to 366), so MsgDayString subtracts two of these only
         * after date_Formate_Year shows the same year.
         */
        val date_Formate_Day = SimpleDateFormat("D",Locale.US)
        val date_Formate_Year = SimpleDateFormat("yyyy",Locale.US)
        val date_Formate_Month = SimpleDateFormat("MMMM",Locale.US)
        private val Msg_Day_Formate = SimpleDateFormat("d MMMM EEE",localeAarbic)

        /**
         * These must be assigned before use; IncomingMsgSound starts incomingMessageSound, and an
         * unassigned lateinit throws UninitializedPropertyAccessException.
         */
        lateinit var groupMsgSound : MediaPlayer
        lateinit var incomingMessageSound : MediaPlayer
        lateinit var newTicketSound: MediaPlayer
        lateinit var removedTicketSound: MediaPlayer

        private var random = Random()


        /**
         * Server time minus local time in milliseconds, set by getGlobalTimeStamp and 0 until
         * then; for example, server 1000500 and local 1000000 give 500.
         */
        var timeStampOffset: Long = 0

        var userSettings = UserSettings()

        // Hold a reference to the current animator,
        // so that it can be canceled mid-way.
        var mCurrentAnimator: Animator? = null

        // Duration of the zoom animations, in milliseconds.
        var mShortAnimationDuration: Long = 500

        /**
         * Marks activityName as the visible activity and, if a manager exists, drops every shown
         * notification so the next one starts from a fresh InboxStyle and counter.
         */
        fun activityResumed(activityName:String){

            activityVisible = true
            onlineActivity = activityName
            if(notificationManager != null) {
                notificationManager!!.cancelAll()
                inboxStyle = NotificationCompat.InboxStyle()

                notificationCounter = 0
                notificationSendersList = arrayListOf<String>()
                notOneFriendMsgList =  arrayListOf<String>()

            }
        }

        /**
         * Decodes the file and scales it to 120 by 120 pixels regardless of aspect ratio; a
         * missing file or a null decode (caught at the !!) returns null.
         */
        fun getImgFromFile(context: Context, filename: String): Bitmap? {
            var fis: FileInputStream? = null
            var bitmap: Bitmap? = null
            try {
                fis = FileInputStream(filename)
                bitmap = BitmapFactory.decodeStream(fis)

                bitmap = Bitmap.createScaledBitmap(bitmap!!, 120, 120, true)
            } catch (e: Exception) {
            } finally {
                // Runs on success and failure alike, so the stream is closed either way.
                fis?.close()
            }
            return bitmap
        }

        /**
         * Copies the Settings row with ID 1 into userSettings; only a stored 1 counts as
         * registered, and with no matching row userSettings keeps its previous values.
         */
        fun loadSettingQuerry(context: Context) {

            val db = DbManager.dbManager(context)

            val cursor = db.Querry("Settings", arrayOf<String>("registered",  "number" , "name", "imageUri"), "ID=?", arrayOf<String>("1"), "ID")


            if (cursor.moveToFirst()) {

                do {
                    val reg = cursor.getInt(cursor.getColumnIndex("registered"))
                    userSettings._registered = if (reg==1) true else false

                    userSettings.setNumber(cursor.getString(cursor.getColumnIndex("number")))
                    userSettings.setName(cursor.getString(cursor.getColumnIndex("name")))
                    userSettings.setImageUri(cursor.getString(cursor.getColumnIndex("imageUri")))


                } while (cursor.moveToNext())
            }

            cursor.close()
            db.Close()

        }

        /**
         * Fetches the server time and treats the body as milliseconds; a fresh queue is made per
         * call, and an error or empty body leaves timeStampOffset unchanged.
         */
        fun getGlobalTimeStamp(context: Context) {

            val queue = Volley.newRequestQueue(context)
            val stringRequest = StringRequest(timeStamp,
                    Response.Listener<String> { response ->
                        if (response != "") {
                            val old = System.currentTimeMillis()
                            val new = response.toLong()
                            timeStampOffset = new - old
                        }
                    }, Response.ErrorListener { error ->

            })

            // Stops the per-call queue once the request finishes, whether it succeeded or failed.
            queue.addRequestFinishedListener<String> { queue.stop() }
            queue.add(stringRequest)
        }

        fun IncomingMsgSound(sender:String){
            incomingMessageSound .start()
        }


        /**
         * Zooms the picture at imageUrl from the thumbnail's bounds to fill the container, hiding
         * the thumbnail. A click on the expanded image zooms it back (ZoomClickListener).
         */
        fun zoomImageFromThumb(context: Context, container: View, expandedImage: ImageView, thumbView: View, imageUrl: String) {
            // Cancelling a running zoom-out runs its cancel listener, which hides expandedImage
            // and shows the thumbnail; the lines below undo both.
            mCurrentAnimator?.cancel()
            // decodeFile gives null for an undecodable path, which leaves the view empty while it
            // still animates.
            expandedImage.setImageBitmap(BitmapFactory.decodeFile(imageUrl))

            val startBoundsInt = Rect()
            val finalBoundsInt = Rect()
            val globalOffset = Point()
            // Both rectangles start in screen coordinates; subtracting the container's global
            // offset makes them relative to the container, the space the X and Y animations use.
            thumbView.getGlobalVisibleRect(startBoundsInt)
            container.getGlobalVisibleRect(finalBoundsInt, globalOffset)
            startBoundsInt.offset(-globalOffset.x, -globalOffset.y)
            finalBoundsInt.offset(-globalOffset.x, -globalOffset.y)
            val startBounds = RectF(startBoundsInt)
            val finalBounds = RectF(finalBoundsInt)

            // Keeps the thumbnail's aspect ratio: the start bounds are widened or heightened to the
            // final bounds' ratio, so the zoom does not stretch the picture.
            val startScale: Float
            // Example: final 1000x500 (ratio 2) and start 100x100 (ratio 1) take this branch;
            // startScale = 100/500 = 0.2, deltaWidth = (200 - 100)/2 = 50, so the start bounds
            // widen to 200, which is 0.2 × 1000.
            if (finalBounds.width() / finalBounds.height() > startBounds.width() / startBounds.height()) {
                startScale = startBounds.height() / finalBounds.height()
                val deltaWidth = (startScale * finalBounds.width() - startBounds.width()) / 2
                startBounds.left -= deltaWidth
                startBounds.right += deltaWidth
            } else {
                startScale = startBounds.width() / finalBounds.width()
                val deltaHeight = (startScale * finalBounds.height() - startBounds.height()) / 2
                startBounds.top -= deltaHeight
                startBounds.bottom += deltaHeight
            }

            // With the thumbnail hidden, it looks as if the thumbnail itself grows.
            thumbView.alpha = 0f
            expandedImage.visibility = View.VISIBLE
            // A top-left pivot makes the scaled view keep its corner at the animated X and Y.
            expandedImage.pivotX = 0f
            expandedImage.pivotY = 0f

            val set = AnimatorSet()
            // At startScale, the full-size view covers exactly the widened startBounds, then moves
            // and grows to finalBounds.
            set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left, finalBounds.left))
                    .with(ObjectAnimator.ofFloat(expandedImage, View.Y, startBounds.top, finalBounds.top))
                    .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScale, 1f))
                    .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScale, 1f))
            set.duration = mShortAnimationDuration
            set.interpolator = DecelerateInterpolator()
            set.addListener(ZoomAnimatorListener())
            set.start()
            // Stored so the next zoom or a click on the expanded image can cancel it.
            mCurrentAnimator = set

            // The widened start bounds, rounded to whole pixels, are where ZoomClickListener sends
            // the image back.
            val backBounds = Rect()
            startBounds.round(backBounds)
            expandedImage.setOnClickListener(ZoomClickListener(expandedImage, backBounds, startScale, thumbView))
        }

        /**
         * Each call creates and shows a new dialog and keeps only that one in pDialog for hidePd.
         */
        fun showPd(activity: Activity, message: String) {
            pDialog = ProgressDialog(activity)
            pDialog!!.setMessage(message)
            pDialog!!.isIndeterminate = false
            pDialog!!.show()

        }

        /**
         * For example, ("5", "2", "SENT") gives an object whose sender is "5", index "2" and
         * status "SENT"; all values stay JSON strings.
         */
        fun msgStatusJson(number: String, messageIndex: String, status: String): String {
            val messageStatusObj = JSONObject()
            messageStatusObj.put("sender", number)
            messageStatusObj.put("index", messageIndex)
            messageStatusObj.put("status", status)

            return messageStatusObj.toString()
        }

        fun hidePd() {
            pDialog!!.dismiss()
        }

        // Wraps the text into lines no wider than textViewContentMaxWidth
        fun ReplaceBreakWordByNewLines(msgText: String, _paint: Paint): String {
            var newText = ""
            var newText2 = ""

            // Existing line breaks become spaces, so the only breaks in the result are the ones
            // added here; repeated spaces yield empty words.
            val s = msgText.replace("\n", " ")
            val str = s.split(" ").toTypedArray()
            for( word in str) {

                // Example: if "aa bb" fits but "aa bb cc" does not, "aa bb" is moved to newText2
                // when cc arrives, newText restarts at "cc", and the result is "aa bb\ncc".
                val piece = (if (newText != "") " " else "") + word
                newText += piece

                // Words are never split; a word wider than the limit ends up alone on its line.
                if (_paint.measureText(newText, 0, newText.length).toInt() > textViewContentMaxWidth) {

                    if(newText2 !="") newText2 += "\n"
                    newText2 += newText.substring(0, newText.length - piece.length)
                    newText = word
                }

            }


            // Flushes the last, unfinished line; empty input returns an empty string.
            if(newText != ""){

                if(newText2 !="") newText2 += "\n"
                newText2 += newText


            }



            return newText2
        }

        /**
         * Replaces each ASCII digit with its Arabic-Indic form, so 305 becomes ٣٠٥; a leading
         * minus sign stays as it is.
         */
        fun convertToArabic(i: Int): String {

            // replace these values with any other characters for other languages
            var newValues = i.toString()
            newValues = newValues.replace("1".toRegex(), "١")
            newValues = newValues.replace("2".toRegex(), "٢")
            newValues = newValues.replace("3".toRegex(), "٣")
            newValues = newValues.replace("4".toRegex(), "٤")
            newValues = newValues.replace("5".toRegex(), "٥")
            newValues = newValues.replace("6".toRegex(), "٦")
            newValues = newValues.replace("7".toRegex(), "٧")
            newValues = newValues.replace("8".toRegex(), "٨")
            newValues = newValues.replace("9".toRegex(), "٩")
            newValues = newValues.replace("0".toRegex(), "٠")

            return newValues
        }

        /**
         * Labels a millisecond timestamp as today, yesterday, or a day-month-weekday string. For
         * example, today on day 45 and a message on day 44 give diff 1. Dec 31 seen on Jan 1 and
         * future days both fall through to the formatted date.
         */
        fun MsgDayString(l:Long): String {
            var diff = 0
            val c = Calendar.getInstance()
            var t1 = c.time

            val today  = t1.time

            val theackcurrentday: String  = date_Formate_Day.format(l)
            val ackcurrentday: Int  = Integer.parseInt(theackcurrentday)

            val todaycurrentday: String  = date_Formate_Day.format(today)
            val todaypresentday: Int  = Integer.parseInt(todaycurrentday)

            val ackcurrentyear  = date_Formate_Year.format(l)
            val todaycurrentyear  = date_Formate_Year.format(today)

            if (ackcurrentyear.compareTo(todaycurrentyear)  !=0){

                // a day of another year is never today or yesterday
                diff = -1

            }
            else {
                diff = todaypresentday - ackcurrentday

            }
            var resultMsg= "";
            when(diff)
            {
                0 -> {resultMsg = "اليوم"}

                1 -> {resultMsg = "أمس"}

                else -> {

                    resultMsg = Msg_Day_Formate.format(l)
                }
            }

            return resultMsg
        }

    }
    /**
     * Runs on the zoom-in set; clearing mCurrentAnimator on end or cancel means later zooms find
     * no animation to cancel.
     */
    class ZoomAnimatorListener : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {

                mCurrentAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                mCurrentAnimator = null
            }
        }

}

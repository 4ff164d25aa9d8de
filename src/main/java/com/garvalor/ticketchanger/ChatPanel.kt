/*
 * Shows one conversation with the partner whose number is in Public.inChatNumber, backed by a
 * local per-partner table and the Firebase Realtime Database. onCreate loads the stored history
 * into chatMessages through LoadQuery, binds that list to ChatListAdapter, and watches the
 * partner's Timer node to fill the last-seen line. Sending pushes a JSON message to the partner's
 * Messages node, stores it locally and appends it through printMessage, which also broadcasts it
 * with its list index. Incoming messages and status changes arrive as local broadcasts that append
 * to the same list or update it by index. onDestroy detaches the Timer listener and both
 * receivers, then clears Public.inChatNumber unless the panel is restarting.
 */
package com.garvalor.ticketchanger

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions.circleCropTransform
import com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf
import com.bumptech.glide.request.RequestOptions.placeholderOf
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.garvalor.ticketchanger.classes.Message
import com.garvalor.ticketchanger.classes.Public
import com.garvalor.ticketchanger.classes.Status
import com.garvalor.ticketchanger.classes.UserType

import java.io.File
import java.text.SimpleDateFormat

import org.json.JSONObject

/**
 * Single-conversation screen. All view setup and registration happen inside onCreate, and only
 * when both the user's own number and the partner number are set.
 */
class ChatPanel : AppCompatActivity()
{
    /**
     * A message's position in this list serves as its index across the screen. A sent message's
     * messageIndex equals chatMessages.size just before it is appended, and mMessageStatus looks
     * messages up by that position. The adapter holds this same list object, so changes appear
     * after notifyDataSetChanged.
     */
    internal var chatMessages : ArrayList<Message> = ArrayList<Message>()
    /**
     * Kept so that onDestroy can detach exactly this listener from the Timer node.
     */
    private var timerListner : ValueEventListener? = null
    private val database = FirebaseDatabase.getInstance()
    var myRef : DatabaseReference = database.reference
    private var listAdapter: ChatListAdapter? = null
    var lastMessageDay = ""
    /**
     * Index of the message that printMessage appended most recently. It is used as the broadcast
     * index and as the scroll target.
     */
    private var lastAddedMsg = 0
    /**
     * Holds the sender of the newest message. It is "MyMsg" after a UserType.OTHER message,
     * "hisMsg" after a UserType.SELF message, and empty before any message. LoadQuery and
     * printMessage share it, so live messages continue the arrow runs of the loaded history. It is
     * set only after a message is appended, so a non-empty value means chatMessages[size - 2]
     * exists once the next message is added.
     */
    private var lastMessageUserType = ""
    /**
     * Set only by onNewIntent. It lets the onDestroy of the panel being replaced leave
     * Public.inChatNumber for the new panel.
     */
    private var restarting = false


    /**
     * This restarts the activity with the intent that first launched it. getIntent() still returns
     * that intent, because setIntent is never called with the new one. The new panel keeps
     * Public.inChatNumber, so this one's onDestroy leaves it set.
     */
    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        restarting = true
        finish()
        startActivity(getIntent())
    }

    override protected fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView (R.layout.chat_panel)

        // The screen needs both the user's own number and a partner number. If either is empty, it
        // finishes without loading ads, registering receivers or attaching listeners.
        if  (Public.userSettings._number != "")
        {
            if(Public.inChatNumber!= "")
            {
                val adRequest = AdRequest.Builder().build()
                val mAdView = findViewById<AdView>(R.id.topBannerAds)
                mAdView.loadAd(adRequest)

                // Incoming messages and delivery or read updates reach this screen as local
                // broadcasts. Both receivers are unregistered in onDestroy.
                LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("MessageArrived"))
                LocalBroadcastManager.getInstance(this).registerReceiver(mMessageStatus,IntentFilter("MessageStatus"))

                // Watches the partner's Timer value and rewrites the last-seen line on every
                // change. The returned listener is stored so that onDestroy can remove it.
                timerListner = myRef.child("Users").child(Public.inChatNumber).child("Timer").
                        addValueEventListener(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {

                                // A missing Timer node leaves the last-seen line hidden. Any other
                                // value must be numeric, because this cast throws on anything else.
                                var lastSeenTimeStamp : Long = (dataSnapshot.value ?: return) as Long
                                // The stored timestamp is shifted by Public.timeStampOffset back
                                // to the local clock. The send path adds the same offset to
                                // sentTime, so both directions use one conversion.
                                lastSeenTimeStamp = lastSeenTimeStamp - Public.timeStampOffset
                        val timeNow : Long = System.currentTimeMillis()
                                val sentDay =  Public.date_Formate_Day.format(lastSeenTimeStamp).toInt()
                                val todayDate2 =  Public.date_Formate_Day.format(timeNow).toInt()
                                val sentYear = Public.date_Formate_Year.format(lastSeenTimeStamp)
                                val todayYear = Public.date_Formate_Year.format(timeNow)
                               // With a minimum resolution of 0, the span can be worded in
                               // seconds. The check below treats that wording as the partner being
                               // online now and shows a fixed text instead of a time.
                               val result = DateUtils.getRelativeTimeSpanString(lastSeenTimeStamp,timeNow,0)

                                if(result.length<=75 && result.contains("second"))
                                {
                                    findViewById<TextView>(R.id.lastSeenTxt).setText("متصل الأن")
                                }
                                else
                                {
                                    // This compares the day-of-year numbers within one year. For
                                    // example, 15 - 14 = 1 picks the previous-day text and 0 picks
                                    // the same-day text. Anything else, including any day of
                                    // another year, uses the full date format.
                                    when(if (sentYear == todayYear) todayDate2-sentDay else -1)
                                    {
                                        0 -> findViewById<TextView>(R.id.lastSeenTxt).text = "شوهد آخر مرة اليوم في " + SimpleDateFormat("h:mm a", Public.localeAarbic).format(lastSeenTimeStamp)
                                        1 -> findViewById<TextView>(R.id.lastSeenTxt).text = "شوهد آخر مرة أمس في " + SimpleDateFormat("h:mm a", Public.localeAarbic).format(lastSeenTimeStamp)
                                        else -> {
                                            findViewById<TextView>(R.id.lastSeenTxt).text = "شوهد آخر مرة في " + SimpleDateFormat("h:mm a  dd/MMM/yyyy", Public.localeAarbic).format(lastSeenTimeStamp)
                                        }
                                    }

                                }

                                // The line stays hidden until the first Timer value arrives.
                                findViewById<TextView>(R.id.lastSeenTxt).visibility = View.VISIBLE
                            }

                            override fun onCancelled(error : DatabaseError) {}
                        })

                // History must be loaded before the adapter is built, because the adapter and the
                // scroll listener both read this chatMessages list.
                LoadQuery()
                listAdapter = ChatListAdapter(this, this, chatMessages)
                findViewById<ListView>(R.id.chat_list_view).adapter = listAdapter
                findViewById<ListView>(R.id.chat_list_view).setOnScrollListener(listScrollListner)

                findViewById<ImageButton>(R.id.scrollDownBtn).
                        setOnClickListener(object : View.OnClickListener
                        {
                            override fun onClick(v: View?) {
                                // Targets the position just past the last message, which scrolls
                                // to the end of the conversation.
                                findViewById<ListView>(R.id.chat_list_view).smoothScrollToPosition(chatMessages.size)
                            }
                        })

                findViewById<TextView>(R.id.reciverNameTxt).text = Public.inChatName
                // The partner's picture is read from a file in the app's private files named after
                // their number, and nothing is loaded when that file is absent. Disk caching is
                // off, so a replaced file is read again instead of coming from a cached copy.
                val picturePath = getFileStreamPath(Public.inChatNumber+".png").path
                if(File(picturePath).exists())
                {
                    Glide.with(this).load(picturePath).
                            apply(diskCacheStrategyOf(DiskCacheStrategy.NONE)).
                            apply(placeholderOf(null as Drawable?).dontAnimate()).apply(circleCropTransform()).
                            into(findViewById<ImageView>(R.id.friend_Profile_ImageView))
                }

                // Tapping the partner's picture acts like the back arrow: it hides the keyboard
                // and closes the panel.
                findViewById<ImageView>(R.id.friend_Profile_ImageView).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(currentFocus?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        finish()
                    }
                })

                findViewById<ImageView>(R.id.goBackBtn).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(currentFocus?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        finish()
                    }
                })

                // Send flow: checks the text, pushes it to Firebase, stores it in the local table
                // and then shows it in the list.
                findViewById<ImageButton>(R.id.enter_chat1).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(v: View?) {
                        if(findViewById<EditText>(R.id.chat_edit_text1).text!=null)
                        {
                            // An empty field sends nothing, but the field is still cleared further
                            // down.
                            if(findViewById<EditText>(R.id.chat_edit_text1).text.length==0)
                            {
                                //Do nothing
                            }
                            else
                            {
                                var MessageText: String =  findViewById<EditText>(R.id.chat_edit_text1).text.toString()
                                MessageText = MessageText.trim()
                                // Whitespace-only input is dropped. Only the trimmed text is sent,
                                // stored and shown.
                                if (MessageText != "")
                                {
                                    // printMessage appends at chatMessages.size, so this index is
                                    // the position the message will hold. Status broadcasts that
                                    // echo it back therefore update the right row. For example,
                                    // with 7 messages loaded, the new message gets index 7.
                                    val messageIndex = chatMessages.size
                                    val o : JSONObject = JSONObject()
                                    o.put("senderNumber", Public.userSettings._number)
                                    o.put("content", MessageText    )
                                    o.put("messageIndex",messageIndex)
                                    o.put("sentTime",System.currentTimeMillis() + Public.timeStampOffset )

                                    // The JSON is pushed as a string under the partner's Messages
                                    // node, and each push gets its own generated key. Its sentTime
                                    // carries the offset-adjusted clock.
                                    myRef.child("Users").child(Public.inChatNumber).child("Messages").push().setValue(o.toString())

                                    val partnerNumber : String = Public.inChatNumber
                                    // Messages written by this user are stored and shown as
                                    // UserType.OTHER, and incoming ones as SELF. The adapter and
                                    // the arrow logic use this same mapping.
                                    val u_Type : UserType = UserType.OTHER
                                    val m_status : Status = Status.SENT
                                    // The local copy keeps the plain device time, not the offset
                                    // time sent to Firebase, and it starts as SENT.
                                    val m_time : Long = System.currentTimeMillis()

                                    var db : DbManager = DbManager.dbManager(this@ChatPanel)
                                    var values = ContentValues()
                                    values.put("messageText", MessageText )
                                    values.put("userType",u_Type.name)
                                    values.put("messageStatus",m_status.name )
                                    values.put("messageTime", m_time )
                                    // The local table is named by the partner's number wrapped in
                                    // single quotes. LoadQuery reads the table under the same
                                    // quoted name.
                                    db.Insert("'" + partnerNumber + "'",values)
                                    db.Close()

                                    // Besides showing the message, printMessage broadcasts it with
                                    // its index as MessageFromChatPanel.
                                    printMessage(MessageText, UserType.OTHER, System.currentTimeMillis())
                                }
                                else
                                {
                                    //do nothing
                                }
                            }
                        }
                        else
                        {
                            //do nothing
                        }
                        // The field is cleared on every press, whether or not anything was sent.
                        findViewById<EditText>(R.id.chat_edit_text1).setText("")

                    }
                })

                findViewById<EditText>(R.id.chat_edit_text1).addTextChangedListener(TextChangedListener)
                // Hides the keyboard on any touch of the list. The hide call's Boolean result is
                // returned, and a true result consumes the touch so the list does not handle it.
                findViewById<ListView>(R.id.chat_list_view).setOnTouchListener(object:View.OnTouchListener{
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        var imm:InputMethodManager = getSystemService(android.app.Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                        return imm.hideSoftInputFromWindow(currentFocus?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                })

            }
            else
            {
                finish()
            }
        }
        else
        {
            finish()
        }
    }

    private val TextChangedListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            if (s == "\n") {
                findViewById<EditText>(R.id.chat_edit_text1).setText("")
            }
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Clears the field when its whole text is exactly one line break, such as an Enter
            // pressed in an empty field.
            if(s.length == 1 && s.contains("\n"))findViewById<EditText>(R.id.chat_edit_text1).setText("")
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Expects a JSON extra holding "index" and "status". The index is the list position assigned
     * when the message was sent, so it must lie inside chatMessages or the lookup throws.
     */
    private val mMessageStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val o : JSONObject = JSONObject(intent.getStringExtra("messageStatus"))
            val messageIndex = o.getString("index")
            val status = o.getString("status")
            if(status == "RED")
            {
                chatMessages[messageIndex.toInt()].changeMessageStatus(Status.RED)
            }
            else if(status == "DELIVERED")
            {
                chatMessages[messageIndex.toInt()].changeMessageStatus(Status.DELIVERED)
            }
            // Only "RED" and "DELIVERED" change a message. Any other status leaves the list
            // unchanged but still refreshes it.
            listAdapter!!.notifyDataSetChanged()
        }
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Plays the incoming sound for the open partner and appends the text as a SELF message.
        override fun onReceive(context: Context, intent: Intent) {
            // Get extra data included in the Intent
            val message = intent.getStringExtra("messageContent")
            // When the extra has no arrival time, the current device time is used instead.
            val messageArrivalTime = intent.getLongExtra("messageArrivalTime",System.currentTimeMillis())   //miliseconds
            Public.IncomingMsgSound(Public.inChatNumber)
            printMessage(message, UserType.SELF, messageArrivalTime  )
        }
    }

    private val listScrollListner : AbsListView.OnScrollListener = object : AbsListView.OnScrollListener
    {
        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int)
        {
            // The floating day label is shown only while the list is moving.
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                findViewById<LinearLayout>(R.id.public_message_day_layout).visibility = View.GONE
            }
            else
            {
                findViewById<LinearLayout>(R.id.public_message_day_layout).visibility = View.VISIBLE
            }
        }

        // The scroll-down button appears when more than 2 * visible - 1 rows lie from the first
        // visible row to the end. For example, with 50 items, first visible at 20 and 10 visible,
        // 30 > 19 shows it. It hides again once the last row is visible, as when 10 + 40 = 50.
        override fun onScroll(view: AbsListView?, firstVisibleItem:Int, visibleItemCount:Int, totalItemCount:Int)
        {
            if(( totalItemCount - firstVisibleItem ) > ( 2 * visibleItemCount - 1))
            {
                if(findViewById<ImageButton>(R.id.scrollDownBtn).visibility == View.GONE)
                {
                    findViewById<ImageButton>(R.id.scrollDownBtn).visibility = View.VISIBLE
                }
            }
            if(visibleItemCount + firstVisibleItem == totalItemCount)
            {
                findViewById<ImageButton>(R.id.scrollDownBtn).visibility = View.GONE
            }
            // The floating label shows the day of the first visible message. The guards keep that
            // lookup inside the list.
            if(chatMessages.size != 0)
            {
                if( firstVisibleItem != chatMessages.size)
                {
                    findViewById<TextView>(R.id.public_message_day_text).text = Public.MsgDayString(chatMessages[firstVisibleItem].messageTime)
                }
            }

        }
    }

    /**
     * Adapter over the same list that the panel holds. getView picks a bubble layout by sender and
     * adds a day header wherever the day changes.
     */
    class ChatListAdapter(private val panel: ChatPanel,context: Context, messageList: java.util.ArrayList<Message>) : BaseAdapter()
    {
        private var context: Context? = null
        private var messageListAdapter: java.util.ArrayList<Message> = java.util.ArrayList<Message>()

        init
        {
            this.context = context
            messageListAdapter = messageList
        }

        override fun getCount(): Int
        {
            return messageListAdapter.size
        }

        override fun getItem(position: Int): Any
        {
            return messageListAdapter[position]
        }

        override fun getItemId(position: Int): Long
        {
            return position.toLong()
        }
        /**
         * A new row is inflated on every call, starting with the layout for incoming messages.
         * Outgoing messages replace it with their own layout.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup?) : View
        {
            var convertView : View = panel.layoutInflater.inflate(R.layout.person_message_design, null)
            val message : Message = messageListAdapter[position]
            val messageTxt : String = message.messageText.toString()

            // SELF rows fill the views whose ids end in 1, and OTHER rows fill those ending in 2.
            // Only OTHER rows show a status tick.
            if (message.userType == UserType.SELF)
            {
                var messageBreakLineTxt  = Public.ReplaceBreakWordByNewLines(messageTxt,convertView.findViewById<TextView>(R.id.textview_message1).paint)
                convertView.findViewById<TextView>(R.id.textview_message1).setText(messageBreakLineTxt)
                convertView.findViewById<TextView>(R.id.textview_time1).text = Public.SIMPLE_DATE_FORMAT.format(message.messageTime)

            }
            else if (message.userType == UserType.OTHER)
            {
                convertView = panel.layoutInflater.inflate(R.layout.my_message_design, null)
                var messageBreakLineTxt  = Public.ReplaceBreakWordByNewLines(messageTxt,convertView.findViewById<TextView>(R.id.textview_message2).paint)
                convertView.findViewById<TextView>(R.id.textview_message2).setText(messageBreakLineTxt)
                convertView.findViewById<TextView>(R.id.textview_time2).text = Public.SIMPLE_DATE_FORMAT.format(message.messageTime)
                // SENT, DELIVERED and RED each map to their own tick image. Any other status keeps
                // whatever image the layout has.
                if (message.messageStatus == Status.SENT) { convertView.findViewById<ImageView>(R.id.user_reply_status2).setImageResource(R.drawable.statustick) }
                else if (message.messageStatus == Status.DELIVERED) { convertView.findViewById<ImageView>(R.id.user_reply_status2).setImageResource(R.drawable.statustickvv) }
                else if (message.messageStatus == Status.RED) { convertView.findViewById<ImageView>(R.id.user_reply_status2).setImageResource(R.drawable.statustickvvred) }

            }
            // The day strings of this message and the previous one are compared. Position 0 has no
            // previous message, so it always gets a header. For example, messages on the 3rd, the
            // 3rd and the 4th show headers at positions 0 and 2.
            var thisDay = Public.MsgDayString(message.messageTime)
            var lastDay = ""
            if (position != 0)
            {
                lastDay = Public.MsgDayString(panel.chatMessages[position-1].messageTime)
            }

            // show the day header on the first message of each day
            if(lastDay != thisDay && position != 0 || position == 0)
            {
                panel.lastMessageDay = thisDay
                // The row's tag tells which layout was inflated, and so which header ids exist. A
                // tag other than "1" or "2" leaves the header untouched.
                val tag = convertView.tag
                if(tag == "1")
                {
                    convertView.findViewById<LinearLayout>(R.id.message_day_layout1).visibility = View.VISIBLE
                    convertView.findViewById<TextView>(R.id.message_day_text1).text = thisDay
                }
                else if(tag == "2")
                {
                    convertView.findViewById<LinearLayout>(R.id.message_day_layout2).visibility = View.VISIBLE
                    convertView.findViewById<TextView>(R.id.message_day_text2).text = thisDay
                }
            }
            return convertView
        }
    }


    /**
     * Appends one message and refreshes the list; the send button and mMessageReceiver both call
     * it. Each new message starts as SENT with the given time and keeps its untrimmed text.
     * Outgoing (OTHER) messages are also broadcast with their list index.
     */
    fun printMessage(MessageText: String,userType : UserType,messageArrivalTime : Long)
    {
        // trim whitespace from both ends to skip blank messages; any character at or below the
        // space character counts as blank
        val trimmedText = MessageText.trim { it <= ' ' }
        if(trimmedText.length==0)
        {
            //do nothing
        }
        else
        {
            // Here the list position doubles as the message's index, which matches the
            // messageIndex sent to Firebase.
            this.chatMessages.add(Message(chatMessages.size,MessageText, userType, Status.SENT,messageArrivalTime))
            lastAddedMsg = chatMessages.size - 1
            if (userType == UserType.OTHER)
            {
                val intent = Intent("MessageFromChatPanel")
                val o : JSONObject = JSONObject()
                o.put("messageContent" , MessageText)
                o.put("messageIndex" , lastAddedMsg)
                intent.putExtra("Content", o.toString())
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

                // only the last message of a run from the same sender keeps its arrow
                if(lastMessageUserType == "MyMsg")
                {
                    // Example: for two outgoing messages in a row, the first loses its arrow here
                    // and the second gets it below.
                    chatMessages[chatMessages.size-2].arrow = false
                }
                lastMessageUserType = "MyMsg"
            }

            if(userType == UserType.SELF)
            {
                if(lastMessageUserType == "hisMsg")
                {
                    chatMessages[chatMessages.size-2].arrow = false
                }
                lastMessageUserType = "hisMsg"
            }

            // The newest message always carries the arrow, because it ends the current run.
            chatMessages[chatMessages.size-1].arrow = true

            listAdapter!!.notifyDataSetChanged()


            // Scrolls to the message just added, whether it was sent or received.
            findViewById<ListView>(R.id.chat_list_view).smoothScrollToPosition(lastAddedMsg)
        }
    }

    /**
     * Reads every stored row of the partner's table into chatMessages in ID order, replacing any
     * earlier contents. The "ID like ?" clause with "%" matches every row.
     */
    private fun LoadQuery()
    {
        val db : DbManager   = DbManager.dbManager(this)
        val projection = arrayOf("ID","messageText","userType","messageStatus", "messageTime")
        val column_clause = "ID like ?"
        val value = "%"
        val condition_values = arrayOf(value)
        val order = "ID"
        var cursor: Cursor  = db.Querry("'"+ Public.inChatNumber + "'",projection,column_clause,condition_values,order)
        chatMessages.clear()
        if(cursor.moveToFirst())
        {
            do
            {
                var messageId = cursor.getInt(cursor.getColumnIndex("ID"))
                var messageText = cursor.getString(cursor.getColumnIndex("messageText"))
                var messageUserType = cursor.getString(cursor.getColumnIndex("userType"))
                var messageStatus = cursor.getString(cursor.getColumnIndex("messageStatus"))
                var messageTime = cursor.getLong(cursor.getColumnIndex("messageTime"))
                // valueOf throws on any stored name that is not a constant of the enum, so each
                // row must hold an exact name.
                val userType =UserType.valueOf(messageUserType)
                val stat = Status.valueOf(messageStatus)
                // Loaded messages take their database ID as their index, while printMessage uses
                // the list position.
                chatMessages.add(Message( messageId, messageText, userType, stat,messageTime))
                // when the sender changes, the previous message ends its run and gets the arrow
                if(messageUserType == UserType.OTHER.name)
                {
                    if(lastMessageUserType == "hisMsg")
                    {
                        chatMessages[chatMessages.size - 2].arrow = true
                    }
                    lastMessageUserType = "MyMsg"
                }

                if(messageUserType == UserType.SELF.name)
                {
                    if (lastMessageUserType == "MyMsg")
                    {
                        chatMessages[chatMessages.size - 2].arrow = true
                    }
                    lastMessageUserType = "hisMsg"
                }

            }
            while(cursor.moveToNext())
        }



        cursor.close()
        if(cursor.count != 0)
        {
            // The last loaded row ends the final run, so it gets the arrow. The count matches the
            // list size because every row was added.
            chatMessages[cursor.count-1].arrow = true
        }

        db.Close()
    }

    /**
     * Back closes the panel through finish, so the slide-out animation plays.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        if(timerListner != null)
        {
            // The path is built from Public.inChatNumber, so this removal must run before that
            // number is cleared below.
            myRef.child("Users").child(Public.inChatNumber).child("Timer").removeEventListener(timerListner!!)
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageStatus);
        // Clearing this marks that no chat is open anymore, unless a restarted panel holds it.
        if (!restarting) Public.inChatNumber = ""
        // Drops Glide's in-memory images, including the partner picture loaded in onCreate.
        Glide.get(this).clearMemory()
    }

    override fun finish()
    {
        // Every close path goes through here (back, both header taps and a restart), so the
        // slide-down exit transition follows each finish.
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    override fun onResume() {
        super.onResume()
        // Passes this screen's name to Public.activityResumed. onPause sets Public.activityVisible
        // to false.
        Public.activityResumed("ChatPanel")
    }

    override fun onPause() {
        super.onPause()
        Public.activityVisible = false
    }
}

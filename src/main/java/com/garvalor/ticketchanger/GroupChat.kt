package com.garvalor.ticketchanger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.garvalor.ticketchanger.classes.Public
import org.json.JSONObject
import java.util.Random

class GroupChat: AppCompatActivity() {
    /**
     * This class builds the group chat screen that shows all the messages sent in the group and
     * allows the user to send new messages. A long press on another user's message allows copying
     * it or asking to open a private chat with its sender.
     *
     * The group messages are saved in the firebase realtime database in "GroupChat/Msg" and the
     * users currently on this screen are listed in "GroupChat/Online".
     */

    private lateinit var viewManager: LinearLayoutManager
    private var groupChatListnervalue: ChildEventListener? = null
    val groupChatMessages:ArrayList<groupMessage> = ArrayList()
    private val database = FirebaseDatabase.getInstance()
    var myRef = database.reference
    val rnd = Random()
    var namesColorsMap = HashMap<String, Int>()
    var lastClickedTime: Long = 0
    var warrningShowed = false
    lateinit var viewAdapter: MyAdapter
    companion object {
        /**
         * check if the first character in the string is Arabic
         */
        @JvmStatic
        fun isProbablyArabic(s: String): Boolean {
            // Only the first code point is tested, against 1536..1760 (0x0600..0x06E0). Callers
            // must pass a non-empty string because codePointAt(0) throws on "". A message that
            // starts with a space, a digit or a Latin letter returns false even if the rest is
            // Arabic.
            val i: Int = s.codePointAt(0)
            return i in 1536..1760
        }
    }

    private val textChangedListener: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            if(charSequence == "\n") {
                findViewById<EditText>(R.id.chat_edit_text1).setText("")
            }
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // When the whole box holds a single newline, clear it. The setText("") call re-enters
            // this watcher with empty text, which fails this test, so it does not loop.
            if(charSequence.length == 1 && charSequence.contains("\n")) {
                findViewById<EditText>(R.id.chat_edit_text1).setText("")
            }
        }

        override fun afterTextChanged(editable: Editable) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView (R.layout.activity_group_chat)

        /**
         * Add banner in the top of the screen
         */
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.topBannerAds).loadAd(adRequest)

        /**
         * Build the Recyclerview that used to view all the messages in the group chat
         */
        viewManager = LinearLayoutManager(this)
        viewAdapter = MyAdapter()

        findViewById<RecyclerView>(R.id.chats_recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = viewAdapter

        }

        // Set up the 'send' button onClick listener
        findViewById<ImageButton>(R.id.enter_chat1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                /**
                 * Prevent the user from sending more that 1 message each 2 seconds
                 */
                val now = System.currentTimeMillis()
                // A lastClickedTime of 0 lets the first click through. With a send at t, a click
                // at t+500 is blocked and shows the toast, a click at t+1500 is blocked silently,
                // and a click at t+2100 sends.
                if (lastClickedTime != 0L && (now - lastClickedTime < 2000)) {
                    if(!warrningShowed) {
                        Toast.makeText(this@GroupChat, "يجب الأنتظار ثانيتين لترسل رساله اخري", Toast.LENGTH_SHORT).show()
                        warrningShowed = true
                    }
                    return
                }
                // The window restarts even when the box is empty, so pressing send on an empty box
                // also blocks the next two seconds.
                lastClickedTime = now
                warrningShowed = false
                val userMsg = findViewById<EditText>(R.id.chat_edit_text1).text
                if(userMsg != null && !userMsg.isEmpty()){
                    // The predicate strips every char up to and including ' ' at both ends, so
                    // whitespace-only input becomes "" and is never pushed.
                    val msg = findViewById<EditText>(R.id.chat_edit_text1).text.toString().trim{it <= ' '}
                    if (msg != ""){
                        val groupMsg =  JSONObject()
                        groupMsg.put("Number", Public.userSettings._number)
                        groupMsg.put("Name", Public.userSettings._name)
                        groupMsg.put("content", msg)
                        // The stored time is the device clock plus Public.timeStampOffset, not the
                        // raw local time.
                        groupMsg.put("sentTime", (System.currentTimeMillis() +
                                Public.timeStampOffset))
                        // push() gives each message a unique, time-ordered key. The value is
                        // stored as a JSON string rather than a child map, so onChildAdded parses
                        // snapshot.value.toString() back into a JSONObject.
                        myRef.child("GroupChat").child("Msg").push().setValue(groupMsg.toString())
                    }
                }


                // This is reached for empty or whitespace-only input too, so the box is always
                // cleared after a send that was not throttled.
                findViewById<EditText>(R.id.chat_edit_text1).text = Editable.Factory.getInstance().newEditable("")
            }
        })

        findViewById<EditText>(R.id.chat_edit_text1).addTextChangedListener(textChangedListener)
        /**
         * this block to close the keyboard if the user touch the messages list
         */
        findViewById<RecyclerView>(R.id.chats_recycler_view).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                //Find the currently focused view, so we can grab the correct window token from it.
                var view: View? = getCurrentFocus()
                // Returning the result consumes the touch only when the keyboard was actually
                // hidden; otherwise the list handles the touch as usual.
                return imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        })


        groupChatListnervalue = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                if (snapshot.value != null){
                    // Every message must carry Number, Name, content and sentTime. getString and
                    // getLong throw JSONException if a key is missing.
                    val msgData = JSONObject(snapshot.value.toString())
                    val sender = msgData.getString("Number")
                    val name = msgData.getString("Name")
                    val msg = msgData.getString("content")
                    val sentTime = msgData.getLong("sentTime")
                    if(msg.trim{it <= ' '}.isNotEmpty()) {
                        groupChatMessages.add(groupMessage(sender, name, msg, sentTime))

                        /**
                         * this block used to control sender name and sent time to not showed many times
                         */
                        val lastIndex: Int = groupChatMessages.size
                        // When a sender posts again, only the newest message of the run keeps its
                        // time. For A, A, B: message 1 shows the title but no time, message 2
                        // shows the time but no title, and message 3 shows both.
                        if (lastIndex >= 2){
                            if (lastMessageOwner == sender)
                                // This changes an item that may already be bound, which is why the
                                // full notifyDataSetChanged below is used instead of an insert
                                // notification.
                                groupChatMessages.get(lastIndex - 2).sentTimeStatus = false
                            groupChatMessages.get(lastIndex - 1).sentTimeStatus = true
                        }
                        else
                            groupChatMessages.get(lastIndex - 1).sentTimeStatus = true

                        // lastMessageOwner starts as "", so the first message keeps its title
                        // unless its sender number is "".
                        if (lastMessageOwner == sender)
                            groupChatMessages.get(groupChatMessages.size - 1).senderTitleStatus = false
                        lastMessageOwner = sender


                        viewAdapter.notifyDataSetChanged()
                        findViewById<RecyclerView>(R.id.chats_recycler_view).smoothScrollToPosition(groupChatMessages.size)
                    }
                    // onChildAdded also fires once for each existing message when the listener
                    // attaches, so this check runs for loaded history as well as for new messages.
                    if (sender != Public.userSettings._number) {
                        Public.groupMsgSound.start()
                    }

                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        val groupChatRef = myRef.child("GroupChat").child("Msg")
            .limitToLast(100)
        groupChatRef.addChildEventListener(groupChatListnervalue!!)

    }

    /**
     * this function called when the back button pressed to close the screen
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * this function overrides the activity onResume and called when the activity start running
     * I use it to mark the activity as resumed and to add the user to the online list
     */
    override fun onResume() {
        super.onResume()
        // Presence is marked by the key existing under Online; the value is just "". onPause must
        // remove the same key.
        Public.activityResumed("GroupChat")
        val online = myRef.child("GroupChat").child("Online")
        online.child(Public.userSettings._number).setValue("")
    }
    /**
     * this function is called when the activity onPause and I used it to hide the user from
     * the online list
     */
    override fun onPause() {
        super.onPause()
        Public.activityVisible = false
        val online = myRef.child("GroupChat").child("Online")
        online.child(Public.userSettings._number).removeValue()
    }

    var lastMessageOwner: String = ""
    var lastMessageDay: String = ""


    /**
     * this function overrides the finish function to play the closing animation
     */
    override fun finish(){
        super.finish()
        // The transition must be set right after finish() so the slide-down animation replaces the
        // default one.
        overridePendingTransition(R.anim.stay, R.anim.dlg_slide_down)
    }

    override fun onDestroy(){
        super.onDestroy()
        if (groupChatListnervalue != null)
            // Detaching here stops callbacks from touching the views and list of a destroyed
            // activity.
            myRef.child("GroupChat").child("Msg").removeEventListener(groupChatListnervalue!!)
    }


    // class build the adapter that view all the messages in the group chat in a recyclerview list
    inner class MyAdapter:  RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder)
            /**
             * fill each row in the list with its data
             */
            val msg = groupChatMessages.get(position)
            holder.myView.findViewById<TextView>(R.id.sender_name).text = msg.messageSenderName
            val sentTime = Public.SIMPLE_DATE_FORMAT.format(msg.sentTime)
            holder.myView.findViewById<TextView>(R.id.msg_time).text = sentTime
            val msgContent: String = msg.messageContent
            val content: String = Public.ReplaceBreakWordByNewLines(msgContent,
                holder.myView.findViewById<TextView>(
                    R.id.message_content
                ).paint,)


            holder.myView.findViewById<TextView>(R.id.message_content).text = content
            /**
             * I fill the row with sender messages in different color depends on if the message was
             * sent via the user or an other user
             */
            if (msg.messageSenderNumber.equals(Public.userSettings._number)){
                holder.myView.findViewById<LinearLayout>(R.id.msgFrame).gravity = Gravity.END
                holder.myView.findViewById<FrameLayout>(R.id.messageBackground).setBackgroundResource(R.drawable.message_green)
                holder.myView.findViewById<FrameLayout>(R.id.messageBackground)
                    .setPadding(2, 2, 2, 2)
                (holder.myView.findViewById<FrameLayout>(R.id.messageBackground)
                    .layoutParams as LinearLayout.LayoutParams).setMargins(50, 0, 0, 0)
                // Rows are recycled, so every property set in one branch is reset in the other.
                // Without this, a recycled row could keep another user's long-press menu.
                holder.myView.findViewById<FrameLayout>(R.id.messageBackground).setOnLongClickListener(null)
                holder.myView.findViewById<TextView>(R.id.sender_name).setTextColor(Color.BLACK)
            } else {
                holder.myView.findViewById<LinearLayout>(R.id.msgFrame).gravity = Gravity.START
                holder.myView.findViewById<FrameLayout>(R.id.messageBackground).setBackgroundResource(R.drawable.message_user)
                holder.myView.findViewById<FrameLayout>(R.id.messageBackground).setPadding(2, 2, 2, 2)
                (holder.myView.findViewById<FrameLayout>(R.id.messageBackground)
                    .layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 50, 0)
                holder.myView.findViewById<FrameLayout>(R.id.messageBackground).setOnLongClickListener(object : View.OnLongClickListener{
                    override fun onLongClick(v: View?): Boolean {
                        val popupMenu: PopupMenu = PopupMenu(this@GroupChat, holder.myView,
                            Gravity.CENTER)
                        popupMenu.menuInflater.inflate(R.menu.message_menu, popupMenu.menu)
                        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                                when (menuItem!!.itemId) {
                                    R.id.private_chat -> {
                                        // The action string and the Number and DisplayName extras
                                        // must match the keys read by the receiver registered for
                                        // "OpenChatRequest".
                                        val intentOR: Intent = Intent("OpenChatRequest")
                                        intentOR.putExtra("Number", msg.messageSenderNumber)
                                        intentOR.putExtra("DisplayName", msg.messageSenderName)
                                        LocalBroadcastManager.getInstance(this@GroupChat).sendBroadcast(intentOR)
                                    }

                                    R.id.copy_msg -> {
                                        val clipboard = this@GroupChat.getSystemService(
                                            CLIPBOARD_SERVICE
                                        ) as ClipboardManager
                                        val clip: ClipData =
                                            ClipData.newPlainText("Msg", msg.messageContent)
                                        clipboard.setPrimaryClip(clip)
                                    }
                                    else -> {
                                    }
                                }
                                // Returns true for every item, including ids that are not handled.
                                return true
                            }

                        })
                        popupMenu.show()
                        return true
                    }

                })
                var color:Int? = null
                // Each sender number keeps one random color for as long as this activity lives.
                // The map is not saved, so the colors change each time the screen opens.
                if(!namesColorsMap.containsKey(msg.messageSenderNumber)){
                    color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
                    namesColorsMap[msg.messageSenderNumber] = color
                }
                color = namesColorsMap[msg.messageSenderNumber]
                holder.myView.findViewById<TextView>(R.id.sender_name).setTextColor(color!!)

            }
            /**
             * this code added to fix right to left direction for Arabic users
             */

            if(isProbablyArabic(msg.messageContent)){
                holder.myView.findViewById<TextView>(R.id.message_content).textDirection =
                    View.TEXT_DIRECTION_RTL
            } else {
                holder.myView.findViewById<TextView>(R.id.message_content).textDirection =
                    View.TEXT_DIRECTION_LTR
            }
            /**
             * I control the sender name and sent time in the list to view it once in many sent messages
             * from one sender so if a sender send many continuous messages then only the first message
             * in the row will view it with its time and the others will not
             */
            if (msg.senderTitleStatus)
                holder.myView.findViewById<TextView>(R.id.sender_name).visibility = View.VISIBLE
            else
                holder.myView.findViewById<TextView>(R.id.sender_name).visibility = View.GONE

            if (msg.sentTimeStatus)
                holder.myView.findViewById<TextView>(R.id.msg_time).visibility = View.VISIBLE
            else
                holder.myView.findViewById<TextView>(R.id.msg_time).visibility = View.GONE

            val newMessageTime: String = Public.MsgDayString(msg.sentTime)

            var oldMessageTime: String = ""
            if (position != 0)
                // The day header is compared with the previous item in the list, not with
                // lastMessageDay, so the result does not depend on the order in which rows are
                // bound.
                oldMessageTime = Public.MsgDayString(groupChatMessages[position - 1].sentTime)

            // the day header is shown only on the first message of each day
            if (oldMessageTime == newMessageTime && position != 0){
                holder.myView.findViewById<LinearLayout>(R.id.group_message_day_layout).visibility = View.GONE
            } else {
                lastMessageDay = newMessageTime
                holder.myView.findViewById<LinearLayout>(R.id.group_message_day_layout).visibility = View.VISIBLE
                holder.myView.findViewById<TextView>(R.id.group_message_day_text).text = newMessageTime
            }

        }

        /**
         * build the view for each row in the list
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v:View = LayoutInflater.from(parent.context).inflate(R.layout.chat_msg_row, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return groupChatMessages.size
        }
        inner class ViewHolder(val myView: View): RecyclerView.ViewHolder(myView)
    }
}

/*
 * Shows the list of one-to-one chats and keeps it in step with the local Chats table and the
 * Firebase Realtime Database. Rows live in chatsLinkedList, keyed by contact number. Its insertion
 * order is the on-screen order, so SortChatList rebuilds the map newest-first whenever message
 * times change, and MyAdapter reads rows by position. ChildMessageListener and
 * ReceivedNotificationListener consume the Messages and MsgStatus children under
 * Public.userSettings._number: they update rows, per-contact message tables and the unread total,
 * push DELIVERED or RED receipts back, and delete each child they process. Local broadcasts link
 * the list to the chat panel, and row changes are written back through updateMessageChatsDB, while
 * contact pictures are read from ImgUrl and saved as <number>.png on worker threads.
 */
package com.garvalor.ticketchanger.Fragment

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garvalor.ticketchanger.ChatPanel
import com.garvalor.ticketchanger.DbManager
import com.garvalor.ticketchanger.GroupChat
import com.garvalor.ticketchanger.R
import com.garvalor.ticketchanger.classes.Public
import com.garvalor.ticketchanger.classes.Status
import com.garvalor.ticketchanger.classes.UserType
import com.garvalor.ticketchanger.classes.chatsRow
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ChatList : Fragment() {
     /**
      * Contact number to chat row. MyAdapter indexes values() by position, so the map's insertion
      * order is the display order. A later put for the same number replaces the row in place
      * without moving it.
      */
     var chatsLinkedList = LinkedHashMap<String, chatsRow>()
    /**
     * Total unread messages across all chats. LoadQuery adds the length of each stored index list,
     * each incoming message outside the open chat adds one, and openChatPanel subtracts the
     * indexes it marks read. unRedMsgCounterUpdate broadcasts the value after each change.
     */
    var unRedMsgCounter = 0

    /**
     * Set in onViewCreated. Most methods force-unwrap it, so they must not run before the view is
     * created.
     */
    var thiscontext: Context? = null
    private val database = FirebaseDatabase.getInstance()
    /**
     * Kept in fields so onDestroy can detach the same instances from the same paths.
     */
    private lateinit var messageListnervalue: ChildEventListener
    private lateinit var recivedNotificationListnervalue: ChildEventListener

    //RecyclerView Stuff
    private lateinit var viewAdapter: MyAdapter
    private lateinit var viewManager: LinearLayoutManager

    /**
     * Root of the database. All paths below start at Users/<number>.
     */
    val myRef = database.reference

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.chats_list_panel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity!! throws if the fragment is already detached. The application context is what
        // the DB helpers, broadcasts and Glide receive below.
        thiscontext = activity!!.applicationContext

        // Each receiver fires on a local broadcast whose action equals the filter string.
        LocalBroadcastManager.getInstance(thiscontext!!).registerReceiver(
            mMessageFromChatPanel,
            IntentFilter("MessageFromChatPanel")
        )
        LocalBroadcastManager.getInstance(thiscontext!!)
            .registerReceiver(openChatRequest, IntentFilter("OpenChatRequest"))
        LocalBroadcastManager.getInstance(thiscontext!!)
            .registerReceiver(groupChatCounter, IntentFilter("GroupChatCounter"))



        // The adapter must exist before LoadQuery, because SortChatList calls
        // viewAdapter.notifyDataSetChanged and an unset lateinit would throw there.
        viewManager = LinearLayoutManager(thiscontext)
        viewAdapter = MyAdapter()
        view.findViewById<RecyclerView>(R.id.chats_recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // Loading rows before the listeners attach matters: onChildAdded tests
        // chatsLinkedList.containsKey(sender), so a known contact whose message arrived while the
        // app was closed would otherwise be handled as an unknown sender and get a second row.
        LoadQuery()
        messageListnervalue = ChildMessageListener(this, thiscontext!!)
        // Firebase first replays every existing child through onChildAdded and then reports new
        // ones. The listener deletes each child after handling it, so the node works as an inbox
        // queue.
        myRef.child("Users").child(Public.userSettings._number)
            .child("Messages")
            .addChildEventListener(messageListnervalue)
        recivedNotificationListnervalue = ReceivedNotificationListener(this, thiscontext!!)
        myRef.child("Users").child(Public.userSettings._number)
            .child("MsgStatus")
            .addChildEventListener(recivedNotificationListnervalue)

        // Opens the group chat screen with the same slide animation used by openChatPanel.
        view.findViewById<LinearLayout>(R.id.group_chat_layout).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, GroupChat::class.java)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_right);
            }

        })
    }

    /**
     * Rebuilds chatsLinkedList from every Chats row, schedules any picture fetch each row needs,
     * sums the stored unread indexes, broadcasts the total and sorts the list.
     */
    private fun LoadQuery() {
        val dbManager = DbManager.dbManager(thiscontext!!)
        // LIKE with the single pattern "%" matches every non-null ID, so the query returns the
        // whole table ordered by ID.
        val selectionArgus = arrayOf("%")
        val cursor = dbManager.Querry(
            "Chats",
            arrayOf(
                "ID",
                "number",
                "name",
                "imageUrl",
                "lastMessageTime",
                "lastMessage",
                "messageStatus",
                "userType",
                "notReadMsgIndexs",
                "lastMessageCounter",
                "lastMsgIndx"
            ),
            "ID like ?",
            selectionArgus,
            "ID"
        )

        // Cleared so that rows deleted from the table do not survive a reload.
        chatsLinkedList.clear()

        if (cursor.moveToFirst()) {
            var index: Int
            var msgIndexsList: Int
            do {
                index = cursor.getInt(cursor.getColumnIndex("ID"))
                val number = cursor.getString(cursor.getColumnIndex("number"))
                val name = cursor.getString(cursor.getColumnIndex("name"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"))
                val lastMessageTime = cursor.getString(cursor.getColumnIndex("lastMessageTime"))
                val lastMessage = cursor.getString(cursor.getColumnIndex("lastMessage"))
                val lastMessageCounter = cursor.getInt(cursor.getColumnIndex("lastMessageCounter"))
                val msgStatus = cursor.getString(cursor.getColumnIndex("messageStatus"))
                val userType = cursor.getString(cursor.getColumnIndex("userType"))
                val notReadMsgIndexs = cursor.getString(cursor.getColumnIndex("notReadMsgIndexs"))
                val lastMsgIndx = cursor.getInt(cursor.getColumnIndex("lastMsgIndx"))

                // Three picture cases. An empty value asks Firebase for the URL. A value not
                // containing "<number>.png" is taken as a remote link and downloaded. For contact
                // 555, a stored ".../files/555.png" whose file exists needs nothing; if that file
                // is gone, the URL is asked for again.
                if (imageUrl != "") { //initial start or user didn't add pic to his profile yet
                    if (!imageUrl.contains("$number.png")) {//there is a new pic, need to be downloaded
                        // downloadProfileImage opens a URL connection, and Android throws
                        // NetworkOnMainThreadException for network access on the main thread.
                        val mythread = Thread(Runnable {
                            downloadProfileImage(
                                imageUrl,
                                number
                            )
                        })
                        mythread.start()
                    } else if (!File(imageUrl).exists()) {
                        add_getProfileImageUrl(number)
                    }
                } else {
                    add_getProfileImageUrl(number)
                }

                // The column holds JSON text such as {"notReadMsgIndexs":[3,7]}, which becomes the
                // list [3, 7] and adds 2 to unRedMsgCounter. An empty string means no unread
                // messages.
                val msgIndexsArrayList = ArrayList<Int>()
                if (notReadMsgIndexs != "") {
                    val json = JSONObject(notReadMsgIndexs)
                    val arr = json.optJSONArray("notReadMsgIndexs")
                    for (i in 0 until arr.length()) {
                        msgIndexsList = Integer.parseInt(arr.get(i).toString())
                        msgIndexsArrayList.add(msgIndexsList)
                    }
                    unRedMsgCounter += arr.length()
                }

                // valueOf throws IllegalArgumentException if the stored text is not a constant
                // name. lastMessageTime is stored as text and is read back with toLong.
                chatsLinkedList[number] = chatsRow(
                    index.toString(), number, name, imageUrl, UserType.valueOf(userType),
                    Status.valueOf(msgStatus), lastMessageTime.toLong(), msgIndexsArrayList,
                    lastMessage, lastMessageCounter, lastMsgIndx
                )
            } while (cursor.moveToNext())
        }
        unRedMsgCounterUpdate()
        cursor.close()
        // SortChatList also redraws the list, so no separate notify is needed here.
        SortChatList()
        dbManager.Close()
    }


    /**
     * Copies the entries to pairs, sorts them by _lastMessageTime descending and refills the map
     * in that order. For example, times 100, 300, 200 come back as 300, 200, 100. Rows with time
     * 0, such as new or cleared chats, end up last, and sortedByDescending is stable, so equal
     * times keep their previous relative order.
     */
    fun SortChatList() {
        val sortedChatList =
            chatsLinkedList.entries.map { entry -> entry.toPair() }.sortedByDescending { it.second._lastMessageTime }
        chatsLinkedList.clear()
        sortedChatList.forEach { pair ->
            chatsLinkedList[pair.first] = pair.second
        }
        viewAdapter.notifyDataSetChanged()
    }

    /**
     * One read of Users/<number>/ImgUrl. ProfileImageUrlListener starts the download when the
     * value is a non-empty URL.
     */
    fun add_getProfileImageUrl(number: String) {
        myRef.child("Users").child(number).child("ImgUrl")
            .addListenerForSingleValueEvent(ProfileImageUrlListener(this, number))
    }



    /**
     * Appends one message to the contact's own table. The table is named by the number in single
     * quotes with inner quotes doubled, exactly as createNewChat creates it, so both address the
     * same table. The table must already exist.
     */
    fun addMsgDatabase(
        friendName: String,
        messageText: String,
        userType: UserType,
        messageStatus: Status,
        time: Long
    ) {
        val dbManager = DbManager.dbManager(thiscontext!!)
        val values = ContentValues()
        values.put("messageText", messageText)
        values.put("userType", userType.name)
        values.put("messageStatus", messageStatus.name)
        values.put("messageTime", time)
        dbManager.Insert("'${friendName.replace("'", "''")}'", values)
        dbManager.Close()
    }

    /**
     * The chat panel sends this after the user sends a message in the open chat. UserType.OTHER
     * marks a row whose last message went out from this user, which is what makes MyAdapter show a
     * status tick. The status starts at SENT until receipts arrive.
     */
    private val mMessageFromChatPanel: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.getStringExtra("Content")
            val chatLine = JSONObject(data)
            val Msg = chatLine.getString("messageContent")
            val msgIndex = chatLine.getString("messageIndex")
            val inChatNumber = Public.inChatNumber

            var row: chatsRow?

            if (inChatNumber != "") {
                row = chatsLinkedList[inChatNumber]
                row?.run {
                    _lastMessage = Msg
                    _lastMessageTime = System.currentTimeMillis()
                    _status = Status.SENT
                    _userType = UserType.OTHER
                    // parseInt throws NumberFormatException if the panel sent a non-numeric index.
                    // The stored index is what ReceivedNotificationListener compares receipts
                    // against.
                    _lastMessageIndex = Integer.parseInt(msgIndex)
                    SortChatList()
                    viewAdapter.notifyDataSetChanged()
                }
                // updateMessageChatsDB does nothing when the number has no row in the map.
                updateMessageChatsDB(Public.inChatNumber)
            }
        }
    }

    /**
     * An existing row opens directly. Otherwise an empty chat is created with time 0, no message
     * and no unread index, and then opened. The finally block opens the chat even if createNewChat
     * throws after it has put the row into the map, which happens before the CREATE TABLE step.
     */
    private val openChatRequest: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val number = intent.getStringExtra("Number")
            val displayName = intent.getStringExtra("DisplayName")
            if (chatsLinkedList.containsKey(number)) {
                openChatPanel(chatsLinkedList[number]!!)
                return
            }
            try {
                createNewChat(number, displayName, "", 0, 0, "")
            } finally {
                openChatPanel(chatsLinkedList[number]!!)
            }
        }
    }

    /**
     * Shows the received online count on the group chat button. The extra defaults to 0, and view?
     * skips the update once the fragment's view is gone.
     */
    private val groupChatCounter: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            view?.findViewById<Button>(R.id.online_counter)?.apply {
                    val onlineCounter = intent.getLongExtra("Count", 0)
                    text = Public.convertToArabic(onlineCounter.toInt())
            }

        }
    }

    /**
     * Clears the row's badge, publishes the chat as open through Public, starts ChatPanel, and
     * then sends a RED receipt for each unread index. For example, unread [4, 5] with a total of 7
     * pushes two RED entries to the contact's MsgStatus and leaves a total of 5.
     */
    fun openChatPanel(chats_item: chatsRow) {
        chats_item._lastMessageCounter = 0
        viewAdapter.notifyDataSetChanged()

        val intent = Intent(context, ChatPanel::class.java)
        // Must be set before the receipt loop below, which uses it as the contact path.
        // mMessageFromChatPanel and ChildMessageListener also read it to find the open chat.
        Public.inChatNumber = chats_item._number
        Public.inChatName = chats_item._name
        startActivity(intent)
        activity!!.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_right);
        chats_item._notReadMsgIndexs.forEach {
            val statusJson = Public.msgStatusJson(Public.userSettings._number, it.toString(), "RED")
            myRef.child("Users").child(Public.inChatNumber).child("MsgStatus")
                .push().setValue(statusJson)
        }
        // This is the row's own list, so clearing it empties the row's unread state, and
        // updateMessageChatsDB then stores it as an empty string.
        val list = chats_item._notReadMsgIndexs
        unRedMsgCounter -= list.size
        unRedMsgCounterUpdate()
        list.clear()
        updateMessageChatsDB(Public.inChatNumber)
    }

    /**
     * Broadcasts the total under the action "lastMessageCounter" with the extra "Counter".
     */
    fun unRedMsgCounterUpdate() {
        val intent = Intent("lastMessageCounter")
        intent.putExtra("Counter", unRedMsgCounter)
        LocalBroadcastManager.getInstance(thiscontext!!).sendBroadcast(intent)
    }

    /**
     * Writes every field of the in-memory row over the Chats row with the same number. An empty
     * unread list is stored as "", which LoadQuery reads as no indexes. Does nothing when the map
     * has no row for the number.
     */
    fun updateMessageChatsDB(number: String) {
        val jsonObj = JSONObject()
        val row = chatsLinkedList[number]
        if (row != null) {
            val notReadMsgIndexsList = row._notReadMsgIndexs
            val name = row._name
            val lastMessage = row._lastMessage
            val lastMessageTime = row._lastMessageTime
            val lastMessageCounter = row._lastMessageCounter
            val messageStatus = row._status
            val userType = row._userType
            val lastMsgIndx = row._lastMessageIndex
            val imageUrl = row._imageUrl
            var notReadMsgIndexsString: String = ""
            // Skipping the JSON for an empty list keeps the stored value at "", so LoadQuery never
            // parses {"notReadMsgIndexs":[]}.
            if (notReadMsgIndexsList.size != 0) {
                // List<Integer> to json --> {"notReadMsgIndexs":[1,1]}
                jsonObj.put("notReadMsgIndexs", JSONArray(notReadMsgIndexsList))
                notReadMsgIndexsString = jsonObj.toString()
            }
            val dbManager = DbManager.dbManager(thiscontext!!)

            val mSelectionArgs = arrayOf(number)
            val values = ContentValues()
            values.put("notReadMsgIndexs", notReadMsgIndexsString)
            values.put("name", name)
            values.put("lastMessage", lastMessage)
            values.put("lastMessageTime", lastMessageTime)
            values.put("lastMessageCounter", lastMessageCounter)
            values.put("messageStatus", messageStatus.name)
            values.put("userType", userType.name)
            values.put("lastMsgIndx", lastMsgIndx)
            values.put("imageUrl", imageUrl)
            dbManager.Update("Chats", values, "number=?", mSelectionArgs)
            dbManager.Close()
        }
    }

    /**
     * Creates the Chats row, the map entry and the contact's message table, requests a picture
     * when no local file exists, and stores the first message if one is given. The map entry gets
     * ID "" because the ID generated by the insert is not read back.
     */
    private fun createNewChat(
        number: String,
        displayName: String,
        Msg: String,
        time: Long,
        messageCount: Int,
        msgIndex: String
    ) {
        // The sound plays only for a real incoming message while the app is visible, never for a
        // chat opened by request.
        if (Msg != "") {
            if (Public.activityVisible) {
                Public.IncomingMsgSound(number)
            }
        }

        var imgUrl = ""
        var notReadMsgIndexsString = ""
        val arr = ArrayList<Int>()

        //creates a new contact row in chats DB
        val dbManager = DbManager.dbManager(thiscontext!!)
        //add new message to user notReadIndexs
        val json = JSONObject()
        // msgIndex "12" becomes {"notReadMsgIndexs":[12]}. An empty index, as from
        // openChatRequest, leaves both the list and the stored text empty.
        if (msgIndex != "") {
            arr.add(Integer.parseInt(msgIndex))
            json.put("notReadMsgIndexs", JSONArray(arr))
            notReadMsgIndexsString = json.toString()
        }
        var values = ContentValues()
        values.put("number", number)
        values.put("name", displayName)
        values.put("imageUrl", "")
        values.put("lastMessageTime", time.toString())
        values.put("lastMessage", Msg)
        values.put("lastMessageCounter", messageCount)
        // New rows start as an incoming-style row: SELF shows no tick in MyAdapter, and
        // lastMsgIndx is 0.
        values.put("messageStatus", Status.SENT.name)
        values.put("userType", UserType.SELF.name)
        values.put("notReadMsgIndexs", notReadMsgIndexsString)
        values.put("lastMsgIndx", 0)
        dbManager.Insert("Chats", values)

        // Reuses a <number>.png already in app storage, for example one kept from a deleted chat,
        // from the same folder downloadProfileImage writes to.
        val file: File = thiscontext!!.getFileStreamPath(number + ".png")
        val path = file.path

        if (File(path).exists()) {
            imgUrl = path
        }

        // Put before the CREATE TABLE step, so openChatRequest can still find the row if that step
        // throws.
        chatsLinkedList[number] = chatsRow(
            "", number, displayName,
            imgUrl, UserType.SELF, Status.SENT, time, arr, Msg, messageCount, 0
        )

        if (imgUrl == "") {
            add_getProfileImageUrl(number)
        }

        //creates "Chat Panel" DB, with name of friends phone number
        val query =
            "CREATE TABLE IF NOT EXISTS '" + number.replace("'", "''") + "' " +
                    " (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "messageText TEXT," +
                    "userType INTEGER," +
                    "messageStatus TEXT," +
                    "messageTime TEXT" +
                    ");"
        dbManager.sqlDB!!.execSQL(query)

        // addMsgDatabase opens and closes its own DbManager. It runs only after the table above
        // exists.
        if (Msg != "")
            addMsgDatabase(number, Msg, UserType.SELF, Status.SENT, time)

        dbManager.Close()
    }

    /**
     * Detaches the chat-panel and open-request receivers and both Firebase listeners.
     */
    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(thiscontext!!).unregisterReceiver(mMessageFromChatPanel)
        LocalBroadcastManager.getInstance(thiscontext!!).unregisterReceiver(openChatRequest)
        // The guard covers a fragment destroyed before onViewCreated assigned the listener.
        if (::recivedNotificationListnervalue.isInitialized) {
            myRef.child("Users").child(Public.userSettings._number).child("MsgStatus")
                .removeEventListener(recivedNotificationListnervalue)
        }
        if (::messageListnervalue.isInitialized) {
            myRef.child("Users").child(Public.userSettings._number).child("Messages")
                .removeEventListener(messageListnervalue)
        }

    }

    /**
     * The pattern "D" is the day of the year, so the two numbers subtract into a day difference.
     * For example, day 120 minus day 118 is 2, which shows the weekday name.
     */
    private fun lastMessageTimeSetter(time: Long): String {
        val frmt = SimpleDateFormat("D", Locale.US)
        val curentDate = frmt.format(Calendar.getInstance().time)
        val oldDate = frmt.format(time)
        // A difference that crosses the new year is negative (for example, 2 - 364 = -362) and
        // falls to the full date.
        val day = Integer.parseInt(curentDate) - Integer.parseInt(oldDate)
        var lastCloseText: String

        // 0 gives the hour and minutes, 1 a fixed word, 2 to 6 the weekday, and anything else
        // M/d/yyyy. Every format uses Public.localeAarbic.
        when (day) {
            0 -> lastCloseText = SimpleDateFormat("h:mm", Public.localeAarbic).format(time)
            1 -> lastCloseText = "أمس"
            2, 3, 4, 5, 6 -> lastCloseText = SimpleDateFormat("EEEE", Public.localeAarbic).format(time)
            else -> lastCloseText = SimpleDateFormat("M/d/yyyy", Public.localeAarbic).format(time)
        }
        return lastCloseText
    }

    /**
     * Runs on a worker thread. Streams the link into <number>.png in app-private storage, then
     * records the local path, saves the row and redraws on the UI thread. Any Throwable, such as a
     * failed connection, is only printed.
     */
    private fun downloadProfileImage(link: String, number: String) {
        try {
            if (link == "") return
            val url = URL(link)
            val `in` = url.openConnection().getInputStream()
            val fileName = "$number.png"
            // MODE_PRIVATE replaces any earlier file of that name.
            val out = thiscontext!!.openFileOutput(fileName, Context.MODE_PRIVATE)
            try {
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                val buffer = ByteArray(4096)
                var bufferLength = `in`.read(buffer)
                while (bufferLength != -1) {
                    out.write(buffer, 0, bufferLength)
                    bufferLength = `in`.read(buffer)
                }
                out.flush()
            } finally {
                out.close()
                // The stored value becomes the local path, which contains "<number>.png", so the
                // next LoadQuery finds it and does not download again.
                chatsLinkedList[number]!!._imageUrl = thiscontext!!.getFileStreamPath(fileName).path
                updateMessageChatsDB(number)
                // notifyDataSetChanged has to run on the UI thread, so
                // DownloadProfileImageRunnable is posted rather than called here.
                activity!!.runOnUiThread(DownloadProfileImageRunnable(this))
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }

    /**
     * Builds one combined notification from state kept in Public. The sender list holds distinct
     * names, the counter counts all messages, and notOneFriendMsgList buffers messages while only
     * one sender is known. The fixed id means each call replaces the previous notification.
     */
    fun incomingNotificationManager(
        friendName: String,
        number: String,
        Msg: String,
        img: String
    ) {

        var msg = ""
        var title = ""
        // A name is added only once, so the list size counts distinct senders.
        if (!Public.notificationSendersList.contains(friendName))
            Public.notificationSendersList.add(friendName)

        Public.notificationCounter += 1
        title = Public.notificationCounter.toString() + " رساله جديدة من " + friendName
        val notifiactionIntent: Intent

        // With a second sender, the buffered lines are rebuilt under the first sender's name and
        // the buffer is emptied. For example, A sends m1 and m2, then B sends m3: the counter is
        // 3, there are 2 senders, and the lines read "A: m1", "A: m2", "B: m3".
        if (Public.notificationSendersList.size > 1) {
            title = Public.notificationCounter.toString() + " رساله من  " + Public.notificationSendersList.size + " اشخاص "
            msg = "بدل تذكرتك"
            if (Public.notOneFriendMsgList.size != 0) {
                Public.inboxStyle = NotificationCompat.InboxStyle()
                for (itemMSG in Public.notOneFriendMsgList) {
                    Public.inboxStyle.addLine(Public.notificationSendersList[0] + ": " + itemMSG)
                }
                Public.notOneFriendMsgList.clear()
            }
            // Lines after that are added only while the counter is at most 6.
            if (Public.notificationCounter <= 6) Public.inboxStyle.addLine("$friendName: $Msg")
        } else {
            // A single sender gets bare lines, and each message is kept in case a second sender
            // appears.
            Public.notOneFriendMsgList.add(Msg)
            Public.inboxStyle.addLine(Msg)
            msg = friendName
        }
        Public.inboxStyle.setBigContentTitle(msg)
        Public.inboxStyle.setSummaryText(title)

        // The content intent carries the sender's number and name to notificationReceiver.
        notifiactionIntent = Intent(thiscontext, notificationReceiver::class.java)
        notifiactionIntent.putExtra("Number", number)
        notifiactionIntent.putExtra("DisplayName", friendName)


        // The delete intent uses request code 1 and carries no extras, so it never clashes with
        // the content intent's code 0. FLAG_CANCEL_CURRENT on the content intent makes each new
        // message replace the extras.
        val deleteintent = Intent(thiscontext, notificationReceiver::class.java)

        val builder =
            NotificationCompat.Builder(thiscontext!!, R.string.CHANNEL_ID.toString()).setSmallIcon(R.drawable.tick)
                .setLights(Color.GREEN, 500, 500).setDefaults(NotificationCompat.DEFAULT_SOUND).setContentIntent(
                PendingIntent.getBroadcast(
                    thiscontext,
                    0,
                    notifiactionIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            )
                .setDeleteIntent(
                    PendingIntent.getBroadcast(
                        thiscontext,
                        1,
                        deleteintent,
                        0
                    )
                )

        builder.setStyle(Public.inboxStyle).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
        // Several senders share the msgs icon. A single sender gets the picture file when it
        // exists and the default person icon otherwise.
        if (Public.notificationSendersList.size > 1) {
            builder.setLargeIcon(
                BitmapFactory.decodeResource(
                    thiscontext!!.resources,
                    R.mipmap.msgs
                )
            )
        } else {

            // The content title is set only on the first message of a run.
            if (Public.notificationCounter == 1) builder.setContentTitle(" رساله جديدة من $friendName")
            if (File(img).exists()) {
                builder.setLargeIcon(Public.getImgFromFile(thiscontext!!, img) as Bitmap)
            } else builder.setLargeIcon(
                BitmapFactory.decodeResource(
                    thiscontext!!.resources,
                    R.drawable.ic_person_black_24dp
                )
            )
        }

        // Posting under the hash of a constant string always reuses the same id.
        Public.notificationManager!!.notify("TicketChanger".hashCode(), builder.build())
    }

    /**
     * Pushes a status entry for the given message index, built from this user's number, to the
     * contact's MsgStatus node. ReceivedNotificationListener consumes entries of that node for its
     * own account.
     */
    fun messageStatusSendNotification(
        number: String,
        msgIndex: String,
        status: String
    ) {
        val statusJson = Public.msgStatusJson(Public.userSettings._number, msgIndex, status)
        myRef.child("Users").child(number).child("MsgStatus").push().setValue(statusJson)
    }


    /**
     * Binds map values by position. Holders are recycled, so each bind first resets every view and
     * listener it touches.
     */
    inner class MyAdapter() : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        /**
         * Exposes the fragment to the nested listener classes, which take the adapter instead of
         * the fragment.
         */
        val chatList = this@ChatList

        inner class ViewHolder(val myView: View) : RecyclerView.ViewHolder(myView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAdapter.ViewHolder {
            val myView = LayoutInflater.from(parent.context)
                .inflate(R.layout.chats_item_panel, parent, false)
            return ViewHolder(myView)
        }

        override fun getItemCount(): Int {
            return chatsLinkedList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Copies the values to an array on each bind and picks the one at the position, in map
            // order.
            val currentItem: chatsRow = (chatsLinkedList.values.toTypedArray())[position]
            // These resets stop a recycled holder from showing the previous row's badge, tick,
            // picture or texts.
            holder.myView.findViewById<ImageView>(R.id.statusImg).visibility = View.GONE
            holder.myView.findViewById<TextView>(R.id.messageCounter_Txt).visibility = View.GONE
            holder.myView.findViewById<ImageView>(R.id.hisImage)
                .setImageResource(R.drawable.ic_person_black_24dp)
            holder.myView.findViewById<TextView>(R.id.lastMessage_Txt).text = ""
            holder.myView.findViewById<TextView>(R.id.lastMessageTime_Txt).text = ""
            holder.myView.findViewById<TextView>(R.id.messageCounter_Txt).text =
                ""
            holder.myView.findViewById<TextView>(R.id.lastMessage_Txt).text =
                currentItem._lastMessage
            val time = currentItem._lastMessageTime
            val displayName = "${currentItem._name}"
            holder.myView.findViewById<TextView>(R.id.hisName_Txt).text = displayName
            // A time of 0 marks a chat with no message, as in a new or cleared chat, and leaves
            // the time blank.
            if ((currentItem._lastMessageTime != null && currentItem._lastMessageTime != 0L) && time != null) {
                            holder.myView.findViewById<TextView>(R.id.lastMessageTime_Txt)
                                .text = lastMessageTimeSetter(time)
            }

            val lastMessageCount = currentItem._lastMessageCounter
            // A nonzero count shows the badge and colours the time green. Otherwise the badge is
            // hidden but keeps its space, and the time is grey.
            if (lastMessageCount != 0) {
                            holder.myView.findViewById<TextView>(R.id.messageCounter_Txt).visibility =
                                View.VISIBLE
                            holder.myView.findViewById<TextView>(R.id.messageCounter_Txt).text =
                                "$lastMessageCount"
                            holder.myView.findViewById<TextView>(R.id.lastMessageTime_Txt)
                                .setTextColor(Color.parseColor("#20c659"))
            } else {
                holder.myView.findViewById<TextView>(R.id.messageCounter_Txt).visibility =
                    View.INVISIBLE
                holder.myView.findViewById<TextView>(R.id.messageCounter_Txt).text =
                    "$lastMessageCount"
                holder.myView.findViewById<TextView>(R.id.lastMessageTime_Txt).setTextColor(Color.GRAY)
            }

            // Ticks appear only when the last message went out from this user (OTHER). Received
            // rows (SELF) show none.
            if (currentItem._userType == UserType.OTHER) {
                holder.myView.findViewById<ImageView>(R.id.statusImg).visibility =
                    View.VISIBLE
                if (currentItem._status == Status.SENT)
                    holder.myView.findViewById<ImageView>(R.id.statusImg)
                        .setImageResource(R.drawable.sent)
                else if (currentItem._status == Status.DELIVERED)
                    holder.myView.findViewById<ImageView>(R.id.statusImg)
                        .setImageResource(R.drawable.delivered)
                else if (currentItem._status == Status.RED)
                    holder.myView.findViewById<ImageView>(R.id.statusImg)
                        .setImageResource(R.drawable.seen)
            } else {
                holder.myView.findViewById<ImageView>(R.id.statusImg).visibility =
                    View.GONE
            }
            // The avatar is loaded only from an existing local file. Tapping it zooms the picture.
            if (File(currentItem._imageUrl).exists()) {
                Glide.with(thiscontext!!).load(currentItem._imageUrl)
                    .apply(
                        RequestOptions
                            .placeholderOf(R.drawable.ic_person_black_24dp).dontAnimate()
                    )
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.myView.findViewById<ImageView>(R.id.hisImage))
                // The zoom listener is set only when a local picture exists.
                holder.myView.findViewById<ImageView>(R.id.hisImage)
                    .setOnClickListener(ZoomThumbClickListener(this, holder, currentItem))
            }
            // Setting the listeners on every bind ties a recycled holder to its new row.
            holder.myView.findViewById<LinearLayout>(R.id.Chats_Item_Panel)
                .setOnClickListener(OpenChatClickListener(this, currentItem))
            // A long press copies the number to the clipboard, shows a toast and then opens the
            // row menu. The menu returns true, which consumes the press so no click follows.
            holder.myView.findViewById<LinearLayout>(R.id.Chats_Item_Panel)
                .setOnLongClickListener(object :
                    View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        val myClip = ClipData.newPlainText("number", currentItem._number)
                        val myClipboard = activity!!.getSystemService(AppCompatActivity.CLIPBOARD_SERVICE) as ClipboardManager
                        myClipboard.setPrimaryClip(myClip)
                        Toast.makeText(thiscontext,"تم نسخ" + " : "+ displayName + " رقم "  ,Toast.LENGTH_LONG).show()

                        // The clear and delete choices follow in the row's menu.
                        return MenuLongClickListener(this@MyAdapter, holder, currentItem).onLongClick(v)
                    }
                })


        }
    }

    /**
     * A message from a number with no chat row: the row is created under the sender's name from
     * Users/<number>/Name (the number when there is none), with the message stored and counted
     * unread, and the notification raised as for a known sender.
     */
    fun unKnownMessageSenderName(number: String, messageContent: String, messageTime: Long, messageIndex: String) {
        // A single read of the sender's Name. The row is created only inside the callback.
        myRef.child("Users").child(number).child("Name")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val name = dataSnapshot.value?.toString() ?: number
                    // A count of 1 and the index make the new row start with one unread message.
                    // createNewChat also plays the sound if the app is visible.
                    createNewChat(number, name, messageContent, messageTime, 1, messageIndex)
                    // The new row has the newest time, so sorting moves it to the top.
                    SortChatList()
                    // Notifies when the app is in the background or a screen other than
                    // MainActivity is in front.
                    if (!Public.activityVisible || Public.onlineActivity != "MainActivity") {
                        incomingNotificationManager(name, number, messageContent, chatsLinkedList[number]!!._imageUrl)
                    }
                }

                // If the read is cancelled, no row is created for this message, although it is
                // still counted and acknowledged by the caller.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }

    /**
     * Reads Users/<number>/ImgUrl once; a picture URL is downloaded off the main thread.
     */
    class ProfileImageUrlListener(private val chatList: ChatList, private val number: String) :
        ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A missing value leaves the row unchanged, so the next LoadQuery asks for the URL
            // again.
            val imageUrl = dataSnapshot.value?.toString() ?: ""
            if (imageUrl != "") {
                // A Kotlin nested class can call the outer class's private downloadProfileImage.
                // The download goes to a worker thread for the network call.
                Thread(Runnable { chatList.downloadProfileImage(imageUrl, number) }).start()
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * Posted to the UI thread once a contact picture is saved, so the list shows it.
     */
    class DownloadProfileImageRunnable(private val chatList: ChatList) : Runnable {
        /**
         * Runs on the UI thread, as posted by downloadProfileImage.
         */
        override fun run() {
            chatList.viewAdapter.notifyDataSetChanged()
        }
    }



    // Orders chat rows by the text form of their last message time, newest first
    class ChatRowComparator<T> : Comparator<T> {
        /**
         * o1 is read first and compared against o, which reverses the natural order. Equal strings
         * give 0.
         */
        override fun compare(o: T, o1: T): Int {
            val comparable = (o1 as Pair<String, chatsRow>).second._lastMessageTime.toString()
            val comparable1 = (o as Pair<String, chatsRow>).second._lastMessageTime.toString()
            return when {
                comparable == comparable1 -> 0
                comparable == null -> -1
                comparable1 == null -> 1
                else -> comparable.compareTo(comparable1)
            }
        }

    }

    /**
     * Handles each message child under this user's Messages node. It updates or creates the row,
     * stores the message, routes it to the open chat or counts it unread, sends a receipt and
     * deletes the child.
     */
    class ChildMessageListener(private val chatList: ChatList, private val context: Context) :
        ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.value != null) {
                // The child's value must be JSON text with senderNumber, content, messageIndex and
                // sentTime. getString and getLong throw JSONException when a key is missing.
                val messageDetail = JSONObject(dataSnapshot.value.toString())
                val messageSender = messageDetail.getString("senderNumber")
                val messageContent = messageDetail.getString("content")
                val messageIndex = messageDetail.getString("messageIndex")

                // Public.timeStampOffset is subtracted from the sender's time. For example, 1000
                // minus an offset of 200 stores 800.
                val messageTime =
                    (messageDetail.getLong("sentTime") - Public.timeStampOffset)

                if (chatList.chatsLinkedList.containsKey(messageSender)) {
                    val chatRowDetail = chatList.chatsLinkedList[messageSender]
                    if (chatRowDetail != null) {
                        chatRowDetail._lastMessage = messageContent
                        chatRowDetail._lastMessageTime = messageTime
                        // SELF marks a received message, so MyAdapter hides the tick for this row.
                        chatRowDetail._userType = UserType.SELF
                        // In the background a notification is always raised here. The visible
                        // cases are decided below.
                        if (!Public.activityVisible) {
                            chatList.incomingNotificationManager(
                                chatRowDetail._name, messageSender, messageContent,
                                chatRowDetail._imageUrl
                            )
                        }
                    }
                    chatList.addMsgDatabase(
                        messageSender,
                        messageContent,
                        UserType.SELF,
                        Status.SENT,
                        messageTime
                    )
                    // For the open chat, the panel gets the message by broadcast and the sender
                    // gets RED at once. The badge and the total do not change.
                    if (messageSender == Public.inChatNumber) {
                        val intent = Intent("MessageArrived")
                        intent.putExtra("messageContent", messageContent)
                        intent.putExtra("messageArrivalTime", messageTime)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        chatList.messageStatusSendNotification(
                            messageSender,
                            messageIndex,
                            "RED"
                        )

                    } else {
                        // Visible on another screen raises a notification. On MainActivity only
                        // the sound plays.
                        if (Public.activityVisible) {
                            if (Public.onlineActivity != "MainActivity") {
                                chatList.incomingNotificationManager(
                                    chatRowDetail!!._name,
                                    messageSender,
                                    messageContent,
                                    chatRowDetail._imageUrl
                                )
                            } else {
                                Public.IncomingMsgSound(messageSender)
                            }
                        }
                        // For a chat that is not open: a DELIVERED receipt, one more on the badge
                        // and the total, and the index is kept so openChatPanel can later send RED
                        // for it.
                        chatList.messageStatusSendNotification(
                            messageSender,
                            messageIndex,
                            "DELIVERED"
                        )
                        chatRowDetail!!._lastMessageCounter =
                            chatRowDetail._lastMessageCounter!!+1
                        chatList.unRedMsgCounter = chatList.unRedMsgCounter + 1
                        chatList.unRedMsgCounterUpdate()
                        chatRowDetail._notReadMsgIndexs.add(messageIndex.toInt())
                    }

                    chatList.updateMessageChatsDB(messageSender)
                } else {
                    // An unknown sender is counted as unread here; its row and notification follow
                    // once unKnownMessageSenderName has read its name.
                    chatList.unKnownMessageSenderName(messageSender, messageContent, messageTime, messageIndex)
                    // Counted now, while the row with its own badge of 1 is built later in the
                    // name callback.
                    chatList.unRedMsgCounter = chatList.unRedMsgCounter + 1
                    chatList.unRedMsgCounterUpdate()
                    chatList.messageStatusSendNotification(messageSender, messageIndex, "DELIVERED");
                }
                // Deleting the child stops it from being replayed the next time a listener
                // attaches.
                dataSnapshot.ref.removeValue()
            }
            // Sorts even for a null value, because the known-sender branch changes a row's time
            // without re-sorting.
            chatList.SortChatList()
            chatList.viewAdapter.notifyDataSetChanged()

        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {

        }
    }

    class OpenChatClickListener(private val adapter: MyAdapter, private val chatRowDetail: chatsRow) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            adapter.chatList.openChatPanel(chatRowDetail)
        }
    }

    /**
     * Offers two actions from the row's popup menu. Clear drops the message table and blanks the
     * row but keeps it. Delete drops the table, the Chats row and the map entry.
     */
    class MenuLongClickListener(
        private val adapter: MyAdapter,
        private val holder: MyAdapter.ViewHolder,
        private val chatRowDetail: chatsRow
    ) :
        View.OnLongClickListener {
        override fun onLongClick(v: View?): Boolean {
            val popup = PopupMenu(
                adapter.chatList.context, holder.myView
            )

            //inflating menu from xml resource
            popup.menuInflater.inflate(R.menu.popup_chatrow_menu, popup.menu)
            //adding click listener

            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    // The contact's number doubles as the message table name and the map key.
                    val number = chatRowDetail._number
                    when (item.getItemId()) {
                        // The row stays with time 0, so it shows no time and sorts last on the
                        // next SortChatList.
                        R.id.ClearFriendChat -> {
                            DbManager.dbManager(adapter.chatList.thiscontext!!)
                                .deleteTable(number)
                            DbManager.dbManager(adapter.chatList.thiscontext!!).Close()
                            val mChatRow = adapter.chatList.chatsLinkedList[number]
                            if (mChatRow != null) {
                                mChatRow._notReadMsgIndexs.clear()
                                mChatRow._lastMessage = ""
                                mChatRow._lastMessageTime = 0
                                mChatRow._userType = UserType.SELF
                                adapter.chatList.updateMessageChatsDB(number)
                                adapter.chatList.viewAdapter.notifyDataSetChanged()

                            }
                        }
                        // The picture file is left in storage, where createNewChat can reuse it if
                        // the contact returns.
                        R.id.DeleteFriendChat -> {
                            DbManager.dbManager(adapter.chatList.thiscontext!!)
                                .deleteTable(number)
                            DbManager.dbManager(adapter.chatList.thiscontext!!).Close()
                            val selection = "number=?"
                            val selectionArgs = arrayOf(number)
                            val sqlDB =
                                DbManager.dbManager(adapter.chatList.thiscontext!!).sqlDB!!
                            sqlDB.delete("Chats", selection, selectionArgs)
                            // Once removed from the map, a later message from this number goes
                            // through unKnownMessageSenderName and gets a new row.
                            adapter.chatList.chatsLinkedList.remove(number)
                            adapter.chatList.viewAdapter.notifyDataSetChanged()
                        }
                    }
                    // Returning true marks the menu item as handled.
                    return true
                }
            })
            popup.show() //showing popup menu
            return true
        }
    }

    class ZoomThumbClickListener(
        private val adapter: MyAdapter,
        private val holder: MyAdapter.ViewHolder,
        private val chatRowDetail: chatsRow
    ) : View.OnClickListener {
        /**
         * requireView throws IllegalStateException if the fragment's view no longer exists.
         */
        override fun onClick(v: View?) {
            Public.zoomImageFromThumb(
                adapter.chatList.thiscontext!!,
                adapter.chatList.requireView().findViewById<RelativeLayout>(R.id.chat_list_activity),
                adapter.chatList.requireView().findViewById<ImageView>(R.id.expanded_image),
                holder.myView.findViewById<ImageView>(R.id.hisImage),
                chatRowDetail._imageUrl
            )
        }
    }

    /**
     * Handles each receipt child under this user's MsgStatus node. The child holds JSON with
     * sender, index and status.
     */
    class ReceivedNotificationListener(
        private val chatList: ChatList, val context: Context
    ) : ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

        }

        /**
         * The open chat's panel gets the raw receipt by broadcast. The row tick, the stored
         * message status and the Chats row are updated only for a known sender.
         */
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.value != null) {
                val messageStatus = JSONObject(dataSnapshot.value.toString())
                val sender = messageStatus.getString("sender")
                val index = messageStatus.getString("index")
                val status = messageStatus.getString("status")
                val intent = Intent("MessageStatus")
                if (sender == Public.inChatNumber) {
                    intent.putExtra("messageStatus", dataSnapshot.value.toString())
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
                if (chatList.chatsLinkedList.containsKey(sender)) {
                    var chatRowDetail = chatList.chatsLinkedList[sender]
                    when (status) {
                        "DELIVERED" -> {
                            // Formatting the index with "%s" turns 7 into "7" for comparison with
                            // the string. Only a receipt for the row's last message changes its
                            // tick, so RED for index 5 while the last message is 7 leaves the tick
                            // as it is.
                            if (String.format(
                                    "%s",
                                    chatRowDetail!!._lastMessageIndex
                                ) == index
                            )
                                chatRowDetail._status = Status.DELIVERED

                        }
                        "RED" -> {
                            if (String.format(
                                    "%s",
                                    chatRowDetail!!._lastMessageIndex
                                ) == index
                            )
                                chatRowDetail._status = Status.RED
                        }
                    }
                    // The message stored at ID index + 1 is updated. For example, index 4 updates
                    // ID 5.
                    val whereArgs = arrayOf<String>(
                        (Integer.parseInt(index)+1).toString()
                    )
                    val dbManager = DbManager.dbManager(chatList.thiscontext!!)
                    val values = ContentValues()
                    values.put("messageStatus", status)
                    // The table name is quoted the same way as in createNewChat and
                    // addMsgDatabase.
                    dbManager.Update("'" + sender.replace("'", "''") + "'", values, "ID" + "=?", whereArgs)
                    dbManager.Close()
                    chatList.updateMessageChatsDB(sender)

                }
                // Deleted even for unknown senders, so the receipt is not replayed.
                dataSnapshot.ref.removeValue()
                chatList.viewAdapter.notifyDataSetChanged()

            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {

        }
    }
}

package com.garvalor.ticketchanger.Fragment

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.garvalor.ticketchanger.DbManager
import com.garvalor.ticketchanger.R
import com.garvalor.ticketchanger.classes.Public
import com.garvalor.ticketchanger.classes.Status
import com.garvalor.ticketchanger.classes.UserType
import com.garvalor.ticketchanger.classes.chatsRow

import org.json.JSONObject

class ChatList : Fragment() {
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var myRef: DatabaseReference
     /**
      * Keyed by the contact number; the same key is used as the per-contact message table name and
      * in the Chats table's number column.
      */
     var chatsLinkedList = LinkedHashMap<String, chatsRow>()
    var unRedMsgCounter = 0

    var thiscontext: Context? = null


    // Orders chat rows by the text form of their last message time, newest first
    class ChatRowComparator<T> : Comparator<T> {
        override fun compare(o: T, o1: T): Int {
            // o1 is read first so that a plain ascending compareTo gives the reversed,
            // newest-first order.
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
     * Handles each incoming message node: it updates the matching chat row, stores the message,
     * sends back a delivery or read status, and then deletes the node.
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
                // getString and getLong throw JSONException if a field is missing, so a node
                // lacking any of these keys stops processing before it is removed.
                val messageDetail = JSONObject(dataSnapshot.value.toString())
                val messageSender = messageDetail.getString("senderNumber")
                val messageContent = messageDetail.getString("content")
                val messageIndex = messageDetail.getString("messageIndex")

                // For example, a sentTime of 5000 with a timeStampOffset of 300 gives a stored
                // time of 4700.
                val messageTime =
                    (messageDetail.getLong("sentTime") - Public.timeStampOffset)

                if (chatList.chatsLinkedList.containsKey(messageSender)) {
                    val chatRowDetail = chatList.chatsLinkedList[messageSender]
                    if (chatRowDetail != null) {
                        chatRowDetail._lastMessage = messageContent
                        chatRowDetail._lastMessageTime = messageTime
                        chatRowDetail._userType = UserType.SELF
                        // While the app is in the background, every known sender triggers a
                        // notification, including the one whose chat is open.
                        if (!Public.activityVisible) {
                            chatList.incomingNotificationManager(
                                chatRowDetail._name!!, messageSender, messageContent,
                                chatRowDetail._imageUrl!!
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
                    // For the open chat, the message is handed to the chat screen and marked RED
                    // at once, so it does not touch any unread counters.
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
                        // In the foreground, a full notification is shown only outside
                        // MainActivity; on MainActivity only a sound plays.
                        if (Public.activityVisible) {
                            if (Public.onlineActivity != "MainActivity") {
                                chatList.incomingNotificationManager(
                                    chatRowDetail!!._name!!,
                                    messageSender,
                                    messageContent,
                                    chatRowDetail._imageUrl!!
                                )
                            } else {
                                Public.IncomingMsgSound(messageSender)
                            }
                        }
                        chatList.messageStatusSendNotification(
                            messageSender,
                            messageIndex,
                            "DELIVERED"
                        )
                        chatRowDetail!!._lastMessageCounter =
                            chatRowDetail._lastMessageCounter!!+1
                        chatList.unRedMsgCounter = chatList.unRedMsgCounter + 1
                        chatList.unRedMsgCounterUpdate()
                        // The index must be an integer string, or toInt throws
                        // NumberFormatException.
                        chatRowDetail._notReadMsgIndexs!!.add(messageIndex.toInt())
                    }

                    chatList.updateMessageChatsDB(messageSender)
                } else {
                    // An unknown sender gets no notification here and is only counted as unread.
                    chatList.unKnownMessageSenderName(messageSender, messageContent, messageTime, messageIndex)
                    chatList.unRedMsgCounter = chatList.unRedMsgCounter + 1
                    chatList.unRedMsgCounterUpdate()
                    chatList.messageStatusSendNotification(messageSender, messageIndex, "DELIVERED");
                }
                // Removing the node stops the same message from being delivered again when the
                // listener is attached next time.
                dataSnapshot.ref.removeValue()
            }
            // This also runs when the value was null, so the list is re-sorted and redrawn for
            // every event.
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
                    // The row number doubles as the message table name and the map key.
                    val index = chatRowDetail._number.toString()
                    when (item.getItemId()) {
                        // Clearing drops the message table but keeps the chat row, with its
                        // preview, time and unread indexes reset.
                        R.id.ClearFriendChat -> {
                            DbManager.dbManager(adapter.chatList.thiscontext!!)
                                .deleteTable(index)
                            DbManager.dbManager(adapter.chatList.thiscontext!!).Close()
                            val mChatRow = adapter.chatList.chatsLinkedList[index]
                            if (mChatRow != null) {
                                mChatRow._notReadMsgIndexs!!.clear()
                                mChatRow._lastMessage = ""
                                mChatRow._lastMessageTime = 0
                                mChatRow._userType = UserType.SELF
                                adapter.chatList.updateMessageChatsDB(index)
                                adapter.chatList.viewAdapter.notifyDataSetChanged()

                            }
                        }
                        // Deleting also removes the row from the Chats table and from the list.
                        R.id.DeleteFriendChat -> {
                            DbManager.dbManager(adapter.chatList.thiscontext!!)
                                .deleteTable(index)
                            DbManager.dbManager(adapter.chatList.thiscontext!!).Close()
                            val selection = "number=?"
                            val selectionArgs = arrayOf(index)
                            val sqlDB =
                                DbManager.dbManager(adapter.chatList.thiscontext!!).sqlDB!!
                            sqlDB.delete("Chats", selection, selectionArgs)
                            adapter.chatList.chatsLinkedList.remove(index)
                            adapter.chatList.viewAdapter.notifyDataSetChanged()
                        }
                    }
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
        override fun onClick(v: View?) {
            Public.zoomImageFromThumb(
                adapter.chatList.thiscontext!!,
                adapter.chatList.requireView().findViewById<RelativeLayout>(R.id.chat_list_activity),
                adapter.chatList.requireView().findViewById<ImageView>(R.id.expanded_image),
                holder.myView.findViewById<ImageView>(R.id.hisImage),
                chatRowDetail._imageUrl.toString()
            )
        }
    }

    /**
     * Handles status receipts for sent messages. It updates the row's tick only for the last
     * message, writes the status into the sender's message table, and then deletes the node.
     */
    class ReceivedNotificationListener(
        private val chatList: ChatList, val publiCcontext: Context
    ) : ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.value != null) {
                val messageStatus = JSONObject(dataSnapshot.value.toString())
                val sender = messageStatus.getString("sender")
                val index = messageStatus.getString("index")
                val status = messageStatus.getString("status")
                val intent = Intent("MessageStatus")
                // Only the chat screen of that sender receives the raw receipt JSON.
                if (sender == Public.inChatNumber) {
                    intent.putExtra("messageStatus", dataSnapshot.value.toString())
                    LocalBroadcastManager.getInstance(publiCcontext).sendBroadcast(intent)
                }
                if (chatList.chatsLinkedList.containsKey(sender)) {
                    var chatRowDetail = chatList.chatsLinkedList[sender]
                    when (status) {
                        "DELIVERED" -> {
                            // Only a receipt for the last message changes the row's status. A null
                            // _lastMessageIndex is formatted as "null" and never matches.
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
                    // Stored row IDs are the message index plus one; for example, index "4"
                    // updates row ID 5. parseInt throws on a non-numeric index.
                    val whereArgs = arrayOf<String>(
                        (Integer.parseInt(index)+1).toString()
                    )
                    val dbManager = DbManager.dbManager(chatList.thiscontext!!)
                    val values = ContentValues()
                    values.put("messageStatus", status)
                    // The sender becomes a quoted table name with single quotes doubled; for
                    // example, O'x becomes 'O''x'.
                    dbManager.Update("'" + sender.replace("'", "''") + "'", values, "ID" + "=?", whereArgs)
                    dbManager.Close()
                    chatList.updateMessageChatsDB(sender)

                }
                // The receipt node is removed even when the sender is not in the list.
                dataSnapshot.ref.removeValue()
                chatList.viewAdapter.notifyDataSetChanged()

            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {

        }
    }
}

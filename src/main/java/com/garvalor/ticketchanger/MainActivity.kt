/*
 * Hosts the three-tab main screen and keeps the user's presence current. On creation it loads a
 * banner ad and starts a handler loop. Every minute, that loop writes a timestamp under the user's
 * Firebase node and posts the same time to the server. It also wires a ViewPager of chat, ticket
 * price and search fragments to the tab bar. A listener on the GroupChat/Online node keeps a
 * running count, which is rebroadcast locally, and a local receiver retitles the chat tab with an
 * unread count. onDestroy undoes the handler loop, the Firebase listener and the receiver
 * registration made in onCreate.
 */
package com.garvalor.ticketchanger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdRequest
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.garvalor.ticketchanger.Fragment.ChatList
import com.garvalor.ticketchanger.Fragment.Search
import com.garvalor.ticketchanger.Fragment.TicketPrice
import com.garvalor.ticketchanger.classes.AppRater
import com.garvalor.ticketchanger.classes.Public
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private val database = FirebaseDatabase.getInstance()
    var myRef = database.getReference()
    private lateinit var groupChatOnlineListnerValue: ChildEventListener

    /**
     * Running number of children under GroupChat/Online. The listener raises and lowers it, and
     * every GroupChatCounter broadcast carries it.
     */
    var onlineCounter:Long = 0
    private val handler = Handler()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val adRequest = AdRequest.Builder().build()
        topBannerAds.loadAd(adRequest)

        // Refreshes the user's online time every minute
        object : Runnable{
            override fun run() {
                // Posting the next run first keeps the loop going every 60000 ms. The run() call
                // below does the first update immediately, and onDestroy's
                // removeCallbacksAndMessages ends the loop.
                handler.postDelayed(this,60000)
                val timerRef= myRef.child("Users").child(Public.userSettings._number).child("Timer")
                // The time is the device clock plus Public.timeStampOffset, the same value
                // updateOnlineTime sends.
                timerRef.setValue(System.currentTimeMillis()+Public.timeStampOffset)
                updateOnlineTime()
            }

        }.run()

        val adapter = PagerAdapter(supportFragmentManager)
        adapter.addFragment(ChatList(),"محادثة")
        adapter.addFragment(TicketPrice(),"سعر التذكرة")
        adapter.addFragment(Search(),"تبديل التذكرة")

        tabLayout.addTab(tabLayout.newTab().setText("محادثة"))
        tabLayout.addTab(tabLayout.newTab().setText("سعر تذكرة مترو"))
        tabLayout.addTab(tabLayout.newTab().setText("تبادل تذاكر متروا"))
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        viewPager.currentItem = 0
        // With three pages the limit is 2, so every fragment stays created while the user swipes
        // between tabs.
        viewPager.offscreenPageLimit = adapter.count-1

        LocalBroadcastManager.getInstance(this).registerReceiver(lastMessageCounter,
                IntentFilter("lastMessageCounter"))

        AppRater.app_launched(this)

        groupChatOnlineListnerValue = object : ChildEventListener{
            // Firebase calls this once for each child already present when the listener is
            // attached. The counter therefore first climbs to the current online count and then
            // follows later joins.
            override fun onChildAdded(snapshot: DataSnapshot?, previousChildName: String?) {
                if(snapshot != null) {
                    onlineCounter++
                    var intent = Intent("GroupChatCounter")
                    intent.putExtra("Count",onlineCounter)
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
                }

            }

            override fun onChildChanged(snapshot: DataSnapshot?, previousChildName: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot?) {
                if(snapshot != null) {
                    onlineCounter--
                    var intent = Intent("GroupChatCounter")
                    intent.putExtra("Count",onlineCounter)
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
                }
            }

            override fun onCancelled(error: DatabaseError?) {
            }

            override fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?) {
            }
        }
       myRef.child("GroupChat").child("Online").addChildEventListener(groupChatOnlineListnerValue)
    }

    override fun onBackPressed() 
    {
            // Moves the task to the background instead of finishing the activity, so the minute
            // loop and the Firebase listener keep running.
            moveTaskToBack(true)
    }

    private val lastMessageCounter: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing Counter extra reads as 0 and restores the plain title.
            val messageCounter = intent.getIntExtra("Counter",0)
            if(messageCounter == 0) {
                val tabLayoutChatList: TabLayout = findViewById(R.id.tabLayout)
                var chatTab = tabLayoutChatList.getTabAt(0)
                chatTab!!.setText("محادثة")
            }
            else {

                // For a count of 3, numberOfNewMessage is "(3)" and the title starts with it. idx
                // is 0 and the span covers positions 0 to 3, so only the count is colored.
                var numberOfNewMessage = "(" + messageCounter.toString() + ")"
                var tabTitle = numberOfNewMessage + " محادثة "
                val idx = tabTitle.indexOf(numberOfNewMessage)
                val spannedTabTitle = SpannableString(tabTitle)
                spannedTabTitle.setSpan(
                        ForegroundColorSpan(this@MainActivity.resources.getColor(R.color.online)),
                        idx,
                        idx +(numberOfNewMessage.length),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val tabLayoutChatList: TabLayout = findViewById(R.id.tabLayout)
                var chatTab = tabLayoutChatList.getTabAt(0)
                chatTab!!.setText(spannedTabTitle)
            }
        }
    }

    // Sends the user's last online time to the server
    private fun updateOnlineTime() {
        // A new queue is made per call. The finished listener stops its dispatcher threads once
        // this single request completes.
        val queue = Volley.newRequestQueue(this)
        val params = HashMap<String, String>()
        params.put("number", Public.userSettings._number)
        params.put("lastOnline", (System.currentTimeMillis() + Public.timeStampOffset).toString())
        val jsonObject = JSONObject(params)
        val onlineRequest = JsonObjectRequest(Public.update_online, jsonObject,
                Response.Listener<JSONObject> { },
                Response.ErrorListener { })
        // A negative retry count means a failed request is not retried. Both the success and error
        // responses are ignored.
        onlineRequest.retryPolicy = DefaultRetryPolicy(0, -1, 1f)
        queue.addRequestFinishedListener<JSONObject> { queue.stop() }
        queue.add(onlineRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each of these calls undoes a registration from onCreate. The handler call drops the
        // pending minute update.
        myRef.child("GroupChat").child("Online").removeEventListener(groupChatOnlineListnerValue)
        handler.removeCallbacksAndMessages(null)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lastMessageCounter)
    }

    override fun onResume() {
        super.onResume()
        // Tells Public this screen is in front; onPause clears Public.activityVisible.
        Public.activityResumed("MainActivity")
    }

    override fun onPause() {
        super.onPause()
        Public.activityVisible = false
    }

}

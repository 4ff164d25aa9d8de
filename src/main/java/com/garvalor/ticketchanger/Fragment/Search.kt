/*
 * Lets a user pick a start and an arrival station on one of three lines, a ticket type and an
 * optional departure time, then posts that trip to the server and shows matching people in a list.
 * addTicket counts the stations ridden, including changes between lines, and compares that count
 * with the ticket type. When the ticket falls short, the server's tickets fill the shared
 * foundTicketList and listenCompatibility follows messages arriving under the user's Compatibility
 * node in Firebase; otherwise an "add" message is pushed to each returned user. deleteTicket
 * withdraws the trip, sends "remove" messages to those users, detaches the listener and returns to
 * the search form. The openTicket preference, set for a trip with a chosen time and cleared by
 * deleteTicket, brings back the waiting screen when the view is created again.
 */
package com.garvalor.ticketchanger.Fragment

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.flags.impl.SharedPreferencesFactory
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvalor.ticketchanger.R
import com.garvalor.ticketchanger.classes.Public
import com.garvalor.ticketchanger.classes.Public.Companion.foundTicketList
import com.garvalor.ticketchanger.classes.ticketDetail

import java.lang.reflect.Type
import java.util.Calendar

import org.json.JSONObject

class Search : Fragment() {

    /**
     * Application context taken in onViewCreated and used for the ad, the spinner adapters, each
     * Volley queue, the preferences and the chat broadcast.
     */
    lateinit var thiscontext: Context
    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: LinearLayoutManager
    lateinit var viewAdapter: MyAdapter
    private val lines = arrayOf("حلوان - المرج", "المنيب - شبرا", "الأهرام - العتبة")
    private val firstLineArray = arrayOf(
        "حلوان",
        "عين حلوان",
        "جامعة حلوان",
        "وادي حوف",
        "حدائق حلوان",
        "المعصرة",
        "طره الأسمنت",
        "كوتسيكا",
        "طره البلد",
        "ثكنات المعادي",
        "المعادي",
        "حدائق المعادي",
        "دار السلام",
        "الزهراء",
        "ماري جرجس",
        "الملك الصالح",
        "السيدة زينب",
        "سعد زغلول",
        "السادات",
        "جمال عبدالناصر",
        "عرابي",
        "الشهداء",
        "غمرة",
        "الدمرداش",
        "منشية الصدر",
        "كوبري القبة",
        "حمامات القبة",
        "سراي القبة",
        "حدائق الزيتون",
        "حلمية الزيتون",
        "المطرية",
        "عين شمس",
        "عزبة النخل",
        "المرج",
        "المرج الجديدة"
    )
    private val secondLineArray = arrayOf(
        "المنيب",
        "ساقية مكي",
        "أم المصريين",
         "الجيزة",
         "فيصل",
        "جامعة القاهرة",
          "البحوث",
           "الدقي",
          "الأوبرا",
          "السادات",
          "محمد نجيب",
           "العتبة",
          "الشهداء",
           "مسرة",
         "روض الفرج",
          "سانت تريز",
        "الخلفاوي",
          "المظلات",
          "كلية الزراعة",
        "شبرا"
    )
    private val thirdLineArray = arrayOf(
        "الأهرام",
        "كلية البنات",
        "أستاد القاهرة",
        "أرض المعارض",
        "العباسية",
        "عبده باشا",
        "الجيش",
        "باب الشعرية",
        "العتبة"
    )
    val firstPartOneToTow = hashMapOf<Int, Int>(
        1 to 19,
        2 to 10
    )
    val secondPartOneToTow = hashMapOf<Int, Int>(
        1 to 22,
        2 to 13
    )
    val towToThree = hashMapOf<Int, Int>(
        2 to 12,
        3 to 9
    )
    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Root reference; every path used below is Users/<number>/Compatibility, a per-user mailbox of
     * JSON strings that users push to each other.
     */
    var myRef = database.reference
    /**
     * Listener attached by listenCompatibility and kept so deleteTicket and onDestroyView can
     * detach it; null until the first search that finds the ticket too short.
     */
    private var compatibilityListnervalue: ChildEventListener? = null
    /**
     * Created and loaded in onViewCreated, shown after a search is sent, and reloaded each time it
     * is closed so the next search has one ready.
     */
    lateinit var mInterstitialAd: InterstitialAd


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    /**
     * Wires the whole form: the ad, the line radio groups that swap station adapters, the time
     * radios, the search and cancel buttons, the result list, and the waiting screen restored from
     * the openTicket flag.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //initialize Context
        thiscontext = requireActivity().applicationContext

        //initialize the Interstitia
        mInterstitialAd = InterstitialAd(thiscontext)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        //action to take if publish closed
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                //load new ad
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        //this adapter for first line
        val firstLineAdapter = ArrayAdapter<String>(
            thiscontext,
            R.layout.spinner_text_layout, firstLineArray
        )
        //this adapter for second line
        val secondLineAdapter = ArrayAdapter<String>(
            thiscontext,
            R.layout.spinner_text_layout, secondLineArray
        )
        //this adapter for third line
        val thirdLineAdapter = ArrayAdapter<String>(
            thiscontext,
            R.layout.spinner_text_layout, thirdLineArray
        )


        val spinnerS = requireView().findViewById<Spinner>(R.id.start_station_spinner)
        spinnerS.adapter = firstLineAdapter
        //take action depending in the slected line
        requireView().findViewById<RadioGroup>(R.id.firstLineradioGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Each case records the line number for addTicket and swaps in that line's
                // adapter; the spinner position then indexes the new array, so the station number
                // sent stays tied to the chosen line.
                R.id.startFirstLineRadio -> {
                    startLineSelectedIndex = 1
                    spinnerS.adapter = firstLineAdapter
                }
                R.id.startSecondLineRadio -> {
                    startLineSelectedIndex = 2
                    spinnerS.adapter = secondLineAdapter

                }
                R.id.startThirdLineRadio -> {
                    startLineSelectedIndex = 3
                    spinnerS.adapter = thirdLineAdapter


                }
            }
            // checkedId is the RadioButton selected
        }


        // Mirror of the start side, feeding arriveLineSelectedIndex and the arrival station
        // number.
        val spinnerA = requireView().findViewById<Spinner>(R.id.arrive_station_spinner)
        spinnerA.adapter = firstLineAdapter
        //take action depending in the slected line
        requireView().findViewById<RadioGroup>(R.id.secondtLineradioGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.arriveFirstLineRadio -> {
                    arriveLineSelectedIndex = 1
                    spinnerA.adapter = firstLineAdapter
                }
                R.id.arriveSecondLineRadio -> {
                    arriveLineSelectedIndex = 2
                    spinnerA.adapter = secondLineAdapter

                }
                R.id.arriveThirdLineRadio -> {
                    arriveLineSelectedIndex = 3
                    spinnerA.adapter = thirdLineAdapter

                }
            }
        }


        // Choosing now stores 0:00, which addTicket sends as requestedTime 0 and which the result
        // rows and the openTicket check treat as no chosen time; the later radio's label goes back
        // to its default text.
        requireView().findViewById<RadioButton>(R.id.time_now_radio).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.time_latter_radio).text = "أختار وقت أخر"
            ticketRequestHour = 0
            ticketRequestMinute = 0
        }
        // Opens the picker on every click, so the stored time is replaced by the new choice or, on
        // cancel, reset to now.
        requireView().findViewById<RadioButton>(R.id.time_latter_radio).setOnClickListener {
            showTimePickerDialog()

        }


        // send the search request unless both stations are the same
        requireView().findViewById<Button>(R.id.add_search_Btn).setOnClickListener {
            // Stations are compared by their displayed names, so the same station picked on two
            // different lines is rejected as well.
            if (requireView().findViewById<Spinner>(R.id.start_station_spinner).selectedItem.toString() != requireView().findViewById<Spinner>(
                    R.id.arrive_station_spinner
                ).selectedItem.toString()
            ) {
                // addTicket only queues the request, so the ad is shown at once without waiting
                // for the reply.
                addTicket()
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                }
            } else {
                Toast.makeText(
                    thiscontext,
                    "لا يمكن اختيار نفس المحطه للتحرك والوصول",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // The local reset of the list, listener and layouts happens only in deleteTicket's
        // response callback, not here.
        requireView().findViewById<Button>(R.id.cancel_search_Btn).setOnClickListener {
            deleteTicket()

        }

        viewManager = LinearLayoutManager(requireActivity().applicationContext)
        // The adapter reads the shared foundTicketList on every bind and count, so when addTicket
        // assigns a new list to it, notifyDataSetChanged is enough for the rows to follow.
        viewAdapter = MyAdapter(foundTicketList)

        recyclerView = requireView().findViewById<RecyclerView>(R.id.result_recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        //this method for cheack if the user has request before and was not finished yet and open the result screen without the need to new search
        val sharedPref =
            SharedPreferencesFactory.getSharedPreferences(thiscontext)
        // When true, the form is hidden and the waiting screen shown without a new search.
        val openTicket = sharedPref.getBoolean("openTicket", false)
        if (openTicket) {
            requireView().findViewById<LinearLayout>(R.id.result_layout).visibility =
                android.view.View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.search_layout).visibility =
                android.view.View.GONE
            requireView().findViewById<TextView>(R.id.progress_text).text =
                " يرجي الإنتظار\nسيتم التواصل معك من خلال اي شخص يحتاج تذكرتك "
            requireView().findViewById<RelativeLayout>(R.id.loading_layout).visibility =
                android.view.View.VISIBLE
        }

    }

    //create ticketRequestHour variable to hold the request time and set it to zero means that the request is the current time
    var ticketRequestHour = 0
    /**
     * Together with the hour, turned into minutes after midnight in addTicket, e.g. 14:30 becomes
     * 14 * 60 + 30 = 870.
     */
    var ticketRequestMinute = 0

    //this method to show the TimePicker
    private fun showTimePickerDialog() {
        // Runs on confirm: stores the picked hour and minute and writes them, with digits from
        // Public.convertToArabic, into the later radio's label.
        val onTimeSetListener =
            TimePickerDialog.OnTimeSetListener { view, hour, min ->
                val stringBuffer = StringBuffer()
                stringBuffer.append("وقت التحرك (")
                    .append(Public.convertToArabic(hour)).append(":").append(
                        Public.convertToArabic(min)
                    )
                    .append(")")
                ticketRequestHour = hour
                ticketRequestMinute = min
                requireView().findViewById<RadioButton>(R.id.time_latter_radio).text =
                    stringBuffer
            }
        // With no time chosen yet, the dialog opens on the current clock time; these values are
        // stored at once, before the user confirms.
        if (ticketRequestHour == 0 && ticketRequestMinute == 0) {
            val cal = Calendar.getInstance()
            ticketRequestHour = cal.get(Calendar.HOUR_OF_DAY)
            ticketRequestMinute = cal.get(Calendar.MINUTE)
        }
        // The last argument false gives a 12-hour display, but the listener still receives the
        // hour as 0 to 23.
        val tpd = TimePickerDialog(
            requireActivity(), android.R.style.Theme_Holo_Dialog,
            onTimeSetListener, ticketRequestHour, ticketRequestMinute, false
        )
        // Cancel falls back to now: the now radio is checked and the time zeroed, so an earlier
        // pick is dropped as well.
        tpd.setOnCancelListener {
            //go back to the current time
            requireView().findViewById<RadioButton>(R.id.time_now_radio).isChecked = true
            ticketRequestHour = 0
            ticketRequestMinute = 0
        }
        //show the dialog
        tpd.setTitle("من فضلك اختار التوقيت")
        tpd.show()
    }

    //this method to send the ticket to server
    private fun addTicket() {
        // Instantiate the RequestQueue.
        val queue = Volley.newRequestQueue(thiscontext)
        // Builds the trip from the form, counts the stations it rides, and posts it; the count
        // against the ticket type decides whether the reply is treated as tickets found for this
        // user or as users this ticket can serve.
        val url = Public.add_ticket

        // Paired with Public.hidePd in both the response and the error callback.
        Public.showPd(requireActivity(), "جاري أضافة الرحلة")
        val params: MutableMap<String, String?> = HashMap()
        params["number"] = Public.userSettings._number
        params["name"] = Public.userSettings._name
        // Lines are 1 to 3 from the radio groups; stations are 1-based because ArrayAdapter item
        // ids equal positions, e.g. the third item is sent as 3.
        params["start_line"] = startLineSelectedIndex.toString()
        params["start_station"] =
            (requireView().findViewById<Spinner>(R.id.start_station_spinner).selectedItemId + 1).toString()

        params["arrive_line"] = arriveLineSelectedIndex.toString()
        params["arrive_station"] =
            (requireView().findViewById<Spinner>(R.id.arrive_station_spinner).selectedItemId + 1).toString()

        // ticket_type is set only when one of G3, G5 or G7 is checked, and the !! read after the
        // station count needs it present; its number is subtracted from that count.
        if (requireView().findViewById<RadioButton>(R.id.G3).isChecked) {
            params["ticket_type"] = "9"
        } else if (requireView().findViewById<RadioButton>(R.id.G5).isChecked) {
            params["ticket_type"] = "16"
        } else if (requireView().findViewById<RadioButton>(R.id.G7).isChecked) {
            params["ticket_type"] = "200"
        }
        // Minutes after midnight, 0 meaning now.
        val requestTime = ticketRequestHour * 60 + ticketRequestMinute
        params["requestedTime"] = requestTime.toString()
        //change type to interger
        val line = params["start_line"]!!.toInt()
        val endLine = params["arrive_line"]!!.toInt()
        val startStation = params["start_station"]!!.toInt()
        val endStation = params["arrive_station"]!!.toInt()
        //put line and station in array
        val first = arrayOf(line, startStation)
        val end = arrayOf(endLine, endStation)
        //calculate the number of stations
        var numberOfStations = if (first[0] == end[0]) { //no need to switch
            jumbStationString = ""
            Math.abs(first[1] - end[1]) + 1
        } else {
            //define some variables
            /*
            * startJumb is the ajusted value for number of -stations if they switched betwen lines
            * the way here to cheack if they jumped and adjast the number
            * so if jump has effect in first part after or before jump point they using the ajusted arrays
            * similar for third part
            * and finally if they need to jump from isonde of switch point so we have another jump between the first and second part
            * */
            var startJumb = 0
            var endJumb = 0
            var innerSwitch = 0
            var switchOnStation = 0

            if (
                (line == 1 && endLine == 2 && startStation <= 20 && endStation <= 10)
                || (line == 2 && endLine == 1 && startStation <= 10 && endStation <= 20)
            ) {
                startJumb = firstPartOneToTow[line]!!
                endJumb = firstPartOneToTow[endLine]!!
                jumbStationString = "السادات"
            } else if (
                (line == 1 && endLine == 2 && startStation >= 20 && endStation >= 11)
                || (line == 2 && endLine == 1 && startStation >= 11 && endStation >= 20)
            ) {
                startJumb = secondPartOneToTow[line]!!
                endJumb = secondPartOneToTow[endLine]!!
                jumbStationString = "الشهداء"
            } else if (
                (line == 1 && endLine == 2 && startStation <= 20 && endStation >= 11)
                || (line == 2 && endLine == 1 && startStation >= 11 && endStation <= 20)
                || (line == 1 && endLine == 2 && startStation >= 20 && endStation <= 11)
                || (line == 2 && endLine == 1 && startStation <= 11 && endStation >= 20)
            ) {
                startJumb = firstPartOneToTow[line]!!
                endJumb = firstPartOneToTow[endLine]!!
                jumbStationString = "السادات"
            }
            if (
                (line == 2 && endLine == 3 && startStation <= 12 && endStation <= 9)
                || (line == 3 && endLine == 2 && startStation <= 9 && endStation <= 12)
            ) {
                startJumb = towToThree[line]!!
                endJumb = towToThree[endLine]!!
                jumbStationString = "العتبة"
            }
            if (
                (line == 2 && endLine == 3 && startStation >= 12 && endStation <= 9)
                || (line == 3 && endLine == 2 && startStation <= 9 && endStation >= 12)
            ) {
                startJumb = towToThree[line]!!
                endJumb = towToThree[endLine]!!
                jumbStationString = "العتبة"
            }
            if (
                (line == 1 && endLine == 3 && startStation <= 19 && endStation <= 9)
            ) {
                switchOnStation = firstPartOneToTow[line]!!
                innerSwitch = Math.abs(first[1] - switchOnStation)
                startJumb = towToThree[2]!!
                endJumb = towToThree[endLine]!!
                jumbStationString = "السادات - العتبة"
                switchOnStation = 10
            }
            if (
                (line == 3 && endLine == 1 && startStation <= 9 && endStation <= 19)
            ) {
                switchOnStation = towToThree[line]!!
                innerSwitch = Math.abs(first[1] - switchOnStation)
                startJumb = firstPartOneToTow[2]!!
                endJumb = firstPartOneToTow[endLine]!!
                jumbStationString = "العتبة - السادات"
                switchOnStation = 12
            }
            if (
                (line == 1 && endLine == 3 && startStation >= 20 && endStation <= 9)
            ) {
                switchOnStation = secondPartOneToTow[line]!!
                innerSwitch = Math.abs(first[1] - switchOnStation)
                startJumb = towToThree[2]!!
                endJumb = towToThree[endLine]!!
                jumbStationString = "الشهداء - العتبة"
                switchOnStation = 13
            }
            if (
                (line == 3 && endLine == 1 && startStation <= 9 && endStation >= 20)
            ) {
                switchOnStation = towToThree[line]!!
                innerSwitch = Math.abs(first[1] - switchOnStation)
                startJumb = secondPartOneToTow[2]!!
                endJumb = secondPartOneToTow[endLine]!!
                jumbStationString = "العتبة - الشهداء"
                switchOnStation = 12
            }
            // On a two-change trip the middle line's ride is measured from where it was entered;
            // otherwise the first line's ride is measured from the start station. The + 1 counts
            // the starting station once.
            if (switchOnStation != 0) {
                (Math.abs(switchOnStation - startJumb) + 1
                        + Math.abs(end[1] - endJumb) + innerSwitch)
            } else
                (Math.abs(first[1] - startJumb) + 1
                        + Math.abs(end[1] - endJumb))
        }
        //Calculate number of wanted tickets
        //if more than 0 this mean he need help
        val numberOfWantedTickets = numberOfStations - params["ticket_type"]!!.toInt()
        // Set by the branch chosen above, or emptied for a same-line trip.
        params["switch_stations"] = jumbStationString
        // Request a JSONObject response from the provided URL.
        val jsonObjectRequest = JsonObjectRequest(
            url,
            JSONObject(params as Map<*, *>),
            { response ->
                if (response.getInt(Public.TAG_SUCCESS) == 1) {
                    // A successful reply without a tickets array is shown as the server's message;
                    // the screen still switches to the result area below.
                    if (response.toString().contains("tickets")) {
                        val arr = response.getJSONArray("tickets")
                        // Old messages in this user's mailbox are deleted before a new search
                        // starts reading it.
                        myRef
                            .child("Users")
                            .child(Public.userSettings._number)
                            .child("Compatibility")
                            .removeValue()

                        if (numberOfWantedTickets > 0) {
                            // Replaces the shared list with the server's matches.
                            foundTicketList = JsonToArray(arr.toString())
                            viewAdapter.notifyDataSetChanged()
                            // Later offers and withdrawals from other users arrive through
                            // Firebase and are merged into the same list.
                            listenCompatibility()
                            // No match yet: the waiting message stays until an add message fills
                            // the list.
                            if (foundTicketList.size == 0) {
                                requireView().findViewById<RelativeLayout>(R.id.loading_layout).visibility =
                                    android.view.View.VISIBLE
                                requireView().findViewById<TextView>(R.id.progress_text).text =
                                    "يرجي الأنتظار\nجاري البحث عن تذكره تناسبك"

                            }
                        } else {
                            //send request to every one fit the criteria
                            var requestJson = JSONObject()
                            // The trip's fields are pushed as an add message into each returned
                            // user's mailbox; their numbers are kept so deleteTicket can send
                            // remove messages to the same users.
                            requestJson.put("notificationType", "add")
                            requestJson.put("number", Public.userSettings._number)
                            requestJson.put("name", Public.userSettings._name)
                            requestJson.put("start_line", params["start_line"])
                            requestJson.put("start_station", params["start_station"])
                            requestJson.put("arrive_line", params["arrive_line"])
                            requestJson.put("arrive_station", params["arrive_station"])
                            requestJson.put("ticket_type", params["ticket_type"])
                            requestJson.put("switch_stations", params["switch_stations"])
                            requestJson.put("requestedTime", params["requestedTime"])
                            for (ticket in JsonToArray(arr.toString())) {
                                iCanHelpNumbersArray.add(ticket._number)
                                myRef.child("Users").child(ticket._number)
                                    .child("Compatibility").push()
                                    .setValue(requestJson.toString())
                            }
                            requireView().findViewById<RelativeLayout>(R.id.loading_layout).visibility =
                                android.view.View.VISIBLE
                            requireView().findViewById<TextView>(R.id.progress_text).text =
                                " يرجي الإنتظار\nسيتم التواصل معك من خلال اي شخص يحتاج تذكرتك "
                            Snackbar.make(
                                requireView().findViewById<RelativeLayout>(R.id.search_fragment),
                                "سيتم التواصل مع في حالة وجود شخص يحتاج تذكرتك",
                                Snackbar.LENGTH_SHORT
                            ).show()

                            // Only a trip with a chosen time is remembered across restarts through
                            // openTicket.
                            if (params["requestedTime"] != "0") {
                                val sharedPref = SharedPreferencesFactory
                                    .getSharedPreferences(thiscontext)
                                sharedPref.edit().putBoolean(
                                    "openTicket",
                                    true
                                ).apply()
                            }
                        }

                    } else {
                        val message = response.getString("message")

                        Snackbar.make(
                            requireView().findViewById<RelativeLayout>(R.id.search_fragment),
                            message,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    // Any successful reply hides the form and shows the result area.
                    requireView().findViewById<LinearLayout>(R.id.result_layout).visibility =
                        android.view.View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.search_layout).visibility =
                        android.view.View.GONE

                } else {
                    // A failed reply leaves the form in place and shows only the server's message.
                    val message = response.getString("message")
                    Snackbar.make(
                        requireView().findViewById<RelativeLayout>(R.id.search_fragment),
                        message,
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                Public.hidePd()

            },
            { error ->
                Snackbar.make(
                    requireView().findViewById<RelativeLayout>(R.id.search_fragment),
                    error.toString(),
                    Snackbar.LENGTH_SHORT
                ).show()
                Public.hidePd()
            })
        // to avoid resending the old request
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0, -1, 1f)
        // Each call builds its own queue; stopping it once its single request finishes ends that
        // queue's dispatcher threads instead of leaving one running queue per click.
        queue.addRequestFinishedListener<JSONObject> { queue.stop() }
        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest)
    }

    //this method to delete ticket from the server


    private fun deleteTicket(

    ) {
        // Instantiate the RequestQueue.
        val queue = Volley.newRequestQueue(thiscontext)
        // Withdraws the trip, identified only by the user's number; the response callback resets
        // local state whatever the server answers.
        val url = Public.delete_ticket

        Public.showPd(requireActivity(), "جاري حذف الرحلة")
        val params: MutableMap<String, String?> = HashMap()
        params["number"] = Public.userSettings._number

        // Request a JSONObject response from the provided URL.
        val jsonObjectRequest = JsonObjectRequest(
            url,
            JSONObject(params as Map<*, *>),
            { response ->
                val message =
                    response.getString("message")
                // A failure still goes on to the reset below; its message is shown as well.
                if (response.getInt(Public.TAG_SUCCESS) == 1) {
                } else {
                    Snackbar.make(
                        requireView().findViewById<RelativeLayout>(R.id.search_fragment),
                        message,
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                //remove the listener and tell other's the request finshed
                compatibilityListnervalue?.let {
                    myRef
                        .child("Users")
                        .child(Public.userSettings._number)
                        .child("Compatibility").removeEventListener(it)
                }
                // Each user that received an add message gets a remove message, which their
                // listener uses to drop this user from their list; the list is then emptied so a
                // second cancel sends nothing.
                if (iCanHelpNumbersArray.size != 0) {
                    var removeJson = JSONObject()
                    removeJson.put("notificationType", "remove")
                    removeJson.put("number", Public.userSettings._number)
                    for (number in iCanHelpNumbersArray) {
                        myRef.child("Users").child(number)
                            .child("Compatibility").push().setValue(removeJson.toString())
                    }
                    iCanHelpNumbersArray.clear()
                }
                // Cleared in place, so the adapter reads an empty list.
                foundTicketList.clear()
                viewAdapter.notifyDataSetChanged()
                requireView().findViewById<RelativeLayout>(R.id.loading_layout).visibility =
                    android.view.View.GONE
                requireView().findViewById<LinearLayout>(R.id.result_layout).visibility =
                    android.view.View.GONE
                requireView().findViewById<RelativeLayout>(R.id.search_layout).visibility =
                    android.view.View.VISIBLE
                Public.hidePd()
                //the user delete the old request so here we change to false
                val sharedPref = SharedPreferencesFactory
                    .getSharedPreferences(thiscontext)
                sharedPref.edit().putBoolean(
                    "openTicket",
                    false
                ).apply()

            },
            { error ->
                Snackbar.make(
                    requireView().findViewById<RelativeLayout>(R.id.search_fragment),
                    "يوجد خطأ في الأتصال",
                    Snackbar.LENGTH_SHORT
                ).show()
                // On a network error nothing is reset: the listener stays attached and the current
                // screen stays.
                Public.hidePd()
            })
        // to avoid resending the old request
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0, -1, 1f)
        queue.addRequestFinishedListener<JSONObject> { queue.stop() }
        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest)

    }

    var startLineSelectedIndex = 1
    var arriveLineSelectedIndex = 1
    /**
     * Numbers of users sent an add message by addTicket; deleteTicket sends each a remove message
     * and then empties it.
     */
    val iCanHelpNumbersArray = ArrayList<String>()
    /**
     * Transfer station text for the current trip, written during addTicket's station count and
     * sent as switch_stations.
     */
    var jumbStationString = ""

    //this method to convert json to array list of ticketDetail
    private fun JsonToArray(jsonStringList: String?): ArrayList<ticketDetail> {
        // The TypeToken keeps the element type so Gson builds ticketDetail objects rather than
        // plain maps.
        val gsonType: Type = object : TypeToken<ArrayList<ticketDetail?>?>() {}.type
        val gson = Gson()
        return gson.fromJson<Any>(jsonStringList, gsonType) as ArrayList<ticketDetail>
    }

    //this method returns the station name for a 1-based station number, or empty text if it is not on the line
    private fun stationName(stations: Array<String>, station: Int?): String {
        // Example: station 3 gives stations[2]; 0, a number past the end, or null gives empty
        // text.
        return station?.let { stations.getOrNull(it - 1) } ?: ""
    }

    /**
     * Each row shows one person from foundTicketList; tapping it sends a local broadcast asking
     * for a chat with that person's number.
     */
    inner class MyAdapter(contactList: ArrayList<ticketDetail>) :
        RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        inner class ViewHolder(val myView: View) : RecyclerView.ViewHolder(myView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_result_desgin, parent, false)
            return ViewHolder(v)
        }

        /**
         * A line number outside 1 to 3 leaves that station text empty.
         */
        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
            val item = foundTicketList[pos]
            var fromLine = ""
            var toLine = ""

            when (item._start_line) {
                1 -> {
                    fromLine =
                        stationName(firstLineArray, item._start_station)

                }
                2 -> {
                    fromLine =
                        stationName(secondLineArray, item._start_station)

                }
                3 -> {
                    fromLine =
                        stationName(thirdLineArray, item._start_station)

                }
            }
            when (item._arrive_line) {
                1 -> {
                    toLine = stationName(firstLineArray, item._arrive_station)

                }
                2 -> {
                    toLine =
                        stationName(secondLineArray, item._arrive_station)

                }
                3 -> {
                    toLine =
                        stationName(thirdLineArray, item._arrive_station)
                }
            }
            val route =
                "(محطة التحرك : $fromLine)   (محطة الوصول : $toLine)"
            holder.myView.findViewById<TextView>(R.id.name_Txt).text = item._name
            holder.myView.findViewById<TextView>(R.id.route_Txt).text = route
            // The transfer row is shown only when the other trip has transfer text.
            if (item._switch_stations!="") {
                holder.myView.findViewById<TextView>(R.id.switch_text).text = " محطات التحويل :  "+item._switch_stations
                holder.myView.findViewById<TextView>(R.id.switch_text).visibility = android.view.View.VISIBLE
            } else
                holder.myView.findViewById<TextView>(R.id.switch_text).visibility = android.view.View.GONE
            // requestedTime is minutes after midnight, 0 meaning now and hiding the row; e.g. 870
            // shows as 870 / 60 = 14 and 870 % 60 = 30.
            if (item._requestedTime!=0) {
                val timeText =  " وقت التحرك "+Public.convertToArabic(item._requestedTime!!/60)+":"+Public.convertToArabic(item._requestedTime!!%60)
                holder.myView.findViewById<TextView>(R.id.time_text).text = timeText
                holder.myView.findViewById<TextView>(R.id.time_text).visibility = android.view.View.VISIBLE
            } else
                holder.myView.findViewById<TextView>(R.id.time_text).visibility = android.view.View.GONE

            // The broadcast carries the other user's number and name under Number and DisplayName
            // for whatever receives OpenChatRequest through LocalBroadcastManager.
            holder.myView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //here we send broadcast to activity to go to chat room
                    val OpenChatRequest = Intent("OpenChatRequest")
                    OpenChatRequest.putExtra("Number",item._number)
                    OpenChatRequest.putExtra("DisplayName",item._name)
                    LocalBroadcastManager.getInstance(thiscontext)
                        .sendBroadcast(OpenChatRequest)

                }
            })

        }

        /**
         * Reads the shared list, so the count follows any new list assigned to foundTicketList.
         */
        override fun getItemCount() = foundTicketList.size
    }

    /**
     * Attaches a listener to this user's mailbox, where other users push add and remove messages
     * as JSON strings; each message is deleted after it is handled, so it is acted on once.
     */
    private fun listenCompatibility() {
        compatibilityListnervalue = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                var dataSnapshotParsedJson: JSONObject? =null
                // A child with a null value yields no JSON and is skipped below.
                dataSnapshot.value?.let {
                    dataSnapshotParsedJson =
                        JSONObject(dataSnapshot.value.toString()) }
                // nothing to handle for an empty child
                if (dataSnapshotParsedJson == null) return

                var notificationType = dataSnapshotParsedJson!!.getString("notificationType")
                var number = dataSnapshotParsedJson!!.getString("number")
                // An add message for a number already in the list is ignored, so a repeated
                // message adds no second row.
                if (notificationType == "add" &&
                    foundTicketList.find { number == it._number } == null) {
                    var name = dataSnapshotParsedJson!!.getString("name")
                    var start_line = dataSnapshotParsedJson!!.getInt("start_line")
                    var start_station = dataSnapshotParsedJson!!.getInt("start_station")
                    var arrive_line = dataSnapshotParsedJson!!.getInt("arrive_line")
                    var arrive_station = dataSnapshotParsedJson!!.getInt("arrive_station")
                    var ticket_type = dataSnapshotParsedJson!!.getInt("ticket_type")
                    var change_stations = dataSnapshotParsedJson!!.getString("switch_stations")
                    var requestedTime = dataSnapshotParsedJson!!.getInt("requestedTime")
                    foundTicketList.add(
                        ticketDetail(
                            number,
                            name,
                            start_line,
                            start_station,
                            arrive_line,
                            arrive_station,
                            ticket_type,
                            change_stations,
                            requestedTime
                        )
                    )
                    viewAdapter.notifyDataSetChanged()
                    // The sound and the hidden waiting screen mark the first or a further match
                    // arriving.
                    Public.newTicketSound.start()
                    requireView().findViewById<RelativeLayout>(R.id.loading_layout).visibility =
                        android.view.View.GONE
                } else if (notificationType == "remove") {
                    // A remove message for a number not in the list changes nothing but the empty
                    // check below.
                    foundTicketList.find { number == it._number }?.let {
                        foundTicketList.remove(it)
                        viewAdapter.notifyDataSetChanged()
                        Public.removedTicketSound.start()
                    }
                    // The view check lets a remove message that arrives after the view is gone
                    // skip the layout update.
                    if (foundTicketList.size==0 &&
                        view?.findViewById<RelativeLayout>(R.id.loading_layout)!=null) {
                        requireView().findViewById<RelativeLayout>(R.id.loading_layout).visibility =
                            android.view.View.VISIBLE
                        requireView().findViewById<TextView>(R.id.progress_text).text =
                            "يرجي الأنتظار\nجاري البحث عن تذكره تناسبك"

                    }
                }
                //remove data from realbase so if some one cheak it will find nothing
                dataSnapshot.ref.removeValue()
            }

            // Cancelled, changed, moved and removed children are not handled; only onChildAdded
            // reads messages.
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildChanged(data: DataSnapshot, s: String?) {
            }

            override fun onChildMoved(p0: DataSnapshot, p1: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }


        }
        // Firebase also fires onChildAdded for each message already stored when the listener
        // attaches, so messages left from earlier are handled too.
        myRef
            .child("Users")
            .child(Public.userSettings._number)
            .child("Compatibility").addChildEventListener(compatibilityListnervalue)
    }

    override fun onDestroyView() {
        // The offers listener reads this view, so it is detached with it.
        compatibilityListnervalue?.let {
            myRef.child("Users").child(Public.userSettings._number).child("Compatibility").removeEventListener(it)
        }
        super.onDestroyView()
    }

}

/*
 * Works out a metro fare between two stations chosen across three lines, shows it on the same
 * screen and shows an interstitial ad after a calculation. Radio groups set startLineSelectedIndex
 * and arriveLineSelectedIndex and swap which station array each spinner shows. The calculate
 * button reads both spinners, and calculateTicket turns their positions into a station count and a
 * transfer label; showResult then maps that count to a price band and swaps the input layout for
 * the result layout. The line index fields and the spinner contents must stay in step, because
 * calculateTicket relies on both.
 */
package com.garvalor.ticketchanger.Fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.garvalor.ticketchanger.R
import com.garvalor.ticketchanger.classes.Public
import kotlinx.android.synthetic.main.activity_calculate.*
import kotlin.math.abs

class TicketPrice : Fragment(){
    lateinit var thiscontext: Context
    var startLineSelectedIndex : Int = 1
    var arriveLineSelectedIndex : Int = 1

    /**
     * Loaded in onViewCreated and requested again after each close, so a later calculation can
     * show it again.
     */
    private lateinit var mInterstitialAd: InterstitialAd


    private val lines = arrayOf("حلوان - المرج","المنيب - شبرا","الأهرام - العتبة")
    private val firstLineArray = arrayOf("حلوان",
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

    private val secondLineArray = arrayOf( "المنيب",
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
            "شبرا")

    private val thirdLineArray = arrayOf("الأهرام",
            "كلية البنات",
            "أستاد القاهرة",
            "أرض المعارض",
            "العباسية",
            "عبده باشا",
            "الجيش",
            "باب الشعرية",
            "العتبة")

    private val firstPartOneToTow = hashMapOf<Int, Int>(1 to 19, 2 to 10)
    private val secondPartOneToTow = hashMapOf<Int, Int>(1 to 22, 2 to 13)
    private val towToThree = hashMapOf<Int, Int>(2 to 12, 3 to 9)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_calculate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment is not attached; it must run before any adapter or toast below
        // uses thiscontext.
        thiscontext = activity!!.applicationContext

        mInterstitialAd = InterstitialAd(thiscontext)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)

        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                val adRequest = AdRequest.Builder().build()
                // A shown interstitial cannot be shown again, so a fresh request is made once it
                // closes.
                mInterstitialAd.loadAd(adRequest)
            }
        }

        // Both spinners share these three adapters; switching lines swaps adapters rather than
        // building new ones.
        val startStationAdapterFirstLine = ArrayAdapter(thiscontext, R.layout.textview_spinner, firstLineArray)
        val startStationAdapterSecondLine = ArrayAdapter(thiscontext, R.layout.textview_spinner, secondLineArray)
        val startStationAdapterThirdLine = ArrayAdapter(thiscontext, R.layout.textview_spinner, thirdLineArray)

        start_station_spinner.adapter = startStationAdapterFirstLine

        // Each branch changes the line index and the adapter together, so the line number
        // calculateTicket reads always matches the positions in the spinner.
        firstLineradioGroup.setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                R.id.startFirstLineRadio->{
                    startLineSelectedIndex= 1
                    start_station_spinner.adapter = startStationAdapterFirstLine
                }
                R.id.startSecondLineRadio->{
                    startLineSelectedIndex = 2
                    start_station_spinner.adapter = startStationAdapterSecondLine
                }
                R.id.startThirdLineRadio->{
                    startLineSelectedIndex = 3
                    start_station_spinner.adapter = startStationAdapterThirdLine
                }
            }
        }

        // init arrive station spinner
        arrive_station_spinner.adapter = startStationAdapterFirstLine
        secondtLineradioGroup.setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                R.id.arriveFirstLineRadio->{
                    arriveLineSelectedIndex = 1
                    arrive_station_spinner.adapter = startStationAdapterFirstLine
                }
                R.id.arriveSecondLineRadio->{
                    arriveLineSelectedIndex = 2
                    arrive_station_spinner.adapter = startStationAdapterSecondLine
                }
                R.id.arriveThirdLineRadio->{
                    arriveLineSelectedIndex = 3
                    arrive_station_spinner.adapter = startStationAdapterThirdLine
                }
            }
        }



        // onclick
            // new calculate

        new_calculation_Btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                calculation_result_layout.visibility = View.GONE
                calculate_layout.visibility = View.VISIBLE
            }
        })

        // calculate

        calculate_ticket_Btn
                .setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Stations are compared by displayed name, so a name listed on two lines
                        // counts as the same station and is rejected with a toast.
                        if (start_station_spinner.selectedItem.toString() != arrive_station_spinner.selectedItem.toString()) {
                            // calculate the price

                            calculateTicket()

                            // The ad is shown only if its load has finished; otherwise the result
                            // appears without one.
                            if (mInterstitialAd.isLoaded) {
                                mInterstitialAd.show()
                            }
                        }
                        else {
                            Toast.makeText(thiscontext,
                                    "لا يمكن اختيار نفس المحطه للتحرك والوصول",
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    /**
     * Price bands by inclusive station count: up to 9 costs 3, 10 to 16 costs 5, above 16 costs 7,
     * and each band has its own background color. For example, 12 stations gives 5, or 4 with the
     * half-ticket radio checked.
     */
    private fun showResult(stationCount: Int, transferStation: String){

        // Hides the input form and shows the result; new_calculation_Btn reverses this.
        calculation_result_layout.visibility = View.VISIBLE
        calculate_layout.visibility = View.GONE

        val arabicStationCount = Public.convertToArabic(stationCount)
        station_count_txt.setText(arabicStationCount)

        transfer_station_text.setText(transferStation)

        // These starting values match the first band, and the when below always overwrites them
        // because it has an else branch.
        var ticket = 3
        var color = Color.parseColor("#e5aa10")
        when {
            stationCount <= 9 -> {
                ticket = 3
                color = Color.parseColor("#e5aa10")
            }
            stationCount in 10..16 -> {
                ticket = 5
                color = Color.parseColor("#008000")
            }
            else -> {
                ticket = 7
                color = Color.parseColor("#8B0000")
            }
        } // end when

        // A half ticket lowers every band by one.
        if (half_ticket_radio.isChecked) ticket -= 1

        var result = Public.convertToArabic(ticket)
        ticket_type_text.text = "$result جنية "
        ticket_type_text.setBackgroundColor(color)
    }

    /**
     * Counts stations from start to arrival inclusive, going through any interchanges on the
     * route, then hands the count and the transfer label to showResult. Positions are 1-based and
     * are checked against the interchange maps; a later matching block overwrites the transfer
     * values set by an earlier one.
     */
    private fun calculateTicket(){
        // Local copies capture the fields for this one calculation.
        var startLineSelectedIndex = startLineSelectedIndex
        var arriveLineSelectedIndex = arriveLineSelectedIndex

        var startTransfer = 0
        var arriveTransfer = 0
        var transfer = ""

        // ArrayAdapter uses the position as the item id, so this is the 0-based spinner position;
        // adding 1 lines it up with the 1-based interchange maps.
        var startStationSelectedIndex = start_station_spinner.selectedItemId
        startStationSelectedIndex += 1 // eliminate index 0

        var arriveStationSelectedIndex = arrive_station_spinner.selectedItemId
        arriveStationSelectedIndex += 1 // eliminate index 0

        val startStation = arrayOf(startLineSelectedIndex, startStationSelectedIndex.toInt())
        val arriveStation = arrayOf(arriveLineSelectedIndex, arriveStationSelectedIndex.toInt())

        // Same line gives an inclusive count; for example, positions 3 and 7 give 5 stations.
        if (startStation[0] == arriveStation[0]){
            showResult(abs(startStation[1] - arriveStation[1]) + 1, "لا يوجد تحويل")
            return
        }

        if (startLineSelectedIndex== 1 && arriveLineSelectedIndex == 2 && startStationSelectedIndex<=20 && arriveStationSelectedIndex<=10 || startLineSelectedIndex== 2 && arriveLineSelectedIndex == 1 && startStationSelectedIndex<=10 && arriveStationSelectedIndex <= 20){
            // startTransfer and arriveTransfer hold the transfer station's position on each line.
            startTransfer = firstPartOneToTow[startLineSelectedIndex]!!
            arriveTransfer = firstPartOneToTow[arriveLineSelectedIndex]!!
            transfer = "السادات"
        }
        else if (startLineSelectedIndex== 1 && arriveLineSelectedIndex == 2 && startStationSelectedIndex >= 20 && arriveStationSelectedIndex >= 11 || startLineSelectedIndex== 2 && arriveLineSelectedIndex == 1 && startStationSelectedIndex >= 11 && arriveStationSelectedIndex >= 20){
            // When both ends lie beyond the first interchange, the second one is used.
            startTransfer = secondPartOneToTow[startLineSelectedIndex]!!
            arriveTransfer = secondPartOneToTow[arriveLineSelectedIndex]!!
            transfer = "الشهداء"
        }
        else if (startLineSelectedIndex== 1 && arriveLineSelectedIndex == 2 && startStationSelectedIndex <=20 && arriveStationSelectedIndex >= 11 || startLineSelectedIndex== 2 && arriveLineSelectedIndex == 1 && startStationSelectedIndex >= 11 && arriveStationSelectedIndex <= 20 || startLineSelectedIndex== 1 && arriveLineSelectedIndex == 2 && startStationSelectedIndex >=20 && arriveStationSelectedIndex <= 11 || startLineSelectedIndex== 2 && arriveLineSelectedIndex == 1 && startStationSelectedIndex <=11 && arriveStationSelectedIndex >= 20){
            // switch to section inner
            startTransfer = firstPartOneToTow[startLineSelectedIndex]!!
            // When the ends lie on opposite sides, the route falls back to the first interchange.
            arriveTransfer = firstPartOneToTow[arriveLineSelectedIndex]!!
            transfer = "السادات"
        }



        if (startLineSelectedIndex == 2 && arriveLineSelectedIndex == 3 && startStationSelectedIndex <= 12 && arriveStationSelectedIndex<=9 || startLineSelectedIndex == 3 && arriveLineSelectedIndex == 2 && startStationSelectedIndex <= 9 && arriveStationSelectedIndex <= 12){
            startTransfer = towToThree[startLineSelectedIndex]!!
            arriveTransfer = towToThree[arriveLineSelectedIndex]!!
            transfer = "العتبة"
        }

        if (startLineSelectedIndex == 2 && arriveLineSelectedIndex == 3 && startStationSelectedIndex >= 12&& arriveStationSelectedIndex<= 9 || startLineSelectedIndex == 3 && arriveLineSelectedIndex == 2 && startStationSelectedIndex <= 9 && arriveStationSelectedIndex >= 12){
            startTransfer =towToThree[startLineSelectedIndex]!!
            arriveTransfer = towToThree[arriveLineSelectedIndex]!!
            transfer = "العتبة"
        }

        // out region
        var sectorDistance = 0
        var sectorStart = 0

        if (startLineSelectedIndex == 1 && arriveLineSelectedIndex == 3 && startStationSelectedIndex <= 19 && arriveStationSelectedIndex<=9 ){
            sectorDistance = abs(startStation[1]-firstPartOneToTow[startLineSelectedIndex]!!)
            sectorStart = 10
            startTransfer = towToThree[2]!!
            arriveTransfer = towToThree[arriveLineSelectedIndex]!!
            transfer = "السادات - العتبة"
        }

        if (startLineSelectedIndex == 3 && arriveLineSelectedIndex == 1 && startStationSelectedIndex <= 9 && arriveStationSelectedIndex<=19 ){
            sectorDistance = abs(startStation[1]-towToThree[startLineSelectedIndex]!!)
            sectorStart = 12
            startTransfer = firstPartOneToTow[2]!!
            arriveTransfer = firstPartOneToTow[arriveLineSelectedIndex]!!
            transfer = "العتبة - السادات"
        }

        if (startLineSelectedIndex == 1 && arriveLineSelectedIndex == 3 && startStationSelectedIndex >= 20 && arriveStationSelectedIndex<=9 ){
            sectorDistance = abs(startStation[1]-secondPartOneToTow[startLineSelectedIndex]!!)
            sectorStart = 13
            startTransfer = towToThree[2]!!
            arriveTransfer = towToThree[arriveLineSelectedIndex]!!
            transfer = "الشهداء - العتبة"
        }

        if (startLineSelectedIndex == 3 && arriveLineSelectedIndex == 1 && startStationSelectedIndex <= 9 && arriveStationSelectedIndex>=20 ){
            sectorDistance = abs(startStation[1]-towToThree[startLineSelectedIndex]!!)
            sectorStart = 12
            startTransfer = secondPartOneToTow[2]!!
            arriveTransfer = secondPartOneToTow[arriveLineSelectedIndex]!!
            transfer = "العتبة - الشهداء"
        }

        var totalDistance = 0
        // a two-transfer route was matched, even when starting right at the first transfer station
        if (sectorStart != 0){
            if (startLineSelectedIndex == 1 || startLineSelectedIndex == 2){
                totalDistance = (abs(sectorStart - startTransfer)+1) + abs(arriveStation[1] - arriveTransfer) + sectorDistance
            }
            else {
                // Same sum as the branch above; the start line only decides which branch runs.
                totalDistance = (abs(sectorStart - startTransfer)+1) + (abs(arriveStation[1] - arriveTransfer)) + sectorDistance
            }
        }
        else {
            // For a single transfer or none, the start leg counts both of its ends and the arrival
            // leg excludes the shared interchange.
            totalDistance = (abs(startStation[1] - startTransfer)+1) + abs(arriveStation[1] - arriveTransfer)
        }

        // showResult turns this count into a price band.
        showResult(totalDistance,transfer)

    }

}

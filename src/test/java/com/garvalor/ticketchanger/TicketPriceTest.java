/*
 * Drives the ticket price page as a user would: each case picks a start and an arrival station,
 * taps calculate, and checks the result panel's station count, transfer text and fare. The page is
 * rebuilt before every test, and assertResult returns it to the form so several calculations can
 * run in one test. Expected texts are Arabic, with Eastern Arabic digits.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvalor.ticketchanger.Fragment.TicketPrice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TicketPriceTest extends AppTest {
    private View page;

    @Before
    public void openPage() {
        // A fresh page view is built before every test, so no selection carries over between
        // cases.
        page = page(startMain("201000000011", "Mona"), TicketPrice.class).getView();
    }

    /** Picks both stations (1-based) on their lines and asks for the price. */
    private void calculate(int startLineRadio, int startStation, int arriveLineRadio, int arriveStation, boolean half) {
        ((RadioGroup) page.findViewById(R.id.firstLineradioGroup)).check(startLineRadio);
        ((Spinner) page.findViewById(R.id.start_station_spinner)).setSelection(startStation - 1);
        ((RadioGroup) page.findViewById(R.id.secondtLineradioGroup)).check(arriveLineRadio);
        ((Spinner) page.findViewById(R.id.arrive_station_spinner)).setSelection(arriveStation - 1);
        ((RadioButton) page.findViewById(half ? R.id.half_ticket_radio : R.id.full_ticket_radio)).setChecked(true);
        // The click runs the page's handler at once, so the result views can be read right after.
        page.findViewById(R.id.calculate_ticket_Btn).performClick();
    }

    /**
     * Ends by tapping new calculation and checking that the form is back, which lets the next
     * calculate call in the same test reach the inputs.
     */
    private void assertResult(String stations, String transfer, String fare) {
        assertEquals(View.VISIBLE, page.findViewById(R.id.calculation_result_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.calculate_layout).getVisibility());
        assertEquals(stations, ((TextView) page.findViewById(R.id.station_count_txt)).getText().toString());
        assertEquals(transfer, ((TextView) page.findViewById(R.id.transfer_station_text)).getText().toString());
        // The expected fares end with a space, and assertEquals needs that space exactly.
        assertEquals(fare, ((TextView) page.findViewById(R.id.ticket_type_text)).getText().toString());
        page.findViewById(R.id.new_calculation_Btn).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.calculation_result_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.calculate_layout).getVisibility());
    }

    @Test
    public void oneLineTripShowsStationsAndTheThreePoundFare() {
        // The count includes both ends, so stations 1 to 5 give 5.
        calculate(R.id.startFirstLineRadio, 1, R.id.arriveFirstLineRadio, 5, false);
        assertResult("٥", "لا يوجد تحويل", "٣ جنية ");
    }

    @Test
    public void fareTiersAndHalfTickets() {
        // On one line, 9 stations expect a fare of 3, 10 expect 5 and 17 expect 7.
        calculate(R.id.startFirstLineRadio, 1, R.id.arriveFirstLineRadio, 9, false);
        assertResult("٩", "لا يوجد تحويل", "٣ جنية ");
        calculate(R.id.startFirstLineRadio, 1, R.id.arriveFirstLineRadio, 10, false);
        assertResult("١٠", "لا يوجد تحويل", "٥ جنية ");
        calculate(R.id.startFirstLineRadio, 1, R.id.arriveFirstLineRadio, 17, false);
        assertResult("١٧", "لا يوجد تحويل", "٧ جنية ");
        calculate(R.id.startFirstLineRadio, 1, R.id.arriveFirstLineRadio, 12, true);
        assertResult("١٢", "لا يوجد تحويل", "٤ جنية ");
    }

    @Test
    public void oneAndTwoChangesCountThroughTheTransferStations() {
        // Helwan to El Mounib: 19 stations to Sadat, then 9 more on line 2.
        calculate(R.id.startFirstLineRadio, 1, R.id.arriveSecondLineRadio, 1, false);
        // The 19 stations to Sadat plus the 9 more give 28, so the transfer station is counted
        // once.
        assertResult("٢٨", "السادات", "٧ جنية ");
        // Shubra (line 2, 20) to El Marg (line 1, 34): through Al Shohadaa.
        calculate(R.id.startSecondLineRadio, 20, R.id.arriveFirstLineRadio, 34, false);
        assertResult("٢٠", "الشهداء", "٧ جنية ");
        // Helwan to Al Ahram: Sadat, then Attaba.
        calculate(R.id.startFirstLineRadio, 1, R.id.arriveThirdLineRadio, 1, true);
        assertResult("٢٩", "السادات - العتبة", "٦ جنية ");
    }

    @Test
    public void sameStationShowsAToast() {
        calculate(R.id.startFirstLineRadio, 19, R.id.arriveSecondLineRadio, 10, false);
        assertEquals("لا يمكن اختيار نفس المحطه للتحرك والوصول", ShadowToast.getTextOfLatestToast());
        // The result panel stays hidden after the refusal.
        assertEquals(View.GONE, page.findViewById(R.id.calculation_result_layout).getVisibility());
    }
}

/*
 * Robolectric tests for the Search fragment, which matches metro ticket requests. otherUsersTicket
 * plays the other user's app and posts a ticket to the web server. request selects start and
 * arrival stations, picks a ticket type and starts the search. Each test then watches Public's
 * found-ticket list and the offer entries that pushed reads from a user's Compatibility node in
 * Firebase.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvalor.ticketchanger.Fragment.Search;
import com.garvalor.ticketchanger.classes.Public;
import com.garvalor.ticketchanger.classes.ticketDetail;
import com.google.android.gms.flags.impl.SharedPreferencesFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {
    private static final String ME = "201000000021";
    private static final String OTHER = "201000000022";

    /** Another user's app posting its ticket to the web server. */
    private static JSONObject otherUsersTicket(int station, int arriveStation, String ticketType) throws Exception {
        // Every field is sent as a string here, while the offers the tests push to Firebase carry
        // numbers.
        JSONObject ticket = new JSONObject().put("number", OTHER).put("name", "Omar").put("start_line", "1")
                .put("start_station", String.valueOf(station)).put("arrive_line", "1")
                .put("arrive_station", String.valueOf(arriveStation)).put("ticket_type", ticketType)
                .put("switch_stations", "").put("requestedTime", "0");
        // setDoOutput makes HttpURLConnection send a POST; the JSON reply is parsed and returned.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://ticketserver.example/NewMetro/add_ticket.php").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(ticket.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Search search() {
        return page(startMain(ME, "Mona"), Search.class);
    }

    /**
     * Station numbers are 1-based and the spinners 0-based, so station n is selected at index n -
     * 1.
     */
    private static void request(View page, int station, int arriveStation, int ticketType) {
        ((Spinner) page.findViewById(R.id.start_station_spinner)).setSelection(station - 1);
        ((Spinner) page.findViewById(R.id.arrive_station_spinner)).setSelection(arriveStation - 1);
        ((RadioButton) page.findViewById(ticketType)).setChecked(true);
        page.findViewById(R.id.add_search_Btn).performClick();
    }

    private static List<JSONObject> compatibility(String number) {
        return pushed("Users/" + number + "/Compatibility");
    }

    @Test
    public void searchThatNeedsHelpListsTheOtherUsersTicket() throws Exception {
        otherUsersTicket(2, 4, "200");
        View page = search().getView();
        // 16 stations on a 3-pound ticket: this user needs a ticket from someone else.
        request(page, 2, 17, R.id.G3);
        // The other user's ticket from station 2 to 4 is the single match.
        waitFor(() -> Public.Companion.getFoundTicketList().size() == 1);
        ticketDetail found = Public.Companion.getFoundTicketList().get(0);
        assertEquals(OTHER, found.get_number());
        assertEquals("Omar", found.get_name());
        assertEquals(View.VISIBLE, page.findViewById(R.id.result_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.search_layout).getVisibility());
        RecyclerView list = page.findViewById(R.id.result_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The row is laid out at full-screen size first so it exists to read; its route text names
        // the found ticket's start and arrival stations.
        assertEquals("(محطة التحرك : عين حلوان)   (محطة الوصول : وادي حوف)",
                ((TextView) list.getChildAt(0).findViewById(R.id.route_Txt)).getText().toString());
        // A user who needs help pushes no offer to the ticket holder.
        assertTrue(compatibility(OTHER).isEmpty());
    }

    @Test
    public void searchWithSpareStationsOffersTheTicketAndCancelRemovesIt() throws Exception {
        otherUsersTicket(5, 20, "9");
        Search search = search();
        View page = search.getView();
        ((RadioButton) page.findViewById(R.id.time_latter_radio)).performClick();
        // The later-time option with 14:30 gives requestedTime 14 × 60 + 30 = 870 minutes.
        search.setTicketRequestHour(14);
        search.setTicketRequestMinute(30);
        // 3 stations on a 7-pound ticket: the spare stations are offered.
        request(page, 5, 7, R.id.G7);
        waitFor(() -> !compatibility(OTHER).isEmpty());
        JSONObject offer = compatibility(OTHER).get(0);
        assertEquals("add", offer.getString("notificationType"));
        assertEquals(ME, offer.getString("number"));
        assertEquals("870", offer.getString("requestedTime"));
        assertTrue(Public.Companion.getFoundTicketList().isEmpty());
        // While a request is open, openTicket is true in shared preferences.
        assertTrue(SharedPreferencesFactory.getSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("openTicket", false));

        // Clearing the other user's offers first makes index 0 after the cancel the removal
        // notice.
        firebase().child("Users/" + OTHER + "/Compatibility").removeValue();
        page.findViewById(R.id.cancel_search_Btn).performClick();
        waitFor(() -> page.findViewById(R.id.search_layout).getVisibility() == View.VISIBLE);
        assertEquals("remove", compatibility(OTHER).get(0).getString("notificationType"));
        assertEquals(View.GONE, page.findViewById(R.id.result_layout).getVisibility());
        assertTrue(search.getICanHelpNumbersArray().isEmpty());
        assertFalse(SharedPreferencesFactory.getSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("openTicket", true));
    }

    @Test
    public void offersArriveAndAreTakenBack() throws Exception {
        View page = search().getView();
        request(page, 8, 30, R.id.G3);
        // No stored ticket matches, so the screen shows its searching text while it waits.
        waitFor(() -> ((TextView) page.findViewById(R.id.progress_text)).getText().toString().contains("جاري البحث"));

        JSONObject add = new JSONObject().put("notificationType", "add").put("number", OTHER).put("name", "Omar")
                .put("start_line", 1).put("start_station", 8).put("arrive_line", 1).put("arrive_station", 10)
                .put("ticket_type", 200).put("switch_stations", "").put("requestedTime", 0);
        // An add offer pushed to the user appears in the found list and hides the loading layout.
        firebase().child("Users/" + ME + "/Compatibility").push().setValue(add.toString());
        waitFor(() -> Public.Companion.getFoundTicketList().size() == 1);
        assertEquals(View.GONE, page.findViewById(R.id.loading_layout).getVisibility());
        // The processed entry is taken off the user's Compatibility node.
        assertTrue(compatibility(ME).isEmpty());

        JSONObject remove = new JSONObject().put("notificationType", "remove").put("number", OTHER);
        // A remove from the same number empties the list, and the loading layout shows again.
        firebase().child("Users/" + ME + "/Compatibility").push().setValue(remove.toString());
        waitFor(() -> Public.Companion.getFoundTicketList().isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_layout).getVisibility());

        // Once the screen is destroyed, new offers no longer reach the found list.
        mainController.pause().stop().destroy();
        firebase().child("Users/" + ME + "/Compatibility").push().setValue(add.toString());
        waitFor(() -> true);
        assertTrue(Public.Companion.getFoundTicketList().isEmpty());
    }

    @Test
    public void aTripFromAnInterchangeCountsTheInterchangeOnce() throws Exception {
        otherUsersTicket(19, 20, "200");
        View page = search().getView();
        ((RadioGroup) page.findViewById(R.id.secondtLineradioGroup)).check(R.id.arriveThirdLineRadio);
        // Sadat on line 1 to Cairo Stadium on line 3 through Ataba: 3 + 6 = 9 stations, which a
        // 3-pound ticket covers, so the ticket is offered.
        request(page, 19, 3, R.id.G3);
        waitFor(() -> !compatibility(OTHER).isEmpty());
        // The offer carries the interchanges of the route joined by " - ".
        assertEquals("السادات - العتبة", compatibility(OTHER).get(0).getString("switch_stations"));
        assertTrue(Public.Companion.getFoundTicketList().isEmpty());
    }

    @Test
    public void sameStationIsRefusedAndAnOpenRequestIsRestored() {
        View page = search().getView();
        ((RadioGroup) page.findViewById(R.id.secondtLineradioGroup)).check(R.id.arriveSecondLineRadio);
        // Sadat on line 1 and on line 2 is one station.
        request(page, 19, 10, R.id.G3);
        // The same station on two lines is refused with a toast, and the search form stays up.
        assertEquals("لا يمكن اختيار نفس المحطه للتحرك والوصول", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_layout).getVisibility());

        // With openTicket already true, a fresh Search opens on the result and loading layouts
        // instead of the form.
        SharedPreferencesFactory.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("openTicket", true).apply();
        View restored = page(startMain(ME, "Mona"), Search.class).getView();
        assertEquals(View.VISIBLE, restored.findViewById(R.id.result_layout).getVisibility());
        assertEquals(View.GONE, restored.findViewById(R.id.search_layout).getVisibility());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.loading_layout).getVisibility());
    }
}

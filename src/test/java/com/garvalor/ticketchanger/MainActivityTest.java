/*
 * Robolectric tests for MainActivity: its three tabs, the online heartbeat under Users/ME/Timer
 * and the unread counter on the chat tab. They also cover the online counter fed by
 * GroupChat/Online, the back key, Volley request threads and the AppRater prompt. startMain and
 * mainController come from AppTest, and the looper is idled by hand to move the heartbeat timer
 * forward.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.android.volley.NetworkDispatcher;
import com.garvalor.ticketchanger.Fragment.ChatList;
import com.garvalor.ticketchanger.classes.AppRater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    private static final String ME = "201000000001";

    @Test
    public void mainScreenShowsTabsKeepsTheUserOnlineAndCountsUnreadAndOnline() throws Exception {
        MainActivity main = startMain(ME, "Mona");
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("محادثة", tabs.getTabAt(0).getText().toString());
        assertEquals("سعر التذكرة", tabs.getTabAt(1).getText().toString());
        assertEquals("تبديل التذكرة", tabs.getTabAt(2).getText().toString());

        // The Timer is written when the screen starts.
        assertTrue(value("Users/" + ME + "/Timer") instanceof Long);
        // The web server must also have received an online update for the user.
        waitFor(() -> server.lastOnline(ME) != null);
        // After the Timer is removed, 59 idle seconds leave it absent and the 60th second rewrites
        // it, matching a 60-second period.
        firebase().child("Users/" + ME + "/Timer").removeValue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(value("Users/" + ME + "/Timer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(value("Users/" + ME + "/Timer") instanceof Long);

        // An incoming private message pushed to the user's Messages node makes the chat tab's
        // title start with "(1)".
        JSONObject message = new JSONObject().put("senderNumber", "201000000002").put("content", "hi")
                .put("messageIndex", "0").put("sentTime", System.currentTimeMillis());
        firebase().child("Users/" + ME + "/Messages").push().setValue(message.toString());
        waitFor(() -> tabs.getTabAt(0).getText().toString().startsWith("(1)"));

        // The counter shows Arabic-Indic digits: one while another number is in GroupChat/Online,
        // then zero once it leaves. The user has not opened the group chat, so the user is not
        // counted.
        firebase().child("GroupChat/Online/201000000003").setValue("");
        Button online = page(main, ChatList.class).getView().findViewById(R.id.online_counter);
        waitFor(() -> "١".equals(online.getText().toString()));
        firebase().child("GroupChat/Online/201000000003").removeValue();
        waitFor(() -> "٠".equals(online.getText().toString()));

        // Back does not finish the main screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    /**
     * Counts live Volley NetworkDispatcher threads in the process.
     */
    private static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void onlineUpdatesLeaveNoRequestThreadsAndStopWithTheScreen() {
        MainActivity main = startMain(ME, "Mona");
        waitFor(() -> server.lastOnline(ME) != null);
        // Three minutes cover about three heartbeats, yet the dispatcher thread count must not end
        // above the count taken before them.
        long threads = requestThreads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor(() -> requestThreads() <= threads);

        // After the screen is destroyed, the heartbeat stops: 61 idle seconds leave the removed
        // Timer absent.
        mainController.pause().stop().destroy();
        firebase().child("Users/" + ME + "/Timer").removeValue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(value("Users/" + ME + "/Timer"));
        // A lastMessageCounter broadcast no longer changes the tab title, so the receiver is gone
        // with the screen.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("lastMessageCounter").putExtra("Counter", 2));
        assertEquals("محادثة", ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());
    }

    /**
     * Resets the apprater preferences, which also removes dontshowagain. It sets the launch count
     * and a first-launch date daysAgo days back, at 86,400,000 ms per day; for example, 4 days is
     * 345,600,000 ms before now.
     */
    private static SharedPreferences raterPrefs(Context context, long launches, long daysAgo) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        prefs.edit().clear().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 86_400_000L).apply();
        return prefs;
    }

    @Test
    public void ratingPromptRateNowOpensTheStorePageAndStopsAsking() {
        MainActivity main = startMain(ME, "Mona");
        SharedPreferences prefs = raterPrefs(main, 6, 4);
        // Six launches over four days are enough to show the prompt.
        AppRater.Companion.app_launched(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_now_Btn).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate now opens the store page for the app's package through ACTION_VIEW, sets
        // dontshowagain and closes the dialog.
        assertEquals("market://details?id=com.garvalor.ticketchanger", store.getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ratingPromptWaitsForLaunchesAndDaysAndHonoursRemindAndNever() {
        MainActivity main = startMain(ME, "Mona");
        // Six launches in two days are too recent, and two launches over ten days are too few, so
        // neither shows the prompt.
        raterPrefs(main, 6, 2);
        AppRater.Companion.app_launched(main);
        raterPrefs(main, 2, 10);
        AppRater.Companion.app_launched(main);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        SharedPreferences prefs = raterPrefs(main, 6, 4);
        AppRater.Companion.app_launched(main);
        // Remind later resets the launch count to 0 and leaves dontshowagain false, so the prompt
        // can return.
        ShadowDialog.getLatestDialog().findViewById(R.id.remind_latter_Btn).performClick();
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertFalse(prefs.getBoolean("dontshowagain", false));

        raterPrefs(main, 6, 4);
        AppRater.Companion.app_launched(main);
        // Never sets dontshowagain. After a reset of the dialog shadow, even 100 launches bring no
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.donot_rate_Btn).performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        prefs.edit().putLong("launch_count", 100).apply();
        ShadowDialog.reset();
        AppRater.Companion.app_launched(main);
        assertNull(ShadowDialog.getLatestDialog());
    }
}

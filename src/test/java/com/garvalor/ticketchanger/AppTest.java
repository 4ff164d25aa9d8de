/*
 * Base for the app's Robolectric tests. It holds a server shared by the whole class that HTTP
 * requests reach through the JVM proxy properties, resets the app's shared Public state before
 * each test, and offers helpers that read Firebase, wait on the main looper and bring the app to
 * its main screen as a signed-in user. Checks go through waitFor, which both advances the main
 * looper and sleeps, so callbacks and work on other threads can finish. startMain needs
 * signedInAndRegistered to have written the Settings row before Login runs, and it keeps its
 * controller in mainController for later lifecycle steps.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;

import com.garvalor.ticketchanger.classes.Public;
import com.garvalor.ticketchanger.classes.UserSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ticketserver.TicketServer;

/** What every test of the app shares: the stand-in web server, a device that plays sounds, a clean Public. */
public abstract class AppTest {
    protected static TicketServer server;
    /** The last MainActivity that startMain built, to take it through its lifecycle. */
    protected static ActivityController<MainActivity> mainController;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new TicketServer(0);
        // Pointing the http proxy properties at the local server, on the port it reports, sends
        // the app's plain HTTP requests to it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void cleanDevice() {
        // Every MediaPlayer data source reports a 100 ms duration and no preparation delay, so
        // sounds the app plays can prepare and complete under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(DataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Public's state lives in a companion object and outlives a single test, so each field is
        // set back here. Without this, an open chat number or a notification count from one test
        // would carry into the next.
        Public.Companion.setUserSettings(new UserSettings());
        Public.Companion.setInChatNumber("");
        Public.Companion.setInChatName("");
        Public.Companion.setActivityVisible(false);
        Public.Companion.setOnlineActivity("");
        Public.Companion.setTimeStampOffset(0);
        Public.Companion.setNotificationManager(null);
        Public.Companion.setInboxStyle(new NotificationCompat.InboxStyle());
        Public.Companion.setNotificationCounter(0);
        Public.Companion.setNotificationSendersList(new ArrayList<>());
        Public.Companion.setNotOneFriendMsgList(new ArrayList<>());
        Public.Companion.setFoundTicketList(new ArrayList<>());
        Public.Companion.setTextViewContentMaxWidth(300);
    }

    protected static DatabaseReference firebase() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** The value stored at the path, as a listener of the app would read it. */
    protected static Object value(String path) {
        // One-element arrays let the anonymous listener store its result where the enclosing
        // method can read it after waitFor returns.
        Object[] value = new Object[1];
        boolean[] done = new boolean[1];
        firebase().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            // A cancelled read leaves done false, so waitFor fails its assertion after running out
            // of rounds.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> done[0]);
        return value[0];
    }

    /** The JSON messages pushed under the path, oldest first. */
    protected static List<JSONObject> pushed(String path) {
        List<JSONObject> messages = new ArrayList<>();
        Object node = value(path);
        // A missing node, or one that is not a map, gives an empty list. Each child value is
        // parsed as JSON because the app and these tests push messages as JSON strings.
        if (node instanceof Map) {
            for (Object message : ((Map<?, ?>) node).values()) {
                try {
                    messages.add(new JSONObject(message.toString()));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return messages;
    }

    /** Runs the main looper, a frame at a time, until the condition holds, giving the app's other threads time. */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds, each with 16 ms of looper time and a 10 ms real sleep, about 8 s of
        // app time. If the condition still fails after that, the final assertTrue fails the test
        // instead of returning silently.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The state a phone sign-in and registration leave behind, as Login makes it. */
    protected static void signedInAndRegistered(String number, String name) {
        // The number is signed in with a leading plus, so 201000000031 becomes +201000000031.
        FirebaseAuth.getInstance().signIn("+" + number, null);
        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        // The Settings and Chats table statements run before the insert so that the Settings row
        // has a table to go into.
        db.getSqlDB().execSQL(db.getSettingsTable());
        db.getSqlDB().execSQL(db.getChatsTable());
        ContentValues values = new ContentValues();
        values.put("ID", 1);
        values.put("registered", 1);
        values.put("number", number);
        values.put("name", name);
        values.put("imageUri", "");
        db.Insert("Settings", values);
        db.Close();
        // Public's in-memory settings are set to match the stored row, so code that reads Public
        // sees a registered user with this number and name.
        Public.Companion.getUserSettings().setNumber(number);
        Public.Companion.getUserSettings().setName(name);
        Public.Companion.getUserSettings()._registered = true;
    }

    /** MainActivity as a returning registered user reaches it through Login, with its three pages. */
    protected static MainActivity startMain(String number, String name) {
        signedInAndRegistered(number, name);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The first activity Login starts is built as MainActivity, and its intent is passed on so
        // MainActivity gets the same extras.
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        MainActivity main = mainController.get();
        // Returns only once the fragment manager holds three fragments, the number of pages the
        // main screen reaches.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 3);
        return main;
    }

    protected static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The first fragment of the requested type is returned. If there is none, the test
            // fails with the type's name.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }
}

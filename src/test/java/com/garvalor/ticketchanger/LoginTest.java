/*
 * Robolectric tests for the Login activity, covering the welcome screen, FirebaseUI sign-in
 * results, the registration form, profile picture upload, returning users and the server time
 * offset. signIn clicks the agree button and captures the sign-in intent. It then signs the fake
 * FirebaseAuth in with the number and feeds RESULT_OK back, leaving Login on its registration
 * form. settingsRow reads the single Settings row with ID 1 from the local SQLite database through
 * DbManager.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.esafirm.imagepicker.model.Image;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.garvalor.ticketchanger.classes.Public;
import com.google.android.gms.flags.impl.SharedPreferencesFactory;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    /**
     * Stored without a plus; signIn adds one for FirebaseAuth, and the later checks expect it back
     * without.
     */
    private static final String NUMBER = "201001234567";

    private Login signIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.welcomeLayout).getVisibility());
        login.findViewById(R.id.agreeContinueBtn).performClick();
        Intent signInRequest = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signInRequest.getAction());
        // The user is signed in before the result is delivered, so Login finds a current user when
        // it handles RESULT_OK.
        FirebaseAuth.getInstance().signIn("+" + NUMBER, null);
        shadowOf(login).receiveResult(signInRequest, Activity.RESULT_OK, new Intent());
        return login;
    }

    private static Cursor settingsRow(Context context) {
        // The column order sets the indexes the tests read: 0 is registered, 1 is number, 2 is
        // name and 3 is imageUri.
        Cursor cursor = new DbManager(context).getSqlDB().rawQuery("SELECT registered, number, name, imageUri FROM Settings WHERE ID=1", null);
        // Fails the test unless the row exists; it also leaves the cursor on that row.
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void phoneSignInStoresTheNumberAndShowsTheRegisterForm() {
        Login login = signIn();
        assertEquals(View.GONE, login.findViewById(R.id.welcomeLayout).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.registerLayout).getVisibility());
        Cursor row = settingsRow(login);
        // Signing in alone keeps registered at 0, stores the number without the plus, and leaves
        // the Chats table empty.
        assertEquals(0, row.getInt(0));
        assertEquals(NUMBER, row.getString(1));
        Cursor chats = new DbManager(login).getSqlDB().rawQuery("SELECT * FROM Chats", null);
        assertEquals(0, chats.getCount());
        // The number is also written to shared preferences under UserNumber.
        assertEquals(NUMBER, SharedPreferencesFactory.getSharedPreferences(login).getString("UserNumber", null));
    }

    @Test
    public void failedSignInsShowTheirToasts() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.agreeContinueBtn).performClick();
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;

        // A cancel with no IdpResponse in the intent shows the cancelled toast.
        shadowOf(login).receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        assertEquals("sign_in_cancelled", ShadowToast.getTextOfLatestToast());
        shadowOf(login).receiveResult(request, Activity.RESULT_CANCELED, new IdpResponse(ErrorCodes.NO_NETWORK).toIntent());
        assertEquals("No Network", ShadowToast.getTextOfLatestToast());
        shadowOf(login).receiveResult(request, Activity.RESULT_CANCELED, new IdpResponse(ErrorCodes.UNKNOWN_ERROR).toIntent());
        assertEquals("unknown_error", ShadowToast.getTextOfLatestToast());
        // Error code 7 falls through to the generic unknown-response toast.
        shadowOf(login).receiveResult(request, Activity.RESULT_CANCELED, new IdpResponse(7).toIntent());
        assertEquals("unknown_sign_in_response", ShadowToast.getTextOfLatestToast());
        // After every failed attempt the welcome layout is still shown, so the user can try again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.welcomeLayout).getVisibility());
    }

    @Test
    public void registerButtonShowsFromThreeCharacters() {
        Login login = signIn();
        EditText name = login.findViewById(R.id.userNameTxt);
        View register = login.findViewById(R.id.registerBtn);
        // The button follows the length both ways: two characters hide it, three show it, and
        // dropping back to two hides it again.
        name.setText("Al");
        assertEquals(View.GONE, register.getVisibility());
        name.setText("Ali");
        assertEquals(View.VISIBLE, register.getVisibility());
        name.setText("Al");
        assertEquals(View.GONE, register.getVisibility());
    }

    @Test
    public void registeringSavesTheUserAndOpensTheMainScreen() {
        Login login = signIn();
        ((EditText) login.findViewById(R.id.userNameTxt)).setText("Mona");
        login.findViewById(R.id.registerBtn).performClick();
        waitFor(() -> true);

        // Registering creates the user node with the name, empty Messages and ImgUrl, and a
        // numeric Timer.
        assertEquals("Mona", value("Users/" + NUMBER + "/Name"));
        assertEquals("", value("Users/" + NUMBER + "/Messages"));
        assertEquals("", value("Users/" + NUMBER + "/ImgUrl"));
        assertTrue(value("Users/" + NUMBER + "/Timer") instanceof Long);
        Cursor row = settingsRow(login);
        // The local Settings row flips registered to 1 and stores the name.
        assertEquals(1, row.getInt(0));
        assertEquals("Mona", row.getString(2));
        NotificationManager manager = login.getSystemService(NotificationManager.class);
        // Registration must have created a notification channel under this id.
        assertNotNull(manager.getNotificationChannel("2131689506"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedPictureIsCompressedUploadedAndSaved() throws Exception {
        Login login = signIn();
        login.findViewById(R.id.profileImg).performClick();
        Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picture = new File(login.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 2000 by 1000 bitmap is written as the picked file, giving the app something to
            // compress.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(picture.getPath()));
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImages", images));
        waitFor(() -> "File Uploaded".equals(ShadowToast.getTextOfLatestToast()));

        String savedPath = settingsRow(login).getString(3);
        assertTrue(new File(savedPath).exists());
        // The saved path differs from the picked one, so Login keeps its own copy rather than the
        // original file.
        assertFalse(savedPath.equals(picture.getPath()));
        // The fake storage hands back a file: URL, which can be read back directly.
        assertTrue(login.getImageUri().startsWith("file:"));
        try (InputStream uploaded = new URL(login.getImageUri()).openConnection().getInputStream()) {
            // The uploaded bytes match the saved copy in length, which shows it is that copy that
            // gets uploaded.
            assertEquals(new File(savedPath).length(), uploaded.readAllBytes().length);
        }
    }

    @Test
    public void returningUserGoesStraightToTheMainScreenOnlyWhenRegistered() {
        // signedInAndRegistered prepares a user with a name, so Login goes straight on to
        // MainActivity.
        signedInAndRegistered(NUMBER, "Mona");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Clearing the name and saving it through updateUserSettings makes the next launch stop at
        // the registration form and start nothing.
        Public.Companion.getUserSettings().setName("");
        Login.Companion.updateUserSettings(login);
        Login unnamed = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, unnamed.findViewById(R.id.registerLayout).getVisibility());
        assertEquals(null, shadowOf(unnamed).getNextStartedActivity());
    }

    @Test
    public void serverTimeSetsTheOffset() {
        // A one-day offset is planted first. The check passes only once Login has replaced it with
        // a value under one minute taken from the server time.
        Public.Companion.setTimeStampOffset(86_400_000L);
        Robolectric.buildActivity(Login.class).setup();
        waitFor(() -> Math.abs(Public.Companion.getTimeStampOffset()) < 60_000L);
    }
}

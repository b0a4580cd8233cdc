/*
 * Robolectric tests of the login, registration and profile image screens, using helpers inherited
 * from JobsBase to reach the server. Each test drives the real activities by clicking views and
 * following the intents they start. It then checks the stored preferences and asks the server
 * directly, with post and the stored token, whether the change took effect. The login helper fills
 * the three credential fields, and the pick helper delivers a chosen image, so the tests that
 * follow them start from a known screen state.
 */
package it.soldenex.technews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AccountTest extends JobsBase {

    /**
     * Opens settings, taps its login button, follows the started intent to LoginActivity and fills
     * the three fields.
     */
    static LoginActivity login(String name, String email, String password) {
        SettingsActivity s = SettingsTest.settings();
        click(s, R.id.loginBtn);
        LoginActivity login = next(s, LoginActivity.class);
        ((EditText) login.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        return login;
    }

    /**
     * Null when the app stored no token.
     */
    static String token() {
        return SettingsTest.prefs().getString("token", null);
    }

    // Job 15: logging in stores the user's token and the flag, then closes the screen.
    @Test
    public void logsIn() throws Exception {
        LoginActivity login = login("", "mario@example.it", "mario123");
        click(login, R.id.loginBtn);
        // The request runs in a background task, so the test waits for the screen to finish before
        // reading preferences.
        waitUntil(login::isFinishing);
        assertEquals("true", SettingsTest.prefs().getString("isUserLogged", null));
        // Proves the stored token works: the favorites listed with it start with the row whose id
        // is "2".
        assertEquals("2", post("/favorite", "device=ios_phone&favorite=1", token()).getJSONArray("rows").getJSONObject(0).getString("id"));
    }

    // Job 15: registering a new user logs it in the same way.
    @Test
    public void registers() {
        LoginActivity login = login("Luca Verdi", "luca@example.it", "luca123");
        click(login, R.id.registerBtn);
        waitUntil(login::isFinishing);
        assertEquals("true", SettingsTest.prefs().getString("isUserLogged", null));
        // The new token can add a favorite, and a direct /login with the same credentials
        // succeeds.
        assertEquals(1, post("/insert/favorite", "news_id=1&tipo=1", token()).optInt("success"));
        assertEquals(1, post("/login", "email=luca@example.it&password=luca123", null).optInt("success"));
    }

    // Job 15 fault: a wrong password shows the server's message and stores nothing.
    @Test
    public void wrongPassword() {
        LoginActivity login = login("", "mario@example.it", "sbagliata");
        click(login, R.id.loginBtn);
        assertEquals("Email o password non corretti", dialogMessage());
        assertFalse(login.isFinishing());
        // Neither the token nor the logged-in flag was written.
        assertNull(token());
        assertNull(SettingsTest.prefs().getString("isUserLogged", null));
    }

    /**
     * Opens the profile screen from settings, taps the image button and answers its image picker
     * request with these bytes.
     */
    static ProfileActivity pick(byte[] bytes) {
        SettingsActivity s = SettingsTest.settings();
        click(s, R.id.changeProfileBtn);
        ProfileActivity profile = next(s, ProfileActivity.class);
        click(profile, R.id.chooseImageBtn);
        ShadowActivity.IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        Uri uri = Uri.parse("content://media/external/images/7");
        // The shadow content resolver serves the bytes for this uri, so the screen reads them as a
        // picked file.
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(profile).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        return profile;
    }

    // Job 16: the picked image is uploaded and the server serves it at the answered address.
    @Test
    public void uploadsProfileImage() throws Exception {
        logIn("mario@example.it", "mario123");
        byte[] bytes = "immagine-del-profilo".getBytes("UTF-8");
        pick(bytes);
        // A fresh login returns the profile with the image address the server now holds.
        String image = post("/login", "email=mario@example.it&password=mario123", null)
                .getJSONObject("user_profile").getString("image");
        assertTrue(image.startsWith(API + "/user/image/1"));
        try (InputStream in = new URL(image).openStream()) {
            // The served file must equal the uploaded bytes.
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    // Job 16 fault: with a token the server no longer knows, the upload answers success 0 and the screen prompts login.
    @Test
    public void uploadWithoutLogin() {
        String token = logIn("mario@example.it", "mario123");
        // Deleting the user leaves the app holding a token the server no longer accepts.
        post("/user/delete", "", token);
        ProfileActivity profile = pick(new byte[]{1, 2, 3});
        assertEquals("Devi essere loggato per poter cambiare l'immagine del profilo.", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog must open LoginActivity.
        next(profile, LoginActivity.class);
    }
}

/*
 * Tests the settings screen, opened by settings() from the home menu, both logged out and logged
 * in. Logging in goes through JobsBase.logIn, which stores the token and the login flag itself, so
 * a fresh settings() call is needed to see that state. Navigation is checked through the started
 * intents, prompts through the latest dialog, and the server's state, such as a deleted account or
 * a removed mute, through the test's own post requests.
 */
package it.soldenex.technews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends JobsBase {

    /**
     * Each call starts a new home and walks the menu again, so the screen reads the preferences as
     * they are at that moment.
     */
    static SettingsActivity settings() {
        MainActivity home = start(MainActivity.class);
        click(home, R.id.menuToolbarIv);
        click(home, R.id.settingsBtn);
        return next(home, SettingsActivity.class);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // Job 13: logged out the button opens login; logged in it logs out, then opens login.
    @Test
    public void loginAndLogout() {
        SettingsActivity s = settings();
        assertEquals("Login", ((Button) s.findViewById(R.id.loginBtn)).getText().toString());
        click(s, R.id.loginBtn);
        next(s, LoginActivity.class);
        logIn("mario@example.it", "mario123");
        // A new settings screen is opened after logIn, so its button is set from the stored login.
        s = settings();
        assertEquals("Logout", ((Button) s.findViewById(R.id.loginBtn)).getText().toString());
        click(s, R.id.loginBtn);
        // Logout stores "false" as a string and removes the token.
        assertEquals("false", prefs().getString("isUserLogged", null));
        assertNull(prefs().getString("token", null));
        next(s, LoginActivity.class);
    }

    // Job 13: deleting the account after the confirmation removes the user from the server.
    @Test
    public void deletesAccount() {
        logIn("mario@example.it", "mario123");
        SettingsActivity s = settings();
        click(s, R.id.deleteAccountBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        // The success message arrives in a dialog only after the server replies, so the test polls
        // its text.
        waitUntil(() -> dialogMessage().startsWith("Account eliminato correttamente"));
        // Logging in again with the same password must now fail, with success 0.
        assertEquals(0, post("/login", "email=mario@example.it&password=mario123", null).optInt("success"));
    }

    // Job 13: profile (logged in), muted users, the three links and the share of the app.
    @Test
    public void opensScreensLinksAndShare() {
        logIn("mario@example.it", "mario123");
        SettingsActivity s = settings();
        click(s, R.id.changeProfileBtn);
        next(s, ProfileActivity.class);
        // The ProfileActivity intent was consumed above, so this next reads the one for
        // BannedActivity.
        click(s, R.id.utentiSilenziatiBtn);
        next(s, BannedActivity.class);
        String[] links = new String[3];
        int[] ids = {R.id.otherAppsBtn, R.id.creditsBtn, R.id.privacyBtn};
        // Each click must start one VIEW intent; they are read in order, so links[i] belongs to
        // ids[i].
        for (int i = 0; i < 3; i++) {
            click(s, ids[i]);
            Intent view = shadowOf(s).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            links[i] = view.getDataString();
        }
        assertEquals("[https://app-news.example/link/playstore, https://www.company.example, "
                + "https://app-news.example/link/privacy]", Arrays.toString(links));
        click(s, R.id.shareBtn);
        Intent share = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Scarica ora quest'app: https://app-news.example/link/playstore", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 14: the muted users are listed; removing one unmutes it on the server.
    @Test
    public void listsAndUnmutesUsers() throws Exception {
        String token = logIn("mario@example.it", "mario123");
        // Mutes user 2 with the test's own request before the screen opens.
        post("/insert/ban", "user_id=2&tipo=1", token);
        SettingsActivity s = settings();
        click(s, R.id.utentiSilenziatiBtn);
        BannedActivity banned = next(s, BannedActivity.class);
        ListView list = banned.findViewById(R.id.bannedListView);
        assertEquals(Arrays.asList("Giulia Bianchi|Rimuovi|"), rows(list));
        // Clicks the remove button of row 0, then confirms the dialog that it opens.
        list.getAdapter().getView(0, null, list).findViewById(R.id.removeBtn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The row goes only after the server replies, so the test waits for an empty list.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        // With no body this is a GET; its rows hold the user's muted users and must now be empty.
        assertEquals(0, post("/ban", null, token).getJSONArray("rows").length());
    }

    // Login gates without a token: change profile, delete account and muted users prompt login and send nothing.
    @Test
    public void loginGates() {
        SettingsActivity s = settings();
        click(s, R.id.changeProfileBtn);
        assertEquals("Devi essere loggato per poter accedere a questa sezione", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        next(s, LoginActivity.class);
        click(s, R.id.deleteAccountBtn);
        assertEquals("Devi essere loggato prima di poter eliminare l'account", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        next(s, LoginActivity.class);
        click(s, R.id.utentiSilenziatiBtn);
        BannedActivity banned = next(s, BannedActivity.class);
        assertEquals("Devi essere loggato per poter accedere a questa sezione", dialogMessage());
        // Without a token the muted list never gets an adapter.
        assertNull(((ListView) banned.findViewById(R.id.bannedListView)).getAdapter());
        press(AlertDialog.BUTTON_POSITIVE);
        next(banned, LoginActivity.class);
    }
}

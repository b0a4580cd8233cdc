/*
 * Robolectric tests for the chat box screen, which is opened from the home toolbar. They cover its
 * message list, the online-user count, sending, refreshing, paging on scroll, the blinking online
 * dot and push-token registration. Each test sets up server state through post and write and
 * drives the screen with clicks or a hand-fired scroll listener. It then compares the list rows,
 * in the form author|time|text| and newest first, or the server's replies with expected values.
 */
package it.soldenex.technews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import it.soldenex.technews.utils.RegistrationIntentService;

import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ChatBoxTest extends JobsBase {

    /**
     * Starts the home screen and taps the chat toolbar icon, returning the chat box activity that
     * the tap launched.
     */
    static ChatBoxActivity open() {
        MainActivity home = start(MainActivity.class);
        click(home, R.id.chatBoxToolbarIv);
        return next(home, ChatBoxActivity.class);
    }

    static List<String> list(Activity a) {
        return rows((ListView) a.findViewById(R.id.chatBoxLv));
    }

    static String online(Activity a) {
        return ((TextView) a.findViewById(R.id.onlineUsersTxt)).getText().toString();
    }

    /**
     * Inserts a chat message under the given user's token; the chat box is news_id -1 throughout
     * these tests, and the text travels Base64-encoded from the platform default charset bytes.
     */
    static void write(String token, String text) {
        post("/insert/comment", "news_id=-1&text=" + Base64.getEncoder().encodeToString(text.getBytes()), token);
    }

    static void scrollToEnd(ListView lv) {
        // Takes the list's own scroll listener by reflection and calls it by hand, so the test
        // decides which rows count as visible.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
        int n = lv.getAdapter().getCount();
        // Reports the last five rows as visible: with n = 10 the first visible row is 5, and 5 + 5
        // reaches the total, which is the end-of-list case the screen pages on.
        l.onScroll(lv, n - 5, 5, n);
        // Going idle follows the scroll as a real fling would end; settle then lets any page load
        // finish.
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    @Test // job 12: messages newest first with the online count; a logged-in user sends one
    public void messagesAndSend() {
        // A poll from another device's token happens before the screen opens; the count asserted
        // below is still one active user.
        post("/comments", "news_id=-1&risposta=0&page=1&firebase_token=altro-telefono", null);
        logIn("mario@example.it", "mario123");
        ChatBoxActivity c = open();
        assertEquals("Utenti attivi: 1", online(c));
        // Two seeded messages, newest first: 08:12 comes before 08:00.
        assertEquals(List.of("Giulia Bianchi|14/03 08:12|Ciao Mario, hai visto il nuovo pieghevole?|", "Mario Rossi|14/03 08:00|Buongiorno a tutti!|"), list(c));
        ((EditText) c.findViewById(R.id.commentEditText)).setText("Sì, bellissimo >>");
        click(c, R.id.sendCommentBtn);
        // The new message joins at the top; its time is matched loosely because it depends on the
        // clock.
        assertEquals(3, list(c).size());
        assertTrue(list(c).get(0).matches("Mario Rossi\\|.*\\|Sì, bellissimo >>\\|"));
    }

    @Test // job 12: refresh shows what others wrote meanwhile
    public void refresh() {
        String giulia = logIn("giulia@example.it", "giulia123");
        ChatBoxActivity c = open();
        write(giulia, "Nuovo messaggio");
        click(c, R.id.refreshIv);
        assertEquals(3, list(c).size());
        assertTrue(list(c).get(0).endsWith("|Nuovo messaggio|"));
    }

    @Test // rule: scrolling to the end while a refresh loads asks for no other page; the refresh replaces the list
    public void scrollDuringRefresh() {
        String giulia = logIn("giulia@example.it", "giulia123");
        ChatBoxActivity c = open();
        write(giulia, "Nuovo messaggio");
        // A bare performClick is used so the refresh is still in flight when the scroll reaches
        // the end.
        c.findViewById(R.id.refreshIv).performClick();
        scrollToEnd(c.findViewById(R.id.chatBoxLv));
        // Three rows, not the refresh plus an appended page: the scroll asked for nothing while
        // the refresh ran.
        assertEquals(3, list(c).size());
        assertTrue(list(c).get(0).endsWith("|Nuovo messaggio|"));
    }

    @Test // job 12: scrolling to the end loads and appends the next page, up to pagine_totali
    public void pagingOnScroll() {
        String giulia = logIn("giulia@example.it", "giulia123");
        // 23 new messages plus the 2 seeded make 25, so with 10 per page the pages hold 10, 10 and
        // 5.
        for (int i = 1; i <= 23; i++) {
            write(giulia, "Messaggio " + i);
        }
        ChatBoxActivity c = open();
        ListView lv = c.findViewById(R.id.chatBoxLv);
        assertEquals(10, list(c).size());
        scrollToEnd(lv);
        assertEquals(20, list(c).size());
        // Newest first, row 19 is the 20th newest: messages 23 down to 4.
        assertTrue(list(c).get(19).endsWith("|Messaggio 4|"));
        scrollToEnd(lv);
        assertEquals(25, list(c).size());
        assertTrue(list(c).get(24).endsWith("|Buongiorno a tutti!|"));
        // A scroll past the last page must open no new dialog and add no rows.
        Dialog last = ShadowDialog.getLatestDialog();
        scrollToEnd(lv);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(25, list(c).size());
    }

    @Test // job 12: the online dot blinks
    public void onlineDotBlinks() {
        ChatBoxActivity c = open();
        int first = c.findViewById(R.id.onlineIv).getVisibility();
        // Waits for the visibility to change and then change back, which is one full blink.
        waitUntil(() -> c.findViewById(R.id.onlineIv).getVisibility() != first);
        waitUntil(() -> c.findViewById(R.id.onlineIv).getVisibility() == first);
    }

    @Test // rule: the blinking ends with the screen
    public void blinkEndsWithTheScreen() {
        ActivityController<ChatBoxActivity> screen = Robolectric.buildActivity(ChatBoxActivity.class).setup();
        settle();
        screen.pause().stop().destroy();
        View dot = screen.get().findViewById(R.id.onlineIv);
        int shown = dot.getVisibility();
        // Waits at most 1.6 s; any blink after destroy would change the dot, so an unchanged
        // visibility shows the blinking stopped.
        long end = System.currentTimeMillis() + 1600;
        waitUntil(() -> dot.getVisibility() != shown || System.currentTimeMillis() > end);
        assertEquals(shown, dot.getVisibility());
    }

    @Test // rule: sending logged out, or with a token the server doesn't know, gives the login prompt
    public void sendNeedsLogin() {
        ChatBoxActivity c = open();
        click(c, R.id.sendCommentBtn);
        assertEquals("Devi essere loggato per poter inviare un commento.", dialogMessage());
        // Stores a token the server doesn't know while marking the user logged in, so the second
        // send reaches the server and is refused there.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("token", "scaduto").putString("isUserLogged", "true").commit();
        ((EditText) c.findViewById(R.id.commentEditText)).setText("Ciao");
        click(c, R.id.sendCommentBtn);
        assertEquals("Devi essere loggato per poter effettuare questa operazione", dialogMessage());
        // Neither refused send was stored: the chat still holds its two seeded messages.
        assertEquals(2, post("/comments", "news_id=-1&risposta=0&page=1", null).optJSONArray("rows").length());
    }

    @Test // job 17: RegistrationIntentService stores the device token and the chat box sends it
    public void pushRegistration() {
        MainActivity home = start(MainActivity.class);
        // MainActivity started the registration service on launch; the test runs that intent by
        // hand to store the device token.
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        String token = PreferenceManager.getDefaultSharedPreferences(home).getString("firebase_token", null);
        click(home, R.id.chatBoxToolbarIv);
        ChatBoxActivity c = next(home, ChatBoxActivity.class);
        assertEquals("Utenti attivi: 1", online(c));
        // Polling directly with that same token shows it counted as the one online user.
        assertEquals("1", post("/comments", "news_id=-1&risposta=0&page=1&firebase_token=" + token, null).optString("online_users"));
    }
}

/*
 * Robolectric tests for the comments screen of news item 1. They cover listing, sending, replying,
 * opening answers, reporting, muting, editing and deleting, plus the login gate on each action and
 * the interstitial counter. Each test logs in or not, taps views in rows built by the list's
 * adapter, and checks both the shown rows and what the server stores. server() reads stored
 * comments back as risposta:text pairs, so FIRST and ANSWER describe the seeded thread: one
 * top-level comment and one answer to comment 1.
 */
package it.soldenex.technews;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import it.soldenex.technews.server.NewsServer;
import it.soldenex.technews.utils.App;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class CommentsTest extends JobsBase {
    static final String FIRST = "0:Finalmente un pieghevole a un prezzo più umano!";
    static final String ANSWER = "1:Vero, ma aspettiamo le prove sulla batteria.";

    static CommentsActivity open() {
        // The news id travels as a string extra, the same form the detail screen's comment buttons
        // pass.
        return start(CommentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("news_id", "1"));
    }

    /**
     * Every login prompt shares this prefix, so tests pass only the action-specific ending, full
     * stop included where the screen has one.
     */
    static void gate(String what) {
        assertEquals("Devi essere loggato per poter " + what, dialogMessage());
    }

    static List<String> list(Activity a) {
        return rows((ListView) a.findViewById(R.id.commentsListView));
    }

    static void tap(Activity a, int row, int id) {
        ListView lv = a.findViewById(R.id.commentsListView);
        // Builds the row view straight from the adapter, so the tap works without the list having
        // laid out its children.
        lv.getAdapter().getView(row, null, lv).findViewById(id).performClick();
        settle();
    }

    static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.commentEditText)).setText(text);
        click(a, R.id.sendCommentBtn);
    }

    /**
     * Opens the edit dialog from the info panel, types the text and presses save; the dialog is
     * returned so a test can check it stayed open.
     */
    static AlertDialog edit(Activity a, String text) {
        click(a, R.id.modificaCommentoBtn);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.comment_edit_text)).setText(text);
        d.findViewById(R.id.saveBtn).performClick();
        settle();
        return d;
    }

    static List<String> server(String open, String token) {
        // risposta=0 returns the top-level comments; risposta=1 returns comment 1 followed by its
        // answers, as the FIRST, ANSWER lists below show.
        JSONArray rows = post("/comments", "news_id=1&risposta=" + open, token).optJSONArray("rows");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Contents are stored Base64-encoded; decoding as UTF-8 keeps accented letters such as
            // "più" comparable.
            out.add(r.optString("risposta") + ":" + new String(Base64.getDecoder().decode(r.optString("contenuto")), UTF_8));
        }
        return out;
    }

    @Test // job 11: the list from a detail's comments button; a logged-in user sends a comment
    public void listAndSendFromNewsDetail() {
        logIn("mario@example.it", "mario123");
        MainActivity home = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("activity", "image").putExtra("id", "1"));
        NewsDetailActivity detail = next(home, NewsDetailActivity.class);
        click(detail, R.id.commentsBtn);
        CommentsActivity c = next(detail, CommentsActivity.class);
        // A row reads author|date|text|Rispondi|answers toggle|, the toggle counting the one
        // seeded answer.
        assertEquals(List.of("Giulia Bianchi|14/03/2025 09:30|Finalmente un pieghevole a un prezzo più umano!|Rispondi|Mostra risposte (1)|"), list(c));
        send(c, "Bella notizia, grazie >>");
        // The new comment follows the seeded one at row 1, so this list runs oldest first, unlike
        // the chat box.
        assertTrue(list(c).get(1).matches("Mario Rossi\\|.*\\|Bella notizia, grazie >>\\|.*"));
        assertEquals(List.of(FIRST, "0:Bella notizia, grazie >>"), server("0", null));
    }

    @Test // job 11: sending logged out asks to log in and sends nothing
    public void sendLoggedOutPromptsLogin() {
        CommentsActivity c = open();
        send(c, "Ciao");
        gate("inviare un commento.");
        press(BUTTON_POSITIVE);
        // The prompt's positive button leads to the login screen.
        next(c, LoginActivity.class);
        assertEquals(List.of(FIRST), server("0", null));
    }

    @Test // job 11: reply to a comment, stored with risposta = that comment
    public void replyToComment() {
        logIn("mario@example.it", "mario123");
        CommentsActivity c = open();
        // Tapping Rispondi on row 0 sets the reply target shown above the input.
        tap(c, 0, R.id.answerBtn);
        assertEquals("In risposta a: Giulia Bianchi", ((TextView) c.findViewById(R.id.answerToUserTxt)).getText().toString());
        send(c, "Sono d'accordo");
        // Stored with risposta 1, the id of Giulia's comment, after the existing answer.
        assertEquals(List.of(FIRST, ANSWER, "1:Sono d'accordo"), server("1", null));
        assertTrue(list(c).get(2).contains("|Sono d'accordo|"));
    }

    @Test // job 11: a comment's answers open after it and close again
    public void openAndCloseAnswers() {
        CommentsActivity c = open();
        tap(c, 0, R.id.showAnswersBtn);
        // While open, the toggle reads Chiudi risposte and the answer follows as row 1.
        assertTrue(list(c).get(0).endsWith("|Chiudi risposte|"));
        assertTrue(list(c).get(1).startsWith("Mario Rossi|14/03/2025 10:05|Vero, ma aspettiamo le prove sulla batteria.|"));
        tap(c, 0, R.id.showAnswersBtn);
        // A second tap on the same toggle collapses the answers back to one row.
        assertEquals(1, list(c).size());
    }

    @Test // job 11: report a comment and its author (info panel -> confirm -> SegnalaTask)
    public void reportCommentAndUser() {
        logIn("mario@example.it", "mario123");
        CommentsActivity c = open();
        // The info icon opens the panel with the report, mute, edit and delete buttons.
        tap(c, 0, R.id.infoIv);
        click(c, R.id.segnalaCommentoBtn);
        assertEquals("Sei sicuro di voler segnalare questo commento?", dialogMessage());
        press(BUTTON_POSITIVE);
        assertTrue(dialogMessage().startsWith("Segnalazione effettuata"));
        tap(c, 0, R.id.infoIv);
        click(c, R.id.segnalaUtenteBtn);
        press(BUTTON_POSITIVE);
        // The server logged one report of each kind: the comment by id and text, then its author,
        // user 2.
        assertEquals(List.of("comment 1: Finalmente un pieghevole a un prezzo più umano!", "user 2: testo segnalazione"), NewsServer.reports());
    }

    @Test // job 11: a muted user's comments vanish for the muter
    public void muteUser() {
        String token = logIn("mario@example.it", "mario123");
        CommentsActivity c = open();
        // Mario sends his own comment first so that something is left once Giulia's comments are
        // hidden.
        send(c, "Il mio commento");
        tap(c, 0, R.id.infoIv);
        click(c, R.id.silenziaUtenteBtn);
        press(BUTTON_POSITIVE);
        // Mario's ban list on the server now names user 2.
        assertEquals("2", post("/ban", null, token).optJSONArray("rows").optJSONObject(0).optString("banned_id"));
        // A freshly opened screen asks the server again and shows only Mario's comment.
        List<String> after = list(open());
        assertEquals(1, after.size());
        assertTrue(after.get(0).startsWith("Mario Rossi|"));
    }

    @Test // job 11: edit one's own comment; an empty edit sends nothing
    public void editOwnComment() {
        logIn("giulia@example.it", "giulia123");
        CommentsActivity c = open();
        tap(c, 0, R.id.infoIv);
        // The owner section of the info panel shows because Giulia wrote the comment on row 0.
        assertEquals(View.VISIBLE, c.findViewById(R.id.relativeInfoOwnerComment).getVisibility());
        edit(c, "Prezzo finalmente giusto >>");
        assertTrue(list(c).get(0).contains("|Prezzo finalmente giusto >>|"));
        assertEquals(List.of("0:Prezzo finalmente giusto >>"), server("0", null));
        tap(c, 0, R.id.infoIv);
        // An empty text leaves the same dialog open and the server's text unchanged.
        AlertDialog empty = edit(c, "");
        assertSame(empty, dialog());
        assertEquals(List.of("0:Prezzo finalmente giusto >>"), server("0", null));
    }

    @Test // job 11: delete one's own comment
    public void deleteOwnComment() {
        logIn("mario@example.it", "mario123");
        CommentsActivity c = open();
        // Opening the answers puts Mario's answer on row 1, the comment he may delete.
        tap(c, 0, R.id.showAnswersBtn);
        tap(c, 1, R.id.infoIv);
        click(c, R.id.eliminaCommentoBtn);
        assertEquals("Commento eliminato", dialogMessage());
        assertEquals(1, list(c).size());
        assertEquals(List.of(FIRST), server("1", null));
    }

    @Test // rule: logged out (token kept), report, mute, edit and delete show the login dialog and send nothing
    public void actionsNeedLogin() {
        String token = logIn("mario@example.it", "mario123");
        // Keeps the valid token but flags the user as logged out, so every block below must come
        // from the flag rather than from the server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("isUserLogged", "false").commit();
        CommentsActivity c = open();
        tap(c, 0, R.id.infoIv);
        click(c, R.id.segnalaCommentoBtn);
        // Both report buttons share the ending "segnalare un utente."
        gate("segnalare un utente.");
        click(c, R.id.segnalaUtenteBtn);
        gate("segnalare un utente.");
        click(c, R.id.silenziaUtenteBtn);
        gate("silenziare un utente.");
        tap(c, 0, R.id.showAnswersBtn);
        tap(c, 1, R.id.infoIv);
        click(c, R.id.modificaCommentoBtn);
        gate("modificare un commento.");
        click(c, R.id.eliminaCommentoBtn);
        gate("eliminare un commento.");
        // Nothing reached the server: no reports, no bans, and the thread unchanged.
        assertEquals(List.of(), NewsServer.reports());
        assertEquals(0, post("/ban", null, token).optJSONArray("rows").length());
        assertEquals(List.of(FIRST, ANSWER), server("1", null));
    }

    @Test // rule: with the server unreachable an edit changes nothing and the screen stays as it is
    public void editWithServerUnreachable() {
        logIn("giulia@example.it", "giulia123");
        CommentsActivity c = open();
        ((App) c.getApplication()).url = "http://127.0.0.1:1/api";
        tap(c, 0, R.id.infoIv);
        edit(c, "Nuovo testo");
        // The row keeps its old text, so the screen applies an edit only after the server answers.
        assertEquals(List.of("Giulia Bianchi|14/03/2025 09:30|Finalmente un pieghevole a un prezzo più umano!|Rispondi|Mostra risposte (1)|"), list(c));
        assertEquals(List.of(FIRST), server("0", null));
    }

    @Test // rule: success 0 from the server (it no longer knows the token) gives the login prompt
    public void unknownTokenPromptsLogin() {
        logIn("giulia@example.it", "giulia123");
        CommentsActivity c = open();
        tap(c, 0, R.id.showAnswersBtn);
        // Resetting the server forgets the login token while the screen still holds it, so each
        // request below gets success 0.
        NewsServer.reset();
        tap(c, 0, R.id.infoIv);
        edit(c, "Nuovo testo");
        gate("modificare un commento.");
        tap(c, 0, R.id.infoIv);
        click(c, R.id.eliminaCommentoBtn);
        gate("eliminare un commento.");
        tap(c, 1, R.id.infoIv);
        click(c, R.id.segnalaCommentoBtn);
        // Unlike the logged-out case, this report passes the confirm dialog and is refused by the
        // server, hence the different wording.
        press(BUTTON_POSITIVE);
        gate("effettuare una segnalazione");
        click(c, R.id.silenziaUtenteBtn);
        press(BUTTON_POSITIVE);
        gate("silenziare un utente.");
        send(c, "Ciao");
        gate("effettuare questa operazione");
        assertEquals(List.of(FIRST, ANSWER), server("1", null));
    }

    @Test // job 19: every Nth comments screen (N from /adv, stored by MainActivity) asks for an Audience Network interstitial
    public void interstitialEveryNthCommentsScreen() {
        start(MainActivity.class);
        App app = (App) RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        // Four openings: the counter goes 1, 2, then back to 0 when the ad is due, then 1; each ad
        // request is counted by its failure log line.
        for (int i = 0; i < 4; i++) {
            open();
            seen.add(app.comments_opened + ":" + ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Interstitial ad failed")).count());
        }
        assertEquals(List.of("1:0", "2:0", "0:1", "1:1"), seen);
    }
}

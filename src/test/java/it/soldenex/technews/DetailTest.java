/*
 * Robolectric tests for the news detail screen, reached from the home list, the home slider or a
 * push intent. They check the fields and buttons for each kind of item and the share, link,
 * comments and gallery intents. They also cover the slideshow's Taboola pages and its timer after
 * destroy, the favourite heart against the server, and the interstitial counter. Helpers read
 * texts, visibilities, the next started intent and the resource behind the heart, and they build
 * pager pages straight from their adapters.
 */
package it.soldenex.technews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubePlayerFragment;

import it.soldenex.technews.utils.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DetailTest extends JobsBase {

    private static NewsDetailActivity open(MainActivity home, int row) {
        ((ListView) home.findViewById(R.id.newsListView)).performItemClick(null, row, 0);
        settle();
        return next(home, NewsDetailActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static Intent started(Activity a) {
        // Each call takes the next started intent off Robolectric's queue, so a later call sees
        // the following intent or null.
        return shadowOf(a).getNextStartedActivity();
    }

    private static int heart(Activity a) {
        // Compares drawable resource ids rather than images: Robolectric records which resource
        // each drawable was created from.
        return shadowOf(a.findViewById(R.id.favoriteImage).getBackground()).getCreatedFromResId();
    }

    private static View page(ViewPager pager, int i) {
        // Instantiates the page into a throwaway parent, so pages that are off screen can be
        // checked too.
        return (View) pager.getAdapter().instantiateItem(new FrameLayout(pager.getContext()), i);
    }

    @Test // jobs 4-5: a list row opens its detail: title, category, date, text and the buttons
    public void listRowOpensDetail() {
        NewsDetailActivity d = open(start(MainActivity.class), 1);
        assertEquals("Presentato a Milano il nuovo smartphone pieghevole", text(d, R.id.titleTxt));
        assertEquals("Smartphone", text(d, R.id.categoryTxt));
        assertEquals("14/03/2025", text(d, R.id.dateTxt));
        assertTrue(text(d, R.id.newsTxt).startsWith("Il nuovo pieghevole arriva in Italia a 999 euro.\n"));
        // This item has no external link and no gallery, so both buttons are hidden.
        assertEquals(View.GONE, shown(d, R.id.extLinkBtn));
        assertEquals(View.GONE, shown(d, R.id.galleryBtn));
        click(d, R.id.shareBtn);
        Intent share = started(d);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title, a space and the item's web address.
        assertEquals("Presentato a Milano il nuovo smartphone pieghevole https://technews.example.it/news/1",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Commenti (2)", text(d, R.id.commentsBtn));
        // Both comment buttons open the comments screen for item 1, passing the id as a string.
        for (int id : new int[]{R.id.commentsBtn, R.id.commentBelowBtn}) {
            click(d, id);
            assertEquals("1", next(d, CommentsActivity.class).getIntent().getStringExtra("news_id"));
        }
        click(d, R.id.readOtherBtn);
        assertTrue(d.isFinishing());
    }

    @Test // job 4: a push (activity=image, id) opens its detail; the external link button opens the link
    public void pushOpensDetailWithExternalLink() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("activity", "image").putExtra("id", "7");
        // The push extras make MainActivity open the detail of item 7 on launch.
        NewsDetailActivity d = next(start(MainActivity.class, push), NewsDetailActivity.class);
        assertEquals("Nuovo processore: più veloce del 30% a parità di consumi", text(d, R.id.titleTxt));
        assertEquals("Leggi i test completi", text(d, R.id.extLinkBtn));
        click(d, R.id.extLinkBtn);
        Intent link = started(d);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.it/processore-test", link.getDataString());
    }

    @Test // rule: a push for a news item the server doesn't know opens the home alone
    public void pushForUnknownNewsOpensHomeOnly() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("activity", "image").putExtra("id", "999");
        MainActivity home = start(MainActivity.class, push);
        assertNull(started(home));
    }

    @Test // jobs 4, 6: the layout follows the item: plain image, video, slideshow with Taboola pages, poll, sponsored
    public void layoutFollowsTheKind() {
        MainActivity home = start(MainActivity.class);
        NewsDetailActivity plain = open(home, 1);
        // A plain item has the image view but no slideshow pager and no visible poll button.
        assertNotNull(plain.findViewById(R.id.detailIv));
        assertNull(plain.findViewById(R.id.slideshow_pager));
        assertEquals(View.GONE, shown(plain, R.id.sondaggioBtn));
        NewsDetailActivity video = open(home, 2);
        assertEquals("M7lc1UVf-VE", ((YouTubePlayerFragment) video.getFragmentManager()
                .findFragmentById(R.id.youtube_fragment)).getCuedVideo());
        NewsDetailActivity slides = open(home, 3);
        ViewPager pager = slides.findViewById(R.id.slideshow_pager);
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pages.append(page(pager, i).findViewById(R.id.taboola_view) != null ? "T" : "I");
        }
        // Four pages, one per tab: three images with the Taboola page at index 2.
        assertEquals("IITI", pages.toString());
        assertEquals(4, ((TabLayout) slides.findViewById(R.id.tab_layout)).getTabCount());
        NewsDetailActivity poll = open(home, 4);
        assertEquals(View.VISIBLE, shown(poll, R.id.sondaggioBtn));
        // A poll hides both comment buttons.
        assertEquals(View.GONE, shown(poll, R.id.commentsBtn));
        assertEquals(View.GONE, shown(poll, R.id.commentBelowBtn));
        NewsDetailActivity sponsored = open(home, 5);
        assertEquals("Meteo Italia", text(sponsored, R.id.appNameTxt));
        assertEquals("Gratis", text(sponsored, R.id.appPriceTxt));
    }

    @Test // rule: taboola_slide 0 adds no Taboola page; the slideshow stops turning once the detail is destroyed
    public void slideshowWithoutTaboolaStopsWithTheScreen() {
        MainActivity home = start(MainActivity.class);
        // taboola_slide 0 drops the Taboola page, leaving the three images.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("taboola_slide", "0").commit();
        ((ListView) home.findViewById(R.id.newsListView)).performItemClick(null, 3, 0);
        settle();
        // Builds the detail from the intent the home started, so the test holds its controller and
        // can destroy it.
        ActivityController<NewsDetailActivity> screen = Robolectric.buildActivity(NewsDetailActivity.class, started(home)).setup();
        settle();
        ViewPager pager = screen.get().findViewById(R.id.slideshow_pager);
        assertEquals(3, pager.getAdapter().getCount());
        screen.pause().stop().destroy();
        // Waits up to 3.5 s; had the pager turned after destroy, the current item would no longer
        // be 0.
        long end = System.currentTimeMillis() + 3500;
        waitUntil(() -> pager.getCurrentItem() != 0 || System.currentTimeMillis() > end);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test // jobs 4, 7: a slider item with gallery images opens GalleryActivity; a tap hides and shows its bar
    public void sliderItemOpensGallery() {
        MainActivity home = start(MainActivity.class);
        page(home.findViewById(R.id.pager), 3).performClick();
        settle();
        NewsDetailActivity d = next(home, NewsDetailActivity.class);
        assertEquals("Le prime immagini del nuovo telescopio spaziale", text(d, R.id.titleTxt));
        assertEquals(View.VISIBLE, shown(d, R.id.galleryBtn));
        click(d, R.id.galleryBtn);
        GalleryActivity g = next(d, GalleryActivity.class);
        ViewPager pager = g.findViewById(R.id.galleryPager);
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // texts collects each page's caption followed by "|".
            notes.append(texts(page(pager, i)));
        }
        assertEquals("Una galassia a spirale|Nebulosa nella costellazione di Orione|Ammasso di stelle giovani|", notes.toString());
        View image = page(pager, 0).findViewById(R.id.pagerImage);
        // Each tap on the image toggles the gallery's top bar: hidden, then shown again.
        image.performClick();
        assertEquals(View.GONE, shown(g, R.id.galleryTopBar));
        image.performClick();
        assertEquals(View.VISIBLE, shown(g, R.id.galleryTopBar));
    }

    @Test // job 8: logged in, the heart removes and adds the item on the server
    public void favouriteToggle() throws Exception {
        String token = logIn("mario@example.it", "mario123");
        NewsDetailActivity d = open(start(MainActivity.class), 2);
        // Item 2 is already Mario's favourite, so the heart starts as the favorite drawable.
        assertEquals(R.drawable.favorite, heart(d));
        click(d, R.id.favoriteImage);
        assertEquals("Notizia rimossa correttamente dai preferiti.", dialogMessage());
        assertEquals(R.drawable.favorite_toolbar, heart(d));
        // After removal the server holds no favourites for Mario.
        assertEquals(0, post("/favorite", "device=ios_phone&favorite=1", token).getJSONArray("rows").length());
        click(d, R.id.favoriteImage);
        assertTrue(dialogMessage().startsWith("Notizia aggiunta correttamente ai preferiti."));
        assertEquals("2", post("/favorite", "device=ios_phone&favorite=1", token).getJSONArray("rows")
                .getJSONObject(0).getString("id"));
    }

    @Test // job 8: logged out, or with a token the server refuses (success 0), the heart asks for the login
    public void favouriteNeedsLogin() {
        NewsDetailActivity d = open(start(MainActivity.class), 1);
        click(d, R.id.favoriteImage);
        assertEquals("Devi essere loggato per poter aggiungere una notizia ai preferiti.", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        next(d, LoginActivity.class);
        // An unknown token marked as logged in makes the server refuse the request with success 0.
        PreferenceManager.getDefaultSharedPreferences(d).edit()
                .putString("token", "scaduto").putString("isUserLogged", "true").commit();
        click(d, R.id.favoriteImage);
        // The server-side refusal's message lacks the final full stop of the logged-out prompt.
        assertEquals("Devi essere loggato per poter aggiungere una notizia ai preferiti", dialogMessage());
        // While the prompt is open the heart shows favorite_black; pressing OK sets it to
        // favorite_toolbar.
        assertEquals(R.drawable.favorite_black, heart(d));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.drawable.favorite_toolbar, heart(d));
        next(d, LoginActivity.class);
    }

    @Test // job 19: every Nth detail (admob_interstitial_news from /adv) restarts the counter
    public void interstitialCounter() {
        MainActivity home = start(MainActivity.class);
        StringBuilder counts = new StringBuilder();
        // Four openings of the same item: the counter reads 1, 2, then 0 when the ad is due, then
        // 1.
        for (int i = 0; i < 4; i++) {
            counts.append(((App) open(home, 1).getApplicationContext()).news_opened);
        }
        assertEquals("1201", counts.toString());
    }
}

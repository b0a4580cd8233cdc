/*
 * Drives MainActivity, the home screen, under Robolectric against the local NewsServer that
 * JobsBase starts. It checks the first news page, the slider and category list, paging on scroll,
 * the category filter, a start with the server unreachable, the slider after destroy and the
 * report mail. Each test starts the activity with start, acts through click or the list's own
 * listeners, and then settles, so background tasks and the main looper finish before the
 * assertions read the views. news strips the list's header rows, and scrollToBottom feeds the
 * scroll events that ask for the next page.
 */
package it.soldenex.technews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import it.soldenex.technews.utils.App;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends JobsBase {

    /**
     * rows has one entry per adapter position, headers included, so skipping getHeaderViewsCount
     * entries makes index 0 the first news item.
     */
    private static List<String> news(ListView list) {
        return rows(list).subList(list.getHeaderViewsCount(), list.getCount());
    }

    private static void scrollToBottom(ListView list) {
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        // Reports the last three rows as visible out of getCount. With 10 rows this gives first
        // visible 7, 3 visible and total 10, so first plus visible equals total, which is the
        // end-of-list case. The idle state change follows, and settle lets the page request
        // finish.
        listener.onScroll(list, list.getCount() - 3, 3, list.getCount());
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    // Job 1: ad settings, first page, slider with its Taboola page, categories, menu and overlay.
    @Test
    public void homeLoadsNewsSliderCategoriesAndMenu() {
        MainActivity home = start(MainActivity.class);
        List<String> news = news(home.findViewById(R.id.newsListView));
        // A row reads category|title|date|, because texts joins the row's text views with a bar
        // after each one.
        assertEquals(5, news.size());
        assertEquals("Smartphone|Presentato a Milano il nuovo smartphone pieghevole|14/03/2025|", news.get(0));
        assertEquals(3, ((App) home.getApplication()).admob_interstitial_news);

        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The page is instantiated into a throwaway FrameLayout only to inspect it. Position 2 is
        // the one that must hold the Taboola view.
        View taboola = (View) pager.getAdapter().instantiateItem(new FrameLayout(home), 2);
        assertTrue(taboola.findViewById(R.id.taboola_view) != null);

        assertEquals("Tutte le categorie|", rows(home.findViewById(R.id.categoryListView)).get(0));
        // Five rows: the "all" entry first, then four more.
        assertEquals(5, home.<ListView>findViewById(R.id.categoryListView).getCount());

        click(home, R.id.menuToolbarIv);
        assertEquals(View.VISIBLE, home.findViewById(R.id.menuLayout).getVisibility());
        click(home, R.id.relativeTransparentMenuLayout);
        assertEquals(View.GONE, home.findViewById(R.id.menuLayout).getVisibility());
    }

    // The home list marks videos only, not slideshows.
    @Test
    public void videoMarkShowsOnVideoItemsOnly() {
        MainActivity home = start(MainActivity.class);
        ListView list = home.findViewById(R.id.newsListView);
        int first = list.getHeaderViewsCount();
        View video = list.getAdapter().getView(first + 1, null, list);
        View slideshow = list.getAdapter().getView(first + 2, null, list);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_image).getVisibility());
        assertEquals(View.GONE, slideshow.findViewById(R.id.video_image).getVisibility());
    }

    // Job 2: scrolling to the bottom appends pages up to pagine_totali, then asks for no more.
    @Test
    public void scrollingAppendsPagesUpToTheLast() {
        MainActivity home = start(MainActivity.class);
        ListView list = home.findViewById(R.id.newsListView);
        scrollToBottom(list);
        // Each bottom scroll appends one page: 5 becomes 10, then 12 after the second scroll,
        // since index 11 exists, so the last page holds two.
        assertEquals(10, news(list).size());
        scrollToBottom(list);
        assertEquals("Videogiochi|Torneo di e-sport a Roma: vince la squadra italiana|03/03/2025|", news(list).get(11));
        // After the last page, another scroll must neither load more rows nor replace the scroll
        // listener; the same listener object and the count of 12 show both.
        AbsListView.OnScrollListener last = shadowOf(list).getOnScrollListener();
        scrollToBottom(list);
        assertSame(last, shadowOf(list).getOnScrollListener());
        assertEquals(12, news(list).size());
    }

    // Job 3: a category reloads the list from its first page, even after paging; "all" goes back.
    @Test
    public void categoryFilterReloadsFromFirstPage() {
        MainActivity home = start(MainActivity.class);
        ListView list = home.findViewById(R.id.newsListView);
        // Paging first shows that the filter restarts from page one instead of appending to the
        // ten loaded rows.
        scrollToBottom(list);
        click(home, R.id.filterBtn);
        assertEquals(View.VISIBLE, home.findViewById(R.id.categoryRelativeLayout).getVisibility());
        ListView categories = home.findViewById(R.id.categoryListView);
        // Position 1 is the first entry after "Tutte le categorie"; the test expects three news,
        // the third being the security update.
        categories.performItemClick(null, 1, 1);
        settle();
        assertEquals(View.GONE, home.findViewById(R.id.categoryRelativeLayout).getVisibility());
        List<String> smartphone = news(list);
        assertEquals(3, smartphone.size());
        assertTrue(smartphone.get(2).contains("Aggiornamento di sicurezza"));

        // Position 0, all categories, brings back the unfiltered first page of five, with a
        // Videogiochi item second.
        categories.performItemClick(null, 0, 0);
        settle();
        assertEquals(5, news(list).size());
        assertTrue(news(list).get(1).startsWith("Videogiochi"));
    }

    // With the server unreachable the home opens empty: no ad settings, so no Taboola page.
    @Test
    public void opensWithServerUnreachable() {
        ((App) RuntimeEnvironment.getApplication()).url = "http://127.0.0.1:1/api";
        // The url set above points at port 1 of the loopback, where nothing listens, so every
        // request the home makes fails from its first call.
        MainActivity home = start(MainActivity.class);
        assertEquals(0, news(home.findViewById(R.id.newsListView)).size());
        // Without ad settings the slider adapter has no pages at all, not even the Taboola one.
        assertEquals(0, home.<ViewPager>findViewById(R.id.pager).getAdapter().getCount());
    }

    // The slider stops turning once the home is destroyed.
    @Test
    public void sliderStopsWithTheScreen() {
        // Built directly instead of through start so that the controller stays at hand for the
        // lifecycle calls below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        ViewPager pager = screen.get().findViewById(R.id.pager);
        screen.pause().stop().destroy();
        // Waits up to 4.5 s. waitUntil returns early as soon as the page changes, so a turn after
        // destroy fails the assertion below.
        long end = System.currentTimeMillis() + 4500;
        waitUntil(() -> pager.getCurrentItem() != 0 || System.currentTimeMillis() > end);
        assertEquals(0, pager.getCurrentItem());
    }

    // Job 18: report by e-mail through a mail chooser, or the toast when no mail app exists.
    @Test
    public void reportByMailOpensChooserOrToast() {
        MainActivity home = start(MainActivity.class);
        click(home, R.id.segnalaBtn);
        // Robolectric by default does not check that an intent resolves, so the first tap starts a
        // chooser that wraps a message/rfc822 intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());

        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // second tap must end in the "provider mail" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(home, R.id.segnalaBtn);
        assertNotSame(null, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("provider mail"));
    }
}

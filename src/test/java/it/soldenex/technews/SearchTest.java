/*
 * Tests the search screen, reached from the home's search button; next checks that the home asked
 * for SearchActivity and starts it with that intent. One test reads the five-item feed shown at
 * start, runs a query, then taps a match and checks the detail screen it opens. The other test
 * shows that an empty query changes neither the adapter nor the number of shown dialogs.
 */
package it.soldenex.technews;

import static org.junit.Assert.*;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends JobsBase {

    private static SearchActivity openSearch() {
        MainActivity home = start(MainActivity.class);
        click(home, R.id.searchBtn);
        return next(home, SearchActivity.class);
    }

    @Test // job 10: the feed at start; a query shows only the matching news; a tap opens that item
    public void queryShowsMatchesAndOpensDetail() {
        SearchActivity s = openSearch();
        ListView list = s.findViewById(R.id.searchListView);
        assertEquals(5, list.getCount());
        assertEquals("Smartphone|Presentato a Milano il nuovo smartphone pieghevole|14/03/2025|", rows(list).get(0));
        ((SearchView) s.findViewById(R.id.searchView)).setQuery("smartphone", false);
        // setQuery with false only fills the field; the search button is what sends the query.
        click(s, R.id.searchBtn);
        assertEquals(Arrays.asList("Smartphone|Presentato a Milano il nuovo smartphone pieghevole|14/03/2025|",
                "Smartphone|Aggiornamento di sicurezza per milioni di smartphone|06/03/2025|"), rows(list));
        // Position 1 is the second match, so the detail screen must carry the security update's
        // title, and is_favorite "0".
        list.performItemClick(null, 1, 0);
        settle();
        NewsDetailActivity d = next(s, NewsDetailActivity.class);
        assertEquals("Aggiornamento di sicurezza per milioni di smartphone",
                ((TextView) d.findViewById(R.id.titleTxt)).getText().toString());
        assertEquals("0", d.getIntent().getStringExtra("is_favorite"));
    }

    @Test // job 10: an empty query sends no request and leaves the list as it is
    public void emptyQuerySendsNothing() {
        SearchActivity s = openSearch();
        ListView list = s.findViewById(R.id.searchListView);
        ListAdapter feed = list.getAdapter();
        // Any dialog shown during the search, such as a wait dialog, would raise this count.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((SearchView) s.findViewById(R.id.searchView)).setQuery("", false);
        click(s, R.id.searchBtn);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertSame(feed, list.getAdapter());
        assertEquals(5, list.getCount());
    }
}

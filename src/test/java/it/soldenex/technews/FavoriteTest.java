/*
 * A single Robolectric test of the favourites screen opened from the home menu. It first adds item
 * 1 on the server, then removes the top row through its icon and the confirm dialog. It checks the
 * list both before and after, and the server's list afterwards.
 */
package it.soldenex.technews;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class FavoriteTest extends JobsBase {

    // Job 9: the menu opens the user's favourites; removing one reloads the list and the server drops it.
    @Test
    public void listsAndRemovesFavourites() throws Exception {
        String token = logIn("mario@example.it", "mario123");
        // Adds item 1 to Mario's seeded favourite, item 2, giving two rows.
        post("/insert/favorite", "news_id=1&tipo=1", token);
        MainActivity home = start(MainActivity.class);
        click(home, R.id.menuToolbarIv);
        click(home, R.id.favoriteBtn);
        FavoriteActivity favorites = next(home, FavoriteActivity.class);
        ListView list = favorites.findViewById(R.id.favoriteListView);
        List<String> before = rows(list);
        assertEquals("[Videogiochi|Il trailer del gioco più atteso dell'anno|13/03/2025|, "
                + "Smartphone|Presentato a Milano il nuovo smartphone pieghevole|14/03/2025|]", before.toString());
        list.getAdapter().getView(0, null, list).findViewById(R.id.favoriteIv).performClick();
        assertEquals("Vuoi rimuovere questa notizia dai preferiti?", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // The list reloads after the confirm, so the test waits for one row rather than checking
        // at once.
        waitUntil(() -> rows(list).size() == 1);
        assertEquals(before.subList(1, 2), rows(list));
        JSONArray held = post("/favorite", "device=ios_phone&favorite=1", token).getJSONArray("rows");
        assertEquals(1, held.length());
        // Item 1 is the one left on the server, since row 0 was item 2.
        assertEquals("1", held.getJSONObject(0).getString("id"));
    }
}

/*
 * Shows the user's favourite news. onCreate colours the status bar, sets the toolbar and starts
 * the download, and the task reports back through OnCompleted. OnCompleted turns each returned row
 * into a News and sets a new FavoriteAdapter on the list. Calling downloadFavoriteList again
 * repeats the whole path and replaces the adapter, so the screen shows the most recent answer it
 * received. A cancelled download leaves the list as it was.
 */
package it.soldenex.technews;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import it.soldenex.technews.Adapter.FavoriteAdapter;
import it.soldenex.technews.Model.News;
import it.soldenex.technews.Task.DownloadFavoriteTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's favourite news. FavoriteAdapter calls downloadFavoriteList() again after a removal.
 */
public class FavoriteActivity extends AppCompatActivity implements FeedReaderListenerArrayList {

    /**
     * Set in onCreate before the first download, which reads the token from it.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar colour only takes effect when the translucent flag is cleared and the
            // window draws the system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        TextView toolbarTxt = findViewById(R.id.toolbar_text);
        toolbarTxt.setText("Preferiti");

        ImageView back = findViewById(R.id.backImage);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        downloadFavoriteList();
    }

    /**
     * The token is read on every call; without one the server answers an empty list.
     */
    public void downloadFavoriteList() {
        String token = preferences.getString("token", null);
        new DownloadFavoriteTask(this, this, token, ((App) getApplicationContext()).url + "/favorite").execute();
    }

    @Override
    public void OnCompleted(ArrayList<HashMap<String, String>> result, String tag) {
        ArrayList<News> favorites = new ArrayList<>();
        // Server field names map to News constructor arguments in order; a key missing from a row
        // gives null for that field.
        for (HashMap<String, String> row : result) {
            favorites.add(new News(row.get("id"), row.get("image"), row.get("titolo"), row.get("cat_titolo"),
                    row.get("data"), row.get("cat_colore"), row.get("sponsor"), row.get("is_sondaggio"),
                    row.get("video"), row.get("slideshow")));
        }
        ListView favoriteListView = findViewById(R.id.favoriteListView);
        // A new adapter replaces the old one instead of updating a list; the activity is passed
        // both as the context and as the owner that FavoriteAdapter calls back.
        favoriteListView.setAdapter(new FavoriteAdapter(this, favorites, this));
    }

    @Override
    public void OnCancelled(String error) {

    }
}

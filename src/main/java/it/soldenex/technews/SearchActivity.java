/*
 * Runs a search screen that starts a news download for the initial list as soon as it is created,
 * and starts a search download with the typed query when the search button is pressed. The
 * activity passes itself to each background task in the first two constructor places and
 * implements both listener callbacks. The list-shaped callback turns rows of string maps into News
 * items for the list view. A tap on a row starts a detail download for that row's id. The
 * single-map callback, when its success field is "1", decodes and cleans the fields and opens
 * NewsDetailActivity with them as extras.
 */
package it.soldenex.technews;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.soldenex.technews.Adapter.ListViewNewsAdapter;
import it.soldenex.technews.Model.News;
import it.soldenex.technews.Task.DownloadNewsDetailTask;
import it.soldenex.technews.Task.DownloadNewsHomeTask;
import it.soldenex.technews.Task.DownloadSearchTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;
import it.soldenex.technews.utils.HashMapTagListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends AppCompatActivity implements FeedReaderListenerArrayList, HashMapTagListener {

    private ListView searchListView;
    /**
     * Holds the App base address plus "/news" and is set in onCreate before the first task starts;
     * the row click handler builds its own local url with the same value instead of reading this
     * field.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        // The cast needs the application object to be an App instance, otherwise it throws
        // ClassCastException.
        url = ((App) getApplicationContext()).url + "/news";
        // The download starts before the status bar and the views are set up, so a result can only
        // be shown through the list callback, which finds the list view itself.
        new DownloadNewsHomeTask( this, this, "0", url, 1,true).execute();

        // setStatusBarColor exists only from API 21; clearing the translucent flag and enabling
        // system bar backgrounds is what lets the colour take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        // Declared final so the anonymous click listener below can capture it.
        final SearchView searchView = findViewById(R.id.searchView);

        Button searchBtn = findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                int length = searchView.getQuery().toString().length();

                // An empty query is ignored; the text is not trimmed, so a query made only of
                // spaces still starts a search.
                if(length>0)
                {
                    // The search address comes from the string resource rather than from App.url,
                    // and "search" is appended with no separator, so the resource value must
                    // supply its own trailing slash.
                    String searchUrl = getResources().getString(R.string.url) + "search";
                    System.out.println("INVOCO SEARCH CON "+ searchView.getQuery().toString());
                   // The query is read from the view again here, so it is whatever the field holds
                   // at click time.
                   new DownloadSearchTask(SearchActivity.this,SearchActivity.this,searchView.getQuery().toString(), searchUrl).execute();

                }

            }
        });

        // Toolbar text
        TextView toolbarText = findViewById(R.id.toolbarText);
        toolbarText.setText("Cerca");

        // Toolbar back button
        ImageView back = findViewById(R.id.backImage);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The favourite icon shared by the toolbar layout has no use here and is removed from
        // layout entirely.
        ImageView heartImage = findViewById(R.id.favoriteImage);
        heartImage.setVisibility(View.GONE);

    }


    /**
     * Each map becomes one News item in the same order, so adapter position i matches list index
     * i; the click handler below relies on this to find the id. A key missing from a map gives a
     * null field, and the tag argument is not read.
     */
    @Override
    public void OnCompleted( final ArrayList<HashMap<String, String>> list, String tag) {

        ArrayList<Object> searchItems = new ArrayList<Object>();

        for (int i = 0; i < list.size(); i++) {

            String image = list.get(i).get("image");
            String id = list.get(i).get("id");
            String titolo = list.get(i).get("titolo");
            String cat_titolo = list.get(i).get("cat_titolo");
            String data = list.get(i).get("data");
            String cat_colore = list.get(i).get("cat_colore");
            String sponsor = list.get(i).get("sponsor");
            String is_sondaggio = list.get(i).get("is_sondaggio");
            String video = list.get(i).get("video");
            String slideshow = list.get(i).get("slideshow");

            searchItems.add(new News(id, image, titolo, cat_titolo, data, cat_colore, sponsor,is_sondaggio,video,slideshow));
        }

        // A new adapter replaces the old one on every call, so a search result replaces the home
        // rows instead of being appended to them.
        searchListView = findViewById(R.id.searchListView);
        ListViewNewsAdapter adapter = new ListViewNewsAdapter(this, searchItems,this);
        searchListView.setAdapter(adapter);

        // The listener captures this call's list, so a position always indexes the rows the
        // current adapter was built from.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                String news_id = list.get(position).get("id");
                System.out.println("NEWS CLICKED " + news_id);
                // This local url shadows the field but has the same value.
                String url = ((App) getApplicationContext()).url + "/news";
                new DownloadNewsDetailTask(SearchActivity.this,SearchActivity.this,news_id, url).execute();

            }
        });

    }


    /**
     * The detail screen is opened only after the success guard passes; every other field is copied
     * as received.
     */
    @Override
    public void OnCompleted(HashMap<String, String> hash, String tag) {

        String success = hash.get("success");
        if (!"1".equals(success)) return; // unknown news, or no answer from the server
        String token = hash.get("token");

        System.out.println("RESULT " + hash.toString());


        String titolo = hash.get("titolo");
        String cat_titolo = hash.get("cat_titolo");
        String cat_colore = hash.get("cat_colore");
        String data = hash.get("data");
        String ext_link_flag = hash.get("ext_link_flag");
        String is_preferito = hash.get("is_favorite");
        String gallery = hash.get("gallery");
        String contenuto = hash.get("contenuto");
        String app_price = hash.get("app_price");
        String video = hash.get("video");
        String image = hash.get("image");
        String sondaggio = hash.get("sondaggio");
        String ext_text = hash.get("ext_text");
        String ext_link = hash.get("ext_link");
        System.out.println("EXT LINK " + ext_link);
        String static_commenti = hash.get("static_commenti");
        String voce = hash.get("voce");
        String share = hash.get("share");
        String slideshow = hash.get("slideshow");
        String sponsor = hash.get("sponsor");
        String app_icon = hash.get("app_icon");
        String app_url = hash.get("app_url");
        String app_name = hash.get("app_name");
        String news_id = hash.get("news_id");

        // The title arrives Base64-encoded and the body as HTML; Html.fromHtml followed by
        // toString keeps only the text, so tags and links are dropped before the detail screen
        // gets it.
        titolo = decodeBase64(titolo);
        contenuto = Html.fromHtml(contenuto).toString();

        // The extras keep the server key names, except that titolo is sent as "title".
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("title", titolo);
        intent.putExtra("cat_titolo", cat_titolo);
        intent.putExtra("data", data);
        intent.putExtra("contenuto", contenuto);
        intent.putExtra("image", image);
        intent.putExtra("static_commenti", static_commenti);
        intent.putExtra("cat_colore", cat_colore);
        intent.putExtra("ext_link_flag", ext_link_flag);
        intent.putExtra("ext_text", ext_text);
        intent.putExtra("ext_link", ext_link);
        intent.putExtra("gallery", gallery);
        intent.putExtra("sponsor", sponsor);
        intent.putExtra("app_icon", app_icon);
        intent.putExtra("app_url", app_url);
        intent.putExtra("app_price", app_price);
        intent.putExtra("app_name", app_name);
        intent.putExtra("share", share);
        intent.putExtra("slideshow", slideshow);
        intent.putExtra("video", video);
        intent.putExtra("sondaggio", sondaggio);
        intent.putExtra("is_favorite", is_preferito);
        intent.putExtra("news_id", news_id);
        startActivity(intent);

    }


    @Override
    public void OnCancelled(String error) {

    }

    /**
     * Encodes the string as UTF-8, Base64-decodes those bytes with the DEFAULT flags, and builds a
     * String using the platform default charset. For example, "Q2lhbw==" decodes to "Ciao". If the
     * encoding step throws, data is still the zero-length array, so the method returns an empty
     * string.
     */
    private String decodeBase64(String string) {

        byte[] data = new byte[0];

        try {
            data = Base64.decode(string.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {

        }

        return  new String(data);
    }

}

package it.soldenex.technews.utils;

import android.app.Application;

import it.soldenex.technews.R;

/**
 * Application object: the server base address and the counters the screens share.
 */
public class App extends Application {

    // R.string.url ends with '/', callers append paths such as "/news".
    public String url;
    public int pagine_totali;
    public int pagine_totali_chatbox;
    public int online_users;
    public int news_opened;
    public int comments_opened;
    public int admob_interstitial_news;
    public int facebook_intersitial_comments;

    @Override
    public void onCreate() {
        super.onCreate();
        String base = getString(R.string.url);
        url = base.substring(0, base.length() - 1);
    }
}

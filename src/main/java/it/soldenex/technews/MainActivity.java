/*
 * Runs the home screen of a news reader: onCreate prints the advertising id and the signing key
 * hashes, optionally fetches one news item named by the launch intent, then starts requests for ad
 * settings, the first news page, the slider and the categories, and wires the menu and category
 * overlays. Answers come back through the two OnCompleted methods: the map form stores ad settings
 * or opens NewsDetailActivity for one news item, and the list form fills the news list, the slider
 * header or the category panel depending on its source string. The fields page_count, cat_id and
 * reset are shared by downloadNewsList, the scroll loader, the category picker and onResume.
 * Together they choose the page and category of the next list request and whether its answer
 * replaces or extends newsArrayList. One native ad and Taboola slides are mixed into the lists as
 * extra entries.
 */
package it.soldenex.technews;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.taboola.android.Taboola;

import it.soldenex.technews.Adapter.AdapterViewPager;
import it.soldenex.technews.Adapter.CategoryListViewNewsAdapter;
import it.soldenex.technews.Adapter.ListViewNewsAdapter;
import it.soldenex.technews.Model.Category;
import it.soldenex.technews.Model.News;
import it.soldenex.technews.Model.TaboolaNews;
import it.soldenex.technews.Task.AdvTask;
import it.soldenex.technews.Task.DownloadCategoryTask;
import it.soldenex.technews.Task.DownloadNewsDetailTask;
import it.soldenex.technews.Task.DownloadNewsHomeTask;
import it.soldenex.technews.Task.DownloadSliderHomeTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;
import it.soldenex.technews.utils.HashMapTagListener;
import it.soldenex.technews.utils.RegistrationIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listener interfaces; each task started here is given this activity, and the
 * results handled below arrive through the OnCompleted methods.
 */
public class MainActivity extends AppCompatActivity implements FeedReaderListenerArrayList, HashMapTagListener {
    private ListView newsListView;
    private ProgressDialog progressDialog;
    private String homeUrl;
    /**
     * One-based page number of the news list; the scroll loader raises it, and the category picker
     * and onResume set it back to 1.
     */
    private int page_count = 1;
    private ViewPager viewPager;
    private ListViewNewsAdapter lvAdapter;
    /**
     * When true, the next list answer replaces newsArrayList and gets a new adapter instead of
     * being appended; the category picker and onResume set it, and the scroll loader clears it.
     */
    private boolean reset = false;
    private String categoryhomeUrl;
    private ListView categoryListView;
    private RelativeLayout relativeCategory;
    private RelativeLayout relativeTransparentLayout;
    /**
     * Category sent with every news list request; "0" is used for all categories, and the category
     * picker changes it.
     */
    private String cat_id = "0";
    /**
     * lastMinute is the minute of the hour of the latest list-type answer; onResume compares the
     * current minute with it to decide on a reload.
     */
    int currentMinute, lastMinute;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private RelativeLayout menuLayout, relativeTransparentMenuLayout;
    /**
     * Set once the first adapter is attached; together with reset it decides between notifying the
     * adapter and building a new one.
     */
    boolean listViewAdapterLoaded = false;

    /**
     * Holds News items plus the one native ad, hence the Object element type; the list adapter is
     * built over this same instance, so replacing it needs a new adapter.
     */
    private ArrayList<Object> newsArrayList = new ArrayList<>();
    /**
     * News items from the slider answer, with TaboolaNews entries inserted by addTaboolaSlide.
     */
    private ArrayList<Object> sliderArrayList;
    private UnifiedNativeAd nativeAd;
    /**
     * Becomes true at the first list answer; until then the scroll loader neither counts pages nor
     * requests more.
     */
    private Boolean downloadCompleted = false;

    /**
     * The first native ad that loads is kept in nativeAd and inserted into newsArrayList at
     * index_ads + ad_interval (5).
     */
    private int index_ads = 0, ad_interval = 5;
    /**
     * Taboola slide setting from the ad settings answer; while it is null, addTaboolaSlide falls
     * back to the stored preference.
     */
    private String taboola_slide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        editor = preferences.edit();

        Taboola.verifyIntegration(false);

        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on
        // AsyncTask's background executor; the id is only printed, and lookup failures are
        // ignored.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String idAdv = null;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this);
                    if (adInfo != null) {
                        idAdv = adInfo.getId();
                    }

                    System.out.println("AD ID " + idAdv);
                }
                //catch the exception
                catch (IOException e) {
                } catch (GooglePlayServicesRepairableException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                }
            }
        });

        try {
            // For each signing certificate of the package, prints the Base64 of its SHA-1 digest
            // ("SHA" is the JCA name for SHA-1); lookup and algorithm errors are ignored.
            PackageInfo info = getPackageManager().getPackageInfo("it.soldenex.technews", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // A launch intent whose "activity" extra is "image" (any case) fetches the news item with
        // the given id at once; its answer reaches the map OnCompleted, which opens
        // NewsDetailActivity.
        String activity = getIntent().getStringExtra("activity");
        String id = getIntent().getStringExtra("id");
        if (activity != null && activity.equalsIgnoreCase("image")) {

            String newsDetailUrl = ((App) getApplicationContext()).url + "/news";
            new DownloadNewsDetailTask(MainActivity.this, MainActivity.this, id, newsDetailUrl).execute();
        } else {
            System.out.println("NO PUSH O PUSH GENERICO");
        }

        String advUrl = ((App) getApplicationContext()).url + "/adv";
        // The answer to this request arrives as operation "adv" and sets the interstitial counts
        // and taboola_slide.
        new AdvTask(MainActivity.this, MainActivity.this, advUrl).execute();


        // setStatusBarColor exists from API 21 on; the translucent flag is cleared and the
        // bar-background flag added so that the color is actually drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colored status bar
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        //Notifiche

        startService(new Intent(this, RegistrationIntentService.class));

        // All four overlay panels start hidden; each panel has a transparent layout shown behind
        // it, and a tap on that layout hides both.
        relativeCategory = findViewById(R.id.categoryRelativeLayout);
        relativeCategory.setVisibility(View.GONE);

        relativeTransparentLayout = findViewById(R.id.relativeTransparentLayout);
        relativeTransparentLayout.setVisibility(View.GONE);

        relativeTransparentMenuLayout = findViewById(R.id.relativeTransparentMenuLayout);
        relativeTransparentMenuLayout.setVisibility(View.GONE);

        menuLayout = findViewById(R.id.menuLayout);
        menuLayout.setVisibility(View.GONE);

        // Kept in a field because the scroll loader and the category picker reuse it for later
        // requests.
        homeUrl = ((App) getApplicationContext()).url + "/news";

        // Starts with page 1 of category "0".
        downloadNewsList();

        String slideUrl = ((App) getApplicationContext()).url + "/slide";
        new DownloadSliderHomeTask(MainActivity.this, MainActivity.this, slideUrl).execute();

        categoryhomeUrl = ((App) getApplicationContext()).url + "/category";
        new DownloadCategoryTask(MainActivity.this, MainActivity.this, categoryhomeUrl).execute();

        ImageView menuToolbarIv = findViewById(R.id.menuToolbarIv);
        menuToolbarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeTransparentMenuLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
            }
        });

        Button settingsBtn = findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                relativeTransparentMenuLayout.setVisibility(View.GONE);

                //passa alla settings activity
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);

            }
        });

        relativeTransparentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeTransparentLayout.setVisibility(View.GONE);
                relativeCategory.setVisibility(View.GONE);
            }
        });

        relativeTransparentMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeTransparentMenuLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);

            }
        });

        // Swaps the menu for the category panel, hiding the menu and its backdrop.
        Button filtroBtn = findViewById(R.id.filterBtn);
        filtroBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeCategory.setVisibility(View.VISIBLE);
                relativeTransparentLayout.setVisibility(View.VISIBLE);
                relativeTransparentMenuLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
            }
        });

        Button favoriteBtn = findViewById(R.id.favoriteBtn);
        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                relativeTransparentMenuLayout.setVisibility(View.GONE);

                //passa alla favorite activity
                Intent intent = new Intent(MainActivity.this, FavoriteActivity.class);
                startActivity(intent);

            }
        });

        Button searchBtn = findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //passa alla search activity
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        //Chat Box
        ImageView chatBoxToolbarIv = findViewById(R.id.chatBoxToolbarIv);
        chatBoxToolbarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //CHATBOX
                Intent intent = new Intent(MainActivity.this, ChatBoxActivity.class);
                startActivity(intent);
            }
        });

        Button segnalaBtn = findViewById(R.id.segnalaBtn);
        segnalaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle e-mail; if
                // starting it throws ActivityNotFoundException, a toast is shown instead.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"segnalazioni@mail.example"});

                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(MainActivity.this, "Non hai installato nessun provider mail sul tuo smartphone.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Inserts the same TaboolaNews instance into sliderArrayList at taboola, 2·taboola, 4·taboola
     * and so on, while the index is below the current size, which grows by one after each insert;
     * it must run after sliderArrayList is filled. Example with taboola 2 and 10 news: inserts at
     * 2 (size 11), 4 (size 12) and 8 (size 13), then 16 stops the loop.
     */
    private void addTaboolaSlide() {
        // Without an ad settings answer the stored value is used, else no Taboola slides.
        if (taboola_slide == null) {
            taboola_slide = preferences.getString("taboola_slide", "0");
        }
        // A non-numeric setting makes Integer.valueOf throw NumberFormatException.
        int taboola = Integer.valueOf(taboola_slide);

        // Whichever value was used, from the answer or the preference, is written back, so a later
        // start has it even without an ad settings answer.
        editor.putString("taboola_slide", taboola_slide);
        editor.apply();

        TaboolaNews taboolaNews = new TaboolaNews();
        System.out.println("SIZE " + sliderArrayList.size());

        // Zero or a negative value means no slides; the doubling loop also needs a positive start
        // to move forward at all.
        if (taboola <= 0) {
            return;
        }

        // the insertion index doubles at each step
        for (int i = taboola; i < sliderArrayList.size(); i += i) {
            System.out.println("TABOOLA SLIDE INDEX " + i);
            sliderArrayList.add(i, taboolaNews);
        }
    }

    /**
     * Requests page page_count of category cat_id from homeUrl; callers set reset and page_count
     * first, as onResume does.
     */
    public void downloadNewsList() {
        System.out.println("INVOCO LISTA NEWS ");
        new DownloadNewsHomeTask(MainActivity.this, MainActivity.this, cat_id, homeUrl, page_count, true).execute();
    }

    @Override
    public void OnCompleted(HashMap<String, String> result, String operation) {

        if (operation.equalsIgnoreCase("adv")) {

            //qui abbiamo il risultato dell'adv
            System.out.println("RESULT ADV " + result);
            String admobValue = result.get("admob_interstitial_news");
            // Assigned even when other values are missing, so addTaboolaSlide may use a value this
            // branch did not store.
            taboola_slide = result.get("taboola_slide");
            System.out.println("TABOOLA SLIDe " + taboola_slide);

            System.out.println("ADMOB VALUE " + admobValue);
            String facebookValue = result.get("facebook_interstitial_comments");
            System.out.println("FACEBOOK VALUE " + facebookValue);

            // If any of the three values is missing, both interstitial counts become 3 and nothing
            // is stored; otherwise all are parsed, where a non-numeric value throws
            // NumberFormatException, and all three are saved as strings.
            if (admobValue == null || facebookValue == null || taboola_slide == null) {
                ((App) getApplicationContext()).admob_interstitial_news = 3;
                ((App) getApplicationContext()).facebook_intersitial_comments = 3;
            } else {
                ((App) getApplicationContext()).admob_interstitial_news = Integer.valueOf(admobValue);
                ((App) getApplicationContext()).facebook_intersitial_comments = Integer.valueOf(facebookValue);

                editor.putString("admob_interstitial_count", admobValue);
                editor.putString("facebook_interstitial_count", facebookValue);
                editor.putString("taboola_slide", taboola_slide);
                editor.apply();
            }

        } else {

            String success = result.get("success");
            if (!"1".equals(success)) return; // unknown news, or no answer from the server
            String token = result.get("token");

            System.out.println("RESULT " + result.toString());

            String title = result.get("titolo");
            String cat_titolo = result.get("cat_titolo");
            String id_cat_colore = result.get("cat_colore");
            String data = result.get("data");
            String ext_link_flag = result.get("ext_link_flag");
            String is_favorite = result.get("is_favorite");
            String gallery = result.get("gallery");
            String contenuto = result.get("contenuto");
            String app_price = result.get("app_price");
            String video = result.get("video");
            String image = result.get("image");
            String sondaggio = result.get("sondaggio");
            String ext_text = result.get("ext_text");
            String ext_link = result.get("ext_link");
            String static_commenti = result.get("static_commenti");
            String voce = result.get("voce");
            String share = result.get("share");
            String slideshow = result.get("slideshow");
            String sponsor = result.get("sponsor");
            String app_icon = result.get("app_icon");
            String app_url = result.get("app_url");
            String app_name = result.get("app_name");
            String news_id = result.get("news_id");

            // The title travels Base64-encoded; the content arrives as HTML and is reduced to
            // plain text before being passed on.
            String decodedTitle = decodeBase64(title);

            String nuovoContenuto = Html.fromHtml(contenuto).toString();

            // NewsDetailActivity gets every field as a string extra; keys missing from the map are
            // passed as null.
            Intent intent = new Intent(MainActivity.this, NewsDetailActivity.class);
            intent.putExtra("title", decodedTitle);
            intent.putExtra("cat_titolo", cat_titolo);
            intent.putExtra("data", data);
            intent.putExtra("contenuto", nuovoContenuto);
            intent.putExtra("image", image);
            intent.putExtra("static_commenti", static_commenti);
            intent.putExtra("cat_colore", id_cat_colore);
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

            System.out.println("IS FAVORITE SEND " + is_favorite);

            intent.putExtra("is_favorite", is_favorite);

            intent.putExtra("news_id", news_id);
            startActivity(intent);
        }
    }

    /**
     * Decodes a Base64 title into text, read with the platform default charset (UTF-8 on Android).
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
     * here; the empty array is returned only when the encoding lookup fails.
     */
    private String decodeBase64(String title) {
        byte[] data = new byte[0];

        try {
            data = Base64.decode(title.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {

        }
        return new String(data);
    }

    /**
     * Dispatches on the source string: "list" fills or extends the news list, "slider" builds the
     * header pager, and any other value is handled as the category list.
     */
    @Override
    public void OnCompleted(ArrayList<HashMap<String, String>> result, String sorgente) {

        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        // Recorded for every source, so slider and category answers also move the minute that
        // onResume compares against. Example: answer at 10:42, resume at 10:42 gives no reload,
        // resume at 10:43 gives one; only the minute of the hour counts, so 11:42 gives none.
        lastMinute = c.get(Calendar.MINUTE);

        if (sorgente.equalsIgnoreCase("list")) {

            // A new ArrayList is needed here because the previous adapter still points at the old
            // list; with reset true the adapter step below builds a new adapter too.
            if (reset) {
                newsArrayList = new ArrayList<>();
            }
            //Popolo la lista con risultato json
            for (int i = 0; i < result.size(); i++) {
                String id = result.get(i).get("id");
                String image = result.get(i).get("image");
                String title = result.get(i).get("titolo");

                System.out.println("TITOLO " + decodeBase64(title));

                String categoryTitle = result.get(i).get("cat_titolo");
                String newsData = result.get(i).get("data");
                String colorId = result.get(i).get("cat_colore");
                String sponsor = result.get(i).get("sponsor");
                String sondaggio = result.get(i).get("is_sondaggio");
                String video = result.get(i).get("video");
                String slideshow = result.get(i).get("slideshow");

                News news = new News(id, image, title, categoryTitle, newsData, colorId, sponsor, sondaggio, video, slideshow);
                newsArrayList.add(news);
            }

            downloadCompleted = true;

            System.out.println("LIST SIZE " + newsArrayList.size());

            // Called on every list answer; only the first native ad ever loaded is inserted, see
            // loadAdmobAds.
            loadAdmobAds();

            newsListView = findViewById(R.id.newsListView);
            // Replaces any earlier scroll listener; its fields hold the latest scroll figures, and
            // isScrollCompleted checks them when the scroll state changes.
            newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                private int currentVisibleItemCount;
                private int currentScrollState;
                private int currentFirstVisibleItem;
                private int totalItem;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    this.currentScrollState = scrollState;
                    this.isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    this.currentFirstVisibleItem = firstVisibleItem;
                    this.currentVisibleItemCount = visibleItemCount;
                    this.totalItem = totalItemCount;
                }

                private void isScrollCompleted() {
                    // True when the last row is on screen and scrolling has stopped. Example: 21
                    // rows, first visible 15, 6 visible gives 21 − 15 = 6, so the next page loads.
                    if (this.totalItem - this.currentFirstVisibleItem == this.currentVisibleItemCount
                            && this.currentScrollState == SCROLL_STATE_IDLE) {
                        /*** In this way I detect if there's been a scroll which has completed ***/
                        /*** do the work for load more date! ***/

                        if (downloadCompleted) {
                            page_count++;
                        }

                        System.out.println("PAGE COUNT " + page_count);

                        // With App.pagine_totali of 3, pages 2 and 3 are requested; further stops
                        // at the bottom raise page_count past 3 but request nothing. reset is
                        // cleared so the answer is appended to newsArrayList.
                        if (page_count <= ((App) getApplicationContext()).pagine_totali && downloadCompleted) {
                            reset = false;
                            new DownloadNewsHomeTask(MainActivity.this, MainActivity.this, cat_id, homeUrl, page_count, false).execute();
                        }
                    }
                }
            });

            // runOnUiThread runs the notification on the main thread whatever thread delivers this
            // callback; after a reset the list instance has changed, so a new adapter is set
            // instead.
            if (listViewAdapterLoaded && !reset) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        lvAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                lvAdapter = new ListViewNewsAdapter(MainActivity.this, newsArrayList, MainActivity.this);

                newsListView.setAdapter(lvAdapter);
                listViewAdapterLoaded = true;

            }


            newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    System.out.println("Cliccata news in posizione " + i);

                    // The list position counts the slider header added in the slider branch, so
                    // one is subtracted: position 1 is newsArrayList entry 0. The entry must be a
                    // News, not the native ad, for the cast to hold.
                    String id = ((News) newsArrayList.get(i - 1)).getId();

                    String url = ((App) getApplicationContext()).url + "/news";
                    new DownloadNewsDetailTask(MainActivity.this, MainActivity.this, id, url).execute();
                }
            });

        } else if (sorgente.equalsIgnoreCase("slider")) {
            System.out.println("SLIDER COUNT " + result.size());

            // Rebuilt on each slider answer; addTaboolaSlide follows the loop because its indexes
            // depend on the full news count.
            sliderArrayList = new ArrayList<>();
            //Popolo la lista con risultato json
            for (int i = 0; i < result.size(); i++) {
                String image = result.get(i).get("image");
                String id = result.get(i).get("id");
                String titolo = result.get(i).get("titolo");
                String categoryTitle = result.get(i).get("cat_titolo");
                String newsData = result.get(i).get("data");
                String colorId = result.get(i).get("cat_colore");
                String sponsor = result.get(i).get("sponsor");
                String sondaggio = result.get(i).get("is_sondaggio");
                String video = result.get(i).get("video");
                String slideshow = result.get(i).get("slideshow");

                News news = new News(id, image, titolo, categoryTitle, newsData, colorId, sponsor, sondaggio, video, slideshow);
                sliderArrayList.add(news);
            }

            addTaboolaSlide();

            LayoutInflater inflater = getLayoutInflater();
            View vw = inflater.inflate(R.layout.slider_layout, null);

            viewPager = vw.findViewById(R.id.pager);

            newsListView = findViewById(R.id.newsListView);
            // Each slider answer adds the pager view as a list header, which is why news clicks
            // subtract one from the position.
            newsListView.addHeaderView(vw);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;
            // A 16:9 height for the screen width less 30 pixels, in integer arithmetic; e.g. width
            // 1080 gives 1080·9/16 = 607, then 577.
            int height = (width * 9 / 16 - 30);

            params.width = width;
            params.height = height;

            AdapterViewPager adapterViewPager = new AdapterViewPager(MainActivity.this, sliderArrayList);

            viewPager.setAdapter(adapterViewPager);
            viewPager.setLayoutParams(params);

            final Handler handler = new Handler();
            final Runnable Update = new Runnable() {
                public void run() {
                    // Advances one page and wraps to the first after the last; with 5 pages,
                    // Taboola slides included, page 4 gives 5, which equals the count, so it moves
                    // to 0.
                    int currentPos = viewPager.getCurrentItem() + 1;
                    if (currentPos == viewPager.getAdapter().getCount())
                        currentPos = 0;

                    viewPager.setCurrentItem(currentPos, true);
                }
            };
            // The Timer thread only posts to the Handler. The Handler is bound to the looper of
            // the thread running this callback, so the ViewPager is changed there. The first move
            // comes after 4 s, then every 4 s.
            // The timer ends at its first tick after the activity is destroyed.
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (isDestroyed()) timer.cancel(); else handler.post(Update);
                }
            }, 4000, 4000);

        } else {
            //list category
            final ArrayList<Category> categoryArrayList = new ArrayList<>();

            //Popolo la lista con risultato json
            for (int i = 0; i < result.size(); i++) {
                String image = result.get(i).get("image");
                String id = result.get(i).get("id");
                String titolo = result.get(i).get("titolo");
                Category category = new Category(id, titolo, image);

                categoryArrayList.add(category);
            }

            //Carico gli elementi nel listview
            categoryListView = findViewById(R.id.categoryListView);
            CategoryListViewNewsAdapter adapter = new CategoryListViewNewsAdapter(MainActivity.this, categoryArrayList, MainActivity.this);
            categoryListView.setAdapter(adapter);

            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    //Handle click on listview item
                    if (position != 0) {
                        cat_id = categoryArrayList.get(position - 1).getCategoryId();

                    } else {
                        cat_id = categoryArrayList.get(position).getCategoryId();
                    }


                    relativeTransparentLayout.setVisibility(View.GONE);
                    relativeCategory.setVisibility(View.GONE);
                    //Aggiorno la ListView con la categoria scelta
                    reset = true;
                    // Every choice starts again from page 1; the all-categories row is cat_id "0".
                    page_count = 1;
                    if (position == 0) {
                        cat_id = "0";
                    }
                    // Fetched with reset true, so the list branch swaps in a new list and a new
                    // adapter.
                    new DownloadNewsHomeTask(MainActivity.this, MainActivity.this, cat_id, homeUrl, page_count, true).execute();
                }
            });
        }
    }

    /**
     * Initializes the Mobile Ads SDK and asks for up to three native ads; the load listener keeps
     * only the first, placing it in newsArrayList, and only logs the others.
     */
    public void loadAdmobAds() {
        MobileAds.initialize(MainActivity.this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_advanced_ad_unit_id));

        builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        if (nativeAd == null) {

                            nativeAd = unifiedNativeAd;
                            // index_ads only grows while nativeAd is null, so the insertion
                            // happens once per activity, at 0 + 5 = 5; List.add at index 5 needs
                            // at least five entries in newsArrayList at that moment.
                            index_ads += ad_interval;
                            System.out.println("INDEX ADS " + index_ads);

                            newsArrayList.add(index_ads, nativeAd);
                        } else {
                            System.out.println("NATIVE AD FAILED");
                        }
                    }
                });

        AdLoader adLoader = builder.withAdListener(
                new AdListener() {

                    @Override
                    public void onAdClosed() {
                        Toast.makeText(MainActivity.this, "native Ad failed", Toast.LENGTH_SHORT).show();
                        super.onAdClosed();
                    }
                }).build();

        // The second argument is the maximum number of ads to load; each one that loads calls the
        // listener above.
        adLoader.loadAds(new AdRequest.Builder().build(), 3);
    }

    /**
     * Fetches the detail of the slider entry at position; position indexes sliderArrayList
     * including the Taboola slides, so it must point at a News entry for the cast to hold.
     */
    public void openSliderItemClicked(int position) {
        System.out.println("Cliccata news in posizione " + position);

        String id = ((News) sliderArrayList.get(position)).getId();

        String url = ((App) getApplicationContext()).url + "/news";
        new DownloadNewsDetailTask(MainActivity.this, MainActivity.this, id, url).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        currentMinute = c.get(Calendar.MINUTE);
        System.out.println("CURRENT MIN " + currentMinute);

        // Reloads page 1 of the current category when the minute differs from that of the last
        // list-type answer. Right after onCreate, lastMinute is still 0 unless an answer has
        // arrived, so at any minute other than 0 a second page-1 request follows the one from
        // onCreate.
        if (currentMinute != lastMinute) {
            //aggiorno la home
            lastMinute = currentMinute;
            reset = true;
            page_count = 1;

            downloadNewsList();
        }
    }

    @Override
    public void OnCancelled(String source) {

    }
}

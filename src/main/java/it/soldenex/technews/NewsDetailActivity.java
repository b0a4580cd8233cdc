/*
 * Shows one article, with the screen layout picked from Intent extras: a sponsored app card, a
 * poll, a server-loaded slideshow, a YouTube video, or a plain article with an image. onCreate
 * fills every view from those extras and tints most controls with the category color. A counter
 * kept on the application object loads an interstitial ad every so many openings. A tap on the
 * favorite icon flips its state at once and starts a request, and the map-based OnCompleted then
 * confirms or rolls back, reading the attempted action from the shared tipo field. The list-based
 * OnCompleted turns downloaded rows into slides, mixes in Taboola slides and starts a timer that
 * advances the pager.
 */
package it.soldenex.technews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.squareup.picasso.Picasso;
import com.taboola.android.TaboolaWidget;

import it.soldenex.technews.Adapter.SlideShowImagesAdapter;
import it.soldenex.technews.Model.SlideShowImage;
import it.soldenex.technews.Model.TaboolaNews;
import it.soldenex.technews.Task.AddToFavoriteTask;
import it.soldenex.technews.Task.DownloadSlideShowTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;
import it.soldenex.technews.utils.FeedReaderListenerHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NewsDetailActivity extends AppCompatActivity implements FeedReaderListenerArrayList, YouTubePlayer.OnInitializedListener, FeedReaderListenerHashMap {

    /**
     * YouTube video id from the video extra. It is set only on the video branch and read once the
     * player has initialized.
     */
    private String video_id;
    private TaboolaWidget taboolaWidget;
    private ViewPager viewPager;
    private SharedPreferences preferences;
    private String news_id;
    /**
     * Current favorite state as "1" or "0", or null when the extra is absent. Each tap flips it
     * before the server answers.
     */
    private String is_favorite;
    /**
     * Last favorite action sent: "1" adds and "0" removes. OnCompleted reads it to pick its
     * message and to restore the icon, so it must keep its value between the request and its
     * result.
     */
    private String tipo = "0";
    private ImageView favoriteImage;
    /**
     * Set only on the poll branch, where it hides both comment buttons and shows the poll button
     * instead.
     */
    private Boolean isSondaggio = false;
    /**
     * Kept as a field so the load listener can check and show the same ad once it has loaded.
     */
    private InterstitialAd interstitial;
    /**
     * Slides for the pager: SlideShowImage entries with TaboolaNews entries inserted among them,
     * which is why the element type is Object.
     */
    private ArrayList<Object> slideshowArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String sponsor = getIntent().getStringExtra("sponsor");
        String sondaggio = getIntent().getStringExtra("sondaggio");
        String slideshow = getIntent().getStringExtra("slideshow");
        final String share = getIntent().getStringExtra("share");
        String video = getIntent().getStringExtra("video");
        // The sondaggio and sponsor extras must be numeric strings. Integer.valueOf throws
        // NumberFormatException when either is missing or not a number, before any layout is set.
        int sondaggio_int = Integer.valueOf(sondaggio);
        final int sponsor_int = Integer.valueOf(sponsor);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        news_id = getIntent().getStringExtra("news_id");

        ((App) getApplicationContext()).news_opened ++;

        // news_opened is held on the application object, so it counts openings across visits to
        // this screen. When it reaches admob_interstitial_news it resets to 0, so with a value of
        // 3 the 3rd, 6th and 9th openings each load an interstitial.
        if (((App) getApplicationContext()).news_opened == ((App) getApplicationContext()).admob_interstitial_news) {
            ((App) getApplicationContext()).news_opened = 0;
            loadAdmobInterstitial();
        }

        // The status bar color can only be set from Lollipop on, and older devices keep the
        // theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#26548A"));
        }


        // Branch order decides the layout when several extras apply: a positive sponsor wins over
        // a poll, a poll over a slideshow, and a slideshow over a video. Every layout must still
        // contain the views looked up after these branches, because all of them except the toolbar
        // are used without a null check.
        if(sponsor_int > 0) {
            setContentView(R.layout.detail_sponsored);
            TextView titoloTxt = (TextView) findViewById(R.id.appNameTxt);
            // The sponsored card takes its name, price, icon and install link from the app_
            // extras.
            titoloTxt.setText(getIntent().getStringExtra("app_name"));
            TextView prezzoTxt = (TextView) findViewById(R.id.appPriceTxt);
            prezzoTxt.setText(getIntent().getStringExtra("app_price"));
            final Button installBtn = (Button) findViewById(R.id.appInstallBtn);
            installBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // app_url is read at tap time and opened by whichever app handles that URL.
                    String app_url = getIntent().getStringExtra("app_url");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                    startActivity(browserIntent);
                }
            });
            String imageUri = getIntent().getStringExtra("app_icon");
            ImageView imageView = (ImageView) findViewById(R.id.detailIv);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;
            // Sizes the icon to a 16:9 box less 30 px, using integer math. A 1080 px wide screen
            // gives 1080 * 9 / 16 = 607, minus 30 = 577 px.
            int newHeight = (screenWidth * 9) / 16 - 30;
            System.out.println("HEIGHT " + newHeight);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, newHeight));
            // Picasso fills the resized view asynchronously, so the box keeps its size while the
            // image loads.
            Picasso.with(this).load(imageUri).into(imageView);
        } else if (sondaggio_int == 1 || sondaggio_int == 2) {
            setContentView(R.layout.detail_news);
            // The poll reuses the article layout but loads no image, and isSondaggio drives the
            // button swap further down.
            isSondaggio = true;
        } else if (slideshow != null && !slideshow.equalsIgnoreCase("0")) {
            setContentView(R.layout.detail_slideshow);
            String url = ((App) getApplicationContext()).url + "/slideshow";
            // The pager in this layout is set up only in the list-based OnCompleted, once slide
            // rows are available.
            new DownloadSlideShowTask(this, this, url, news_id, "slide").execute();
        } else if (video == null || video.equalsIgnoreCase("0")) {
            setContentView(R.layout.detail_news);
            ImageView imageView = (ImageView) findViewById(R.id.detailIv);
            String image = getIntent().getStringExtra("image");
            Picasso.with(this).load(image).into(imageView);
        } else {
            setContentView(R.layout.detail_video);
            video_id = getIntent().getStringExtra("video");
            YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment)
                getFragmentManager().findFragmentById(R.id.youtube_fragment);
            // Initialization is asynchronous. The player reports back through
            // onInitializationSuccess or onInitializationFailure, and the video is cued there.
            youTubePlayerFragment.initialize(PlayerConfig.API_KEY, this);
        }

        taboolaWidget = (TaboolaWidget) findViewById(R.id.taboola_view);
        taboolaWidget.setInterceptScroll(true);
        taboolaWidget.fetchContent();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Not every layout has a toolbar, so it is the one view here checked for null. Its title
        // is hidden because the layout shows its own title text.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Button shareBtn = (Button) findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the share extra as plain text to any app that accepts ACTION_SEND.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        Button readOtherBtn = (Button) findViewById(R.id.readOtherBtn);
        readOtherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading another article simply closes this screen.
                finish();
            }
        });

        TextView titoloTxt = (TextView) findViewById(R.id.titleTxt);
        titoloTxt.setText(getIntent().getStringExtra("title"));

        TextView categoryTxt = (TextView) findViewById(R.id.categoryTxt);
        String cat_titolo = getIntent().getStringExtra("cat_titolo");
        String cat_colore = getIntent().getStringExtra("cat_colore");
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(15);
        // cat_colore must be a hex color without the leading '#', such as 26548A. Color.parseColor
        // throws IllegalArgumentException otherwise, and the same value tints several controls
        // below.
        gradientDrawable.setColor(Color.parseColor("#" + cat_colore));
        categoryTxt.setBackground(gradientDrawable);
        categoryTxt.setText(cat_titolo);

        TextView dateTxt = (TextView) findViewById(R.id.dateTxt);
        dateTxt.setText(getIntent().getStringExtra("data"));

        TextView newsTxt = (TextView) findViewById(R.id.newsTxt);
        newsTxt.setText(getIntent().getStringExtra("contenuto"));

        final Button commentBelow = (Button) findViewById(R.id.commentBelowBtn);
        commentBelow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button and commentsBtn both open CommentsActivity for the same news_id.
                Intent goCommentsIntent = new Intent(NewsDetailActivity.this, CommentsActivity.class);
                goCommentsIntent.putExtra("news_id", news_id);
                startActivity(goCommentsIntent);
            }
        });

        final Button sondaggioBtn = (Button) findViewById(R.id.sondaggioBtn);
        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setCornerRadius(20);
        gradientDrawable1.setColor(Color.parseColor("#" + cat_colore));

        sondaggioBtn.setBackground(gradientDrawable1);

        final Button commentsBtn = (Button) findViewById(R.id.commentsBtn);

        // Button tint lists need Lollipop, so older versions keep the default button color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            commentsBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + cat_colore)));
        }

        commentsBtn.setText(getIntent().getStringExtra("static_commenti"));
        commentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goCommentsIntent = new Intent(NewsDetailActivity.this, CommentsActivity.class);
                goCommentsIntent.putExtra("news_id", news_id);
                startActivity(goCommentsIntent);
            }
        });

        // A poll has no comments: both comment buttons are removed from the layout and only the
        // poll button, in the category color, is shown.
        if (isSondaggio) {
            commentsBtn.setVisibility(View.GONE);
            commentBelow.setVisibility(View.GONE);
            sondaggioBtn.setVisibility(View.VISIBLE);
        } else {
            sondaggioBtn.setVisibility(View.GONE);
        }

        final String ext_link = getIntent().getStringExtra("ext_link");
        Button extLinkBtn = (Button) findViewById(R.id.extLinkBtn);
        // The external link button appears only for a non-empty ext_link. It is labeled with
        // ext_text and opened by whichever app handles the URL.
        if (ext_link != null && ext_link.length() > 0) {
            extLinkBtn.setVisibility(View.VISIBLE);
            GradientDrawable gradientDrawable2 = new GradientDrawable();
            gradientDrawable2.setCornerRadius(20);
            System.out.println("COLORE " + cat_colore);
            extLinkBtn.setText(getIntent().getStringExtra("ext_text"));
            gradientDrawable2.setColor(Color.parseColor("#" + cat_colore));
            extLinkBtn.setBackground(gradientDrawable2);
            extLinkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ext_link));
                    startActivity(browserIntent);
                }
            });
        } else {
            extLinkBtn.setVisibility(View.GONE);
        }

        final Button galleryBtn = (Button) findViewById(R.id.galleryBtn);
        String gallery = getIntent().getStringExtra("gallery");
        // When gallery is absent the button keeps its visibility from the layout, and a count of
        // zero or less hides it. A non-numeric value throws NumberFormatException.
        if(gallery != null) {
            int gallery_images = Integer.valueOf(gallery);
            if(gallery_images > 0) {
                galleryBtn.setVisibility(View.VISIBLE);
                galleryBtn.setBackgroundColor(Color.parseColor("#" + cat_colore));
                galleryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent goGalleryIntent = new Intent(NewsDetailActivity.this, GalleryActivity.class);
                        goGalleryIntent.putExtra("news_id", news_id);
                        startActivity(goGalleryIntent);
                    }
                });
            } else {
                galleryBtn.setVisibility(View.GONE);
            }
        }

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
        is_favorite = getIntent().getStringExtra("is_favorite");
        System.out.println("IS FAVORITE " + is_favorite);
        // Only an explicit "0" shows the not-favorite icon, while null or any other value shows
        // the favorite icon.
        if(is_favorite != null && is_favorite.equalsIgnoreCase("0")) {
            favoriteImage.setBackgroundResource(R.drawable.favorite_toolbar);
        } else {
            favoriteImage.setBackgroundResource(R.drawable.favorite);
        }
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving a favorite needs a logged-in user, read from preferences as the string
                // "true", and the stored token sent with the request.
                String isUserLogged = preferences.getString("isUserLogged", null);
                if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true")) {
                    String token = preferences.getString("token", null);
                    String url = ((App) getApplicationContext()).url + "/insert/favorite";
                    // The icon and state flip before the request so the user sees the change at
                    // once, and tipo records which way it went for the result handler.
                    if(is_favorite != null && is_favorite.equalsIgnoreCase("1")) {
                        tipo = "0";
                        is_favorite = "0";
                        favoriteImage.setBackgroundResource(R.drawable.favorite_toolbar);
                    } else {
                        tipo = "1";
                        is_favorite = "1";
                        favoriteImage.setBackgroundResource(R.drawable.favorite);
                    }
                    new AddToFavoriteTask(NewsDetailActivity.this, NewsDetailActivity.this, news_id, tipo, token, url).execute();
                } else {
                    // Without a login the favorite state is left as it is and a dialog offers the
                    // login screen. Cancel only closes the dialog.
                    new AlertDialog.Builder(NewsDetailActivity.this)
                            .setTitle("Attenzione")
                            .setMessage("Devi essere loggato per poter aggiungere una notizia ai preferiti.")
                            .setPositiveButton("Vai al Login", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent loginIntent = new Intent(NewsDetailActivity.this, LoginActivity.class);
                                    startActivity(loginIntent);
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.drawable.logo)
                            .show();
                }
            }
        });
        // The three outline buttons share one white drawable with a 6 px category-colored stroke,
        // so a change to gradientDrawable3 shows on all of them.
        String colore = "#" + cat_colore;
        readOtherBtn.setTextColor(Color.parseColor(colore));
        shareBtn.setTextColor(Color.parseColor(colore));
        commentBelow.setTextColor(Color.parseColor(colore));
        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setColor(Color.WHITE);
        gradientDrawable3.setCornerRadius(10);
        gradientDrawable3.setStroke(6, Color.parseColor(colore));
        readOtherBtn.setBackground(gradientDrawable3);
        shareBtn.setBackground(gradientDrawable3);
        commentBelow.setBackground(gradientDrawable3);
        View viewBlue = findViewById(R.id.view);
        viewBlue.setBackgroundColor(Color.parseColor(colore));
    }

    /**
     * Builds a new interstitial and shows it as soon as onAdLoaded fires, without waiting for any
     * user action. Each call replaces the ad held in interstitial.
     */
    public void loadAdmobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }
        });
    }

    public void displayInterstitial() {
        // Skips showing when the ad has not finished loading.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // A restored player keeps its own video, so the video is cued only on a fresh start, and
        // cueing does not autoplay.
        if (!wasRestored) {
            youTubePlayer.cueVideo(video_id);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

    }

    @Override
    public void OnCancelled(String requestTag) {

    }

    @Override
    public void OnCompleted(HashMap<String, String> result, String requestTag) {
        // Handles the reply to a favorite request. Success is the string "1", and any other or
        // missing value counts as failure.
        String success = result.get("success");
        String message = result.get("message");
        if(success != null && success.equalsIgnoreCase("1")) {
            System.out.println("TIPO " + tipo);
            String messaggio = "Notizia rimossa correttamente dai preferiti.";
            // tipo picks the message: "1" means the news was added, and anything else means it was
            // removed.
            if(tipo.equalsIgnoreCase("1")) {
                messaggio = "Notizia aggiunta correttamente ai preferiti. Puoi trovare tutte le news aggiunte ai preferiti nella sezione Impostazioni, in home page.";
            }
            new AlertDialog.Builder(NewsDetailActivity.this)
                    .setTitle("Perfetto")
                    .setMessage(messaggio)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.drawable.logo)
                    .show();
        } else {
            // On failure the icon is reset from tipo, the action that was attempted, and
            // is_favorite goes back to what it was.
            is_favorite = tipo.equalsIgnoreCase("1") ? "0" : "1";
            if(tipo.equalsIgnoreCase("1")) {
                favoriteImage.setBackgroundResource(R.drawable.favorite_black);
            } else {
                favoriteImage.setBackgroundResource(R.drawable.favorite);
            }
            // Every failure is reported as a missing login, and the button leads to the login
            // screen.
            new AlertDialog.Builder(NewsDetailActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Devi essere loggato per poter aggiungere una notizia ai preferiti")
                    .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Before login opens, the icon is set to the not-favorite image.
                            favoriteImage.setBackgroundResource(R.drawable.favorite_toolbar);
                            Intent loginIntent = new Intent(NewsDetailActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }
                    })
                    .setIcon(R.drawable.logo)
                    .show();
        }
    }

    @Override
    public void OnCompleted(ArrayList<HashMap<String, String>> result, String requestTag) {
        // Rebuilds the slide list from scratch on each result, and each row supplies image and
        // note keys.
        slideshowArrayList = new ArrayList<Object>();
        for(int i = 0; i < result.size(); i++) {
            String image = result.get(i).get("image");
            String note = result.get(i).get("note");
            SlideShowImage slideShowImage = new SlideShowImage(image, note);
            slideshowArrayList.add(slideShowImage);
        }
        // Taboola slides are inserted only after all images are in place, because their positions
        // are counted against the full list.
        addTaboolaSlide();
        viewPager = (ViewPager) findViewById(R.id.slideshow_pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int newHeight = (screenWidth * 9) / 16 - 30;
        params.width = screenWidth;
        // The pager gets the same 16:9-minus-30 px height as the sponsored icon, for example 577
        // px on a 1080 px wide screen.
        params.height = newHeight;
        viewPager.setAdapter(new SlideShowImagesAdapter(this, slideshowArrayList));
        viewPager.setLayoutParams(params);

        // Auto-advance the slideshow every 3 seconds, wrapping to the first slide
        final Handler handler = new Handler();
        // The Handler binds to the thread that runs this callback. The timer thread posts Update
        // to it, so page changes run there rather than on the timer thread.
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps after the last page. With 5 slides, from index 4 the next value is 5,
                // which equals the count, so it goes back to 0.
                int currentPage = viewPager.getCurrentItem() + 1;
                if (currentPage == viewPager.getAdapter().getCount()) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage, true);
            }
        };
        // The timer ends at its first tick after the activity is destroyed.
        final Timer swipeTimer = new Timer();
        // First move after 3 s, then every 3 s, on the timer's own background thread.
        swipeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isDestroyed()) swipeTimer.cancel(); else handler.post(Update);
            }
        }, 3000, 3000);
    }

    private void addTaboolaSlide() {
        // The taboola_slide preference must be numeric, and when it is absent no Taboola slides
        // are added. One TaboolaNews instance fills every inserted slot.
        String taboola_slide = preferences.getString("taboola_slide", null);
        if(taboola_slide != null) {
            int slide_taboola = Integer.valueOf(taboola_slide);
            TaboolaNews taboolaNews = new TaboolaNews();
            System.out.println("SIZE " + slideshowArrayList.size());
            // The index doubles each pass while the list grows by one. For example, 10 slides with
            // taboola_slide = 3 insert at 3 (size 11), then at 6 (size 12), and then stop, because
            // 12 is not below 12. Zero or less inserts nothing.
            for(;slide_taboola > 0 && slide_taboola < slideshowArrayList.size(); slide_taboola += slide_taboola) {
                System.out.println("TABOOLA SLIDE INDEX " + slide_taboola);
                slideshowArrayList.add(slide_taboola, taboolaNews);
            }
        }
    }
}

/*
 * Runs a paged chat screen: comments are fetched with GetChatBoxMessages and sent with
 * SendChatBoxTask, and both report back through the two OnCompleted callbacks. The list callback
 * rebuilds the comment list on page 1 and appends to it on later pages. A scroll listener requests
 * the next page once the last row is visible and the previous download has finished, guarded by
 * downloadCompleted and page_count. A successful send resets to page 1 and reloads, positionFocus
 * carries the row to select after each load, and blink() toggles an online indicator every 700 ms
 * until the activity is destroyed.
 */
package it.soldenex.technews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import it.soldenex.technews.Adapter.ChatBoxAdapter;
import it.soldenex.technews.Model.Comment;
import it.soldenex.technews.Task.GetChatBoxMessages;
import it.soldenex.technews.Task.SendChatBoxTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;
import it.soldenex.technews.utils.HashMapTagListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatBoxActivity extends AppCompatActivity implements HashMapTagListener, FeedReaderListenerArrayList {
    private EditText commentEditText;
    private String users;
    private InterstitialAd interstitialAd;
    private String text;
    private SharedPreferences preferences;
    private String token;
    private String news_id;
    private ChatBoxAdapter lvAdapter;
    private String sendCommentUrl;
    private ImageView onlineIv;
    private TextView onlineUsersTxt;
    private String firebase_token;

    private String answerToComment = "0";
    private int answerOpenedCommentPos = -1;
    private int infoPos = -1;
    /**
     * -1 means there is no explicit target: after a load the list goes to the top on first open
     * and to the last row otherwise. Any other value is selected once and then reset to -1.
     */
    private int positionFocus = -1; // settata a -1 di default

    private final String TAG = NewsDetailActivity.class.getSimpleName();

    /**
     * False while a page request is in flight. The scroll listener only increments page_count and
     * requests another page when it is true, so only one page is fetched at a time.
     */
    private Boolean downloadCompleted = false;
    /**
     * 1-based page number sent with each request; page 1 replaces the list, and higher pages
     * append to it.
     */
    private int page_count = 1;
    /**
     * Set once an adapter is attached, so that later pages refresh the existing adapter instead of
     * creating a new one.
     */
    private Boolean listViewAdapterLoaded = false;

    private ArrayList<Comment> commentsArrayList;
    private ListView commentsListView;

    private int pagine_totali= 0;

    /**
     * Makes the very first load without a focus target open at the top rather than at the last
     * row.
     */
    private Boolean firstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_box);

        preferences = PreferenceManager.getDefaultSharedPreferences(ChatBoxActivity.this);
        // Read once here for loading; the send handler reads it again, so a login done after
        // onCreate is picked up when sending.
        token = preferences.getString("token", null);
        sendCommentUrl = ((App) getApplicationContext()).url+"/insert/comment";
        firebase_token = preferences.getString("firebase_token", null);

        commentEditText = (EditText) findViewById(R.id.commentEditText);
        commentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentEditText, 0);
            }
        });

        ImageView refreshIv = (ImageView) findViewById(R.id.refreshIv);
        refreshIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh starts over from page 1 with a fresh list and asks for the top row to be
                // selected once the page arrives.
                page_count = 1;
                positionFocus = 0;
                commentsArrayList = new ArrayList<Comment>();

                getCommentsList();

            }
        });

        onlineIv = (ImageView) findViewById(R.id.onlineIv); // lampeggia di continuo, vedi blink()
        onlineUsersTxt = (TextView) findViewById(R.id.onlineUsersTxt);

        // Status bar colouring needs API 21 (LOLLIPOP); older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAW_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        Button sendCommentBtn = (Button) findViewById(R.id.sendCommentBtn);
        sendCommentBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Login is judged by the stored string "isUserLogged", compared case-insensitively
                // with "true"; any other value, or a missing one, shows the login dialog.
                String isUserLogged = preferences.getString("isUserLogged", null);
                if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true")){
                    text = commentEditText.getText().toString();
                    System.out.println("TEXT COMMENT "+text);
                    if(text.contains("//n")){
                        System.out.println("CONTIENE SLASH NNNNN");
                    }
                    byte[] data = null;
                    try {
                        // The text is sent as Base64 of its UTF-8 bytes. Base64.DEFAULT also wraps
                        // the output with line breaks, and incoming comment contents are decoded
                        // back by decodeBase64.
                        data = text.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {

                    }

                    token = preferences.getString("token", null);
                    String base64_text =  Base64.encodeToString(data, Base64.DEFAULT);

                    // The reply arrives in OnCompleted(HashMap, String). The field is cleared and
                    // the keyboard hidden right away, without waiting for that reply.
                    new SendChatBoxTask(ChatBoxActivity.this, ChatBoxActivity.this, base64_text, token, sendCommentUrl).execute();

                    commentEditText.setText("");
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                }
                else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ChatBoxActivity.this);
                    builder1.setTitle("Attenzione");
                    builder1.setMessage("Devi essere loggato per poter inviare un commento.");

                    builder1.setPositiveButton(
                            "Ok, vai al Login",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    Intent intent = new Intent(ChatBoxActivity.this, LoginActivity.class);
                                    intent.putExtra("from", "fromComments");
                                    startActivity(intent);

                                }
                            });

                    builder1.setNegativeButton(
                            "Annulla",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    builder1.setIcon(R.drawable.logo);
                    builder1.show();

                }
            }
        });

        ImageView imView = (ImageView) findViewById(R.id.backImage);
        imView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Loads page 1, since page_count starts at 1, and then starts the indicator loop.
        getCommentsList();


        blink();

    }

    /**
     * Initializes Audience Network, builds an interstitial and shows it from onAdLoaded as soon as
     * loading finishes; the other callbacks only log.
     */
    private void loadFacebookInterstitial() {
        AudienceNetworkAds.initialize(this);

        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);

        interstitialAd.loadAd();
    }

    /**
     * Requests page page_count of the comments from the app's base url plus "/comments"; the rows
     * come back in OnCompleted(ArrayList, String).
     */
    private void getCommentsList() {
        String url = ((App) getApplicationContext()).url+"/comments";

        new GetChatBoxMessages(ChatBoxActivity.this, ChatBoxActivity.this, "-1", "0", token, url, String.valueOf(page_count), firebase_token).execute();
        downloadCompleted = false; // no paging until this page arrives
    }

    @Override
    public void OnCompleted(HashMap<String, String> result, String operation) {
        if (result == null) return; // no answer from the server
        System.out.println("RESULT SEND COMMENT "+result.toString());
        String success = result.get("success");
        String message = result.get("message");
        // The operation string tells which request finished. Only the send reply "Invio commento" is
        // handled here.
        if(operation.equalsIgnoreCase("Invio commento")){
                // A success value of "1" reloads from page 1 with focus on row 0. Any other value,
                // including a missing one, is treated as a login problem and offers the login
                // screen.
                if (success != null && success.equalsIgnoreCase("1")) {
                    page_count = 1;
                    positionFocus = 0; // setto il focus zero
                    getCommentsList();

                } else {

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ChatBoxActivity.this);
                    builder1.setTitle("Attenzione");
                    builder1.setMessage("Devi essere loggato per poter effettuare questa operazione");

                    builder1.setPositiveButton(
                            "Ok, vai al login",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(ChatBoxActivity.this, LoginActivity.class);
                                    intent.putExtra("from", "fromComments");
                                    startActivity(intent);

                                }
                            });

                    builder1.setIcon(R.drawable.logo);
                    builder1.show();

                }

        }

    }

    // alterna la visibilità dell'indicatore online ogni 700 ms
    private void blink() {
        // The Handler is bound to the thread that calls blink(): onCreate and the posted runnable
        // both run on the main thread. So the visibility changes happen on the UI thread, and only
        // the sleep runs in the background.
        final Handler handler = new Handler();
        // Each cycle starts a new thread that sleeps 700 ms. The cycle ends once the activity is
        // destroyed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(700);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) return;
                        if (onlineIv.getVisibility() == View.VISIBLE) {
                            onlineIv.setVisibility(View.INVISIBLE);
                        } else {
                            onlineIv.setVisibility(View.VISIBLE);
                        }

                        blink();
                    }
                });
            }
        }).start();
    }

    /**
     * Decodes Base64 and builds a String from the bytes with the platform default charset; if the
     * UTF-8 conversion throws, the result is an empty string.
     */
    private String decodeBase64(String valueToDecode) {
        byte[] data = new byte[0];
        try {
            data = Base64.decode(valueToDecode.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {

        }

        return new String(data);
    }

    @Override
    public void OnCancelled(String result) {

    }

    /**
     * Receives one page of comment rows. On page 1 the list is replaced; on later pages the rows
     * are appended to the same list object.
     */
    @Override
    public void OnCompleted(ArrayList<HashMap<String, String>> result, final String operation) {
        System.out.println("PAGE COUNT "+page_count);

        String id = "";
        String profile = "";
        String data_short = "";
        String contenuto = "";
        String risposta = "";
        String autore_level = "";
        String owner = "";
        String count_risp = "";
        String autore_name = "";
        String autore_id = "";
        String like_status = "";
        String count_like = "";


        // Because page 1 starts a new list, both the first load and a refresh discard all earlier
        // pages.
        if(page_count == 1) {
            commentsArrayList = new ArrayList<Comment>();
        }
        System.out.println("LIST SIZE DOWNLOADED "+result.size());
        System.out.println("ARRAY SIZE "+commentsArrayList.size());

        for(int i=0; i<result.size(); i++) {

            id =  result.get(i).get("id");
            profile = result.get(i).get("profilo");
            data_short = result.get(i).get("data_short");
            contenuto = result.get(i).get("contenuto");

            if(contenuto != null){ //contenuto può essere null
                contenuto = decodeBase64(contenuto);
            }

            risposta = result.get(i).get("risposta");
            autore_level = result.get(i).get("autore_level");
            owner = result.get(i).get("owner");
            count_risp = result.get(i).get("count_risp");
            autore_name = result.get(i).get("autore_name");
            autore_id = result.get(i).get("autore_id");
            like_status = result.get(i).get("like_status");
            count_like = result.get(i).get("count_like");

            String data_long = result.get(i).get("data_short");

            Comment comment = new Comment(id, autore_name, profile, contenuto, data_short, autore_id, like_status, count_like, risposta, count_risp, owner, autore_level, data_long);

            commentsArrayList.add(comment);



        }

        // The online count comes from the shared App object, not from this response.
        users = "Utenti attivi: "+((App) getApplicationContext()).online_users;

        onlineUsersTxt.setText(users);

        // Marks the page as received, which lets the scroll listener ask for the next page again.
        downloadCompleted = true;

        commentsListView = (ListView) findViewById(R.id.chatBoxLv);

        // Each completed page installs a new scroll listener in place of the old one. onScroll
        // only records positions; the paging check runs when the scroll state changes.
        commentsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int totalItem;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;


            }

            /**
             * it is called when scroll is completed
             */
            private void isScrollCompleted() {
                // True when the last row is on screen and scrolling has stopped. For example, with
                // 20 rows, first visible 15 and 5 visible, 20 - 15 = 5 matches.
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE) {


                    positionFocus = currentFirstVisibleItem; //dove si è fermato lo scroll

                    if(downloadCompleted == true){
                        System.out.println("DOWNLOAD COMPLETED");

                        // page_count advances only after the previous page has arrived, so
                        // stopping at the bottom again during a download does not skip a page.
                        page_count++;

                    }

                    String url = ((App) getApplicationContext()).url+"/comments";
                    System.out.println("PAGE COUNT "+page_count);

                    // The next page is requested only up to App.pagine_totali_chatbox; past that,
                    // reaching the bottom issues no more requests.
                    if(page_count <= ((App) getApplicationContext()).pagine_totali_chatbox && downloadCompleted == true) {

                        new GetChatBoxMessages(ChatBoxActivity.this, ChatBoxActivity.this, "-1", "0", token, url, String.valueOf(page_count), firebase_token).execute();

                        downloadCompleted = false; //torna a true solo quando arriva onCompleted
                    }
                }
            }
        });

        // Page 1 always gets a fresh adapter over the new list. Later pages reuse the existing
        // adapter and only notify it, because their rows were appended to the same list object it
        // was built with.
        if(page_count == 1){
            lvAdapter = new ChatBoxAdapter(ChatBoxActivity.this, commentsArrayList, ChatBoxActivity.this);
            commentsListView.setAdapter(lvAdapter);
            listViewAdapterLoaded = true;
        } else if(listViewAdapterLoaded == false){//la prima volta
            lvAdapter = new ChatBoxAdapter(ChatBoxActivity.this, commentsArrayList, ChatBoxActivity.this);
            commentsListView.setAdapter(lvAdapter);
            listViewAdapterLoaded = true;

        } else {
            //aggiorno la listview con i nuovi risultati

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("NOTIFY DATA SET CHANGED");
                    lvAdapter.notifyDataSetChanged();
                }
            });

        }


        // The selection is posted so that it runs after the list has laid out the updated rows.
        commentsListView.post(new Runnable() {
            @Override
            public void run() {

                System.out.println("INFO POS "+infoPos);

                // With no target, the first open shows row 0 and later loads jump to the last row.
                // A target set by refresh, by a successful send or by the end of a scroll is
                // applied once and then cleared.
                if(positionFocus == -1){
                    if(firstOpen == true){
                        commentsListView.setSelection(0);
                        firstOpen = false;
                    }else {
                        commentsListView.setSelection(lvAdapter.getCount() - 1); //ultimo elemento della lista
                    }
                } else {
                    commentsListView.setSelection(positionFocus);
                    positionFocus = -1;

                }
            }
        });


        commentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View v, int p, long id) {

            }
        });

    }
}

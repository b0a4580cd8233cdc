/*
 * Shows the comment thread of one news item and lets a signed-in user post, reply to, edit, delete
 * and report comments, report authors and mute them. onCreate reads the news id from the launching
 * intent, wires every button and starts the first list fetch. Each server request is an async task
 * built with this activity as its listener, and its result comes back through one of the two
 * OnCompleted methods: the list variant rebuilds the rows and the map variant shows the outcome or
 * fetches the list again. Several fields carry state from one step to the next: answerToComment
 * holds the parent id for the next send and fetch ("0" means none), infoPos holds the row chosen
 * in an info panel, and answerOpenedCommentPos and positionFocus shape the next list rebuild.
 * Every write action first checks the "isUserLogged" preference and later reads the server's
 * success flag, and either check can lead to a dialog that opens LoginActivity.
 */
package it.soldenex.technews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import it.soldenex.technews.Adapter.CommentsAdapter;
import it.soldenex.technews.Model.Comment;
import it.soldenex.technews.Task.DeleteUpdateCommentTask;
import it.soldenex.technews.Task.GetCommentsListTask;
import it.soldenex.technews.Task.SegnalaTask;
import it.soldenex.technews.Task.SendCommentTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;
import it.soldenex.technews.utils.HashMapTagListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class CommentsActivity
        extends AppCompatActivity
        implements HashMapTagListener, FeedReaderListenerArrayList
{

    private EditText commentEditText;
    private String sendCommentUrl;
    private SharedPreferences preferences;
    private String text;
    /**
     * Auth token read from preferences in onCreate; it is re-read only when sending a new comment,
     * so the other requests use whatever value was cached last.
     */
    private String token;
    /**
     * Id of the news item whose comments are shown; it is null when the intent has no "news_id"
     * extra, and it is sent with list fetches, new comments and deletes.
     */
    private String news_id;
    /**
     * Id of the comment the next send replies to and the parent passed on list fetches; "0" means
     * no parent, which is why every reset writes "0".
     */
    private String answerToComment = "0";
    private RelativeLayout relativeAnswerToComment;
    /**
     * Toggle flipped by showAnswerForComment; the first tap opens a reply thread and the next tap
     * closes it, whichever row it comes from.
     */
    private boolean isAnswerOpened = false;
    /**
     * Row index of the comment whose replies are open, passed to the adapter on each rebuild; -1
     * means none.
     */
    private int answerOpenedCommentPos = -1;
    /**
     * Row index chosen when an info panel opened; report, mute, edit and delete all read the
     * comment at this index, so it must still point into the current list.
     */
    private int infoPos = -1;
    private ListView commentsListView;
    private CommentsAdapter lvAdapter;
    /**
     * Replaced by a new list on every list result, so any stored row index refers to the most
     * recent fetch.
     */
    private ArrayList<Comment> commentsArrayList;
    private RelativeLayout relativeInfoComment;
    private View trasparentInfoView;
    private View trasparentOwnerViewInfo;
    private RelativeLayout relativeInfoOwnerComment;
    private Boolean isCreated = false;
    /**
     * Row to scroll to after the next rebuild; -1 means scroll to the last row, and any other
     * value is used once and then reset to -1.
     */
    private int positionFocus = -1;
    private InterstitialAd interstitialAd;
    private final String TAG = NewsDetailActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // getStringExtra returns null when the extra is missing, and that null is then sent to
        // every task that takes the news id.
        this.news_id = this.getIntent().getStringExtra("news_id");
        System.out.println("NEWS ID " + this.news_id);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(CommentsActivity.this);
        // Null when no token has been stored yet, for example before any login.
        this.token = this.preferences.getString("token", null);
        // Endpoints are built by appending a path to the app-wide base url held on App; the same
        // pattern is used for every request below.
        this.sendCommentUrl = ((App)getApplicationContext()).url + "/insert/comment";
        // Show an interstitial every N opened comment pages
        ((App)getApplicationContext()).comments_opened = ((App)getApplicationContext()).comments_opened + 1;
        // The counter lives on the App object, so it keeps counting across separate openings of
        // this screen. For example, with a threshold of 3 the first two openings only increment
        // it, and the third sets it back to 0 and loads an ad.
        if (((App)getApplicationContext()).comments_opened == ((App)getApplicationContext()).facebook_intersitial_comments) {
            ((App)getApplicationContext()).comments_opened = 0;
            this.loadFacebookInterstitial();
        }
        this.commentEditText = (EditText) findViewById(R.id.commentEditText);
        // Tapping the field asks the input method manager to show the keyboard for it.
        commentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentEditText, 0);
            }
        });

        // Status bar colouring needs API 21 or later; the translucent flag is cleared and system
        // bar backgrounds are enabled, otherwise the colour set on the next line would not show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        ((Button)findViewById(R.id.sendCommentBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is judged by a string preference; only a case-insensitive "true" passes,
                // and null or any other value leads to the login prompt.
                String isUserLogged = preferences.getString("isUserLogged", null);
                if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true")) {
                    text = commentEditText.getText().toString();
                    byte[] data = null;
                    try {
                        // Java guarantees that UTF-8 is supported, so this catch is not reached in
                        // practice.
                        data = text.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                    // Re-read here so that a login completed after onCreate supplies its token to
                    // this request.
                    token = preferences.getString("token", null);
                    // The comment text is sent Base64-encoded
                    String encodedText = Base64.encodeToString(data, Base64.DEFAULT);
                    // The current answerToComment goes with the comment, so it is posted as a
                    // reply when a parent is set and as a top-level comment when the value is "0".
                    SendCommentTask sendCommentTask = new SendCommentTask(CommentsActivity.this,
                            CommentsActivity.this, news_id, encodedText,
                            answerToComment, token, sendCommentUrl);

                    // Only the banner is hidden; answerToComment is left as it is, so it keeps its
                    // value until the close button or showAnswerForComment resets it.
                    relativeAnswerToComment.setVisibility(View.GONE);

                    sendCommentTask.execute();
                    // Clearing the field after execute does not change the request, because the
                    // task already received the encoded text as its own String.
                    commentEditText.setText("");
                    // The keyboard is hidden only if some view currently has focus, because its
                    // window token is needed for hideSoftInputFromWindow.
                    View view1 = getCurrentFocus();
                    if (view1 != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    }
                }
                else {
                    // When the user is not logged in, no request is made; the dialog can open
                    // LoginActivity with a "from" extra naming this screen as the origin.
                    new AlertDialog.Builder(CommentsActivity.this)
                            .setTitle("Attenzione")
                            .setMessage("Devi essere loggato per poter inviare un commento.")
                            .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                                    intent.putExtra("from", "fromComments");
                                    startActivity(intent);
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

        ImageView favoriteImage = (ImageView) findViewById(R.id.favoriteImage);
        favoriteImage.setVisibility(View.GONE);
        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // The first fetch starts here with answerToComment "0"; the rows appear once the task
        // reports back through the list OnCompleted.
        this.getCommentsList();

        Button closeAnswerBtn = (Button) findViewById(R.id.closeAnswerBtn);
        closeAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the banner also resets the parent to "0", so the next send posts a
                // top-level comment; isAnswerOpened is not changed here.
                relativeAnswerToComment.setVisibility(View.GONE);
                answerToComment = "0";
            }
        });

        // Both info panels and both dim overlays start hidden; they are shown only through
        // setupInfoView and setupOwnerInfoView.
        relativeInfoComment = (RelativeLayout) findViewById(R.id.relativeInfoComment);
        relativeInfoComment.setVisibility(View.GONE);
        relativeInfoOwnerComment = (RelativeLayout) findViewById(R.id.relativeInfoOwnerComment);
        relativeInfoOwnerComment.setVisibility(View.GONE);
        this.trasparentInfoView = findViewById(R.id.trasparentViewInfo);
        this.trasparentInfoView.setVisibility(View.GONE);
        // Tapping either dim overlay hides all four views, so a tap outside closes whichever panel
        // is open.
        this.trasparentInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trasparentInfoView.setVisibility(View.GONE);
                relativeInfoComment.setVisibility(View.GONE);
                trasparentOwnerViewInfo.setVisibility(View.GONE);
                relativeInfoOwnerComment.setVisibility(View.GONE);
            }
        });
        this.trasparentOwnerViewInfo = findViewById(R.id.trasparentOwnerViewInfo);
        this.trasparentOwnerViewInfo.setVisibility(View.GONE);
        this.trasparentOwnerViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trasparentInfoView.setVisibility(View.GONE);
                relativeInfoComment.setVisibility(View.GONE);
                trasparentOwnerViewInfo.setVisibility(View.GONE);
                relativeInfoOwnerComment.setVisibility(View.GONE);
            }
        });

        // Reply banner starts hidden; setupAnswerToComment shows it.
        this.relativeAnswerToComment = (RelativeLayout) findViewById(R.id.relativeAnswerToComment);
        this.relativeAnswerToComment.setVisibility(View.GONE);

        // The three buttons in the non-owner panel lead to actions that each confirm in a dialog
        // before reading infoPos.
        Button segnalaUtenteBtn = (Button) findViewById(R.id.segnalaUtenteBtn);
        segnalaUtenteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                segnalaUtentePressed();
            }
        });

        Button segnalaCommentoBtn = (Button) findViewById(R.id.segnalaCommentoBtn);
        segnalaCommentoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                segnalaCommentoPressed();
            }
        });

        Button silenziaUtenteBtn = (Button) findViewById(R.id.silenziaUtenteBtn);
        silenziaUtenteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                silenziaUtentePressed();
            }
        });

        // Cancel in the non-owner panel hides all four views, the same as tapping an overlay.
        Button annullaBtn = (Button) findViewById(R.id.annullaBtn);
        annullaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trasparentInfoView.setVisibility(View.GONE);
                relativeInfoComment.setVisibility(View.GONE);
                trasparentOwnerViewInfo.setVisibility(View.GONE);
                relativeInfoOwnerComment.setVisibility(View.GONE);
            }
        });

        // Edit and delete in the owner panel act on the comment at infoPos.
        Button modificaCommentoBtn = (Button) findViewById(R.id.modificaCommentoBtn);
        modificaCommentoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modificaCommentoPressed();
            }
        });

        Button eliminaCommentBtn = (Button) findViewById(R.id.eliminaCommentoBtn);
        eliminaCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eliminaCommentoPressed();
            }
        });

        Button annullaOwnerBtn = (Button) findViewById(R.id.annullaOwnerBtn);
        annullaOwnerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trasparentOwnerViewInfo.setVisibility(View.GONE);
                relativeInfoOwnerComment.setVisibility(View.GONE);
                trasparentInfoView.setVisibility(View.GONE);
                relativeInfoComment.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Initializes Audience Network, creates the interstitial and starts loading it. The listener
     * shows the ad as soon as it has loaded, so it can appear at any later moment while this
     * screen is in use. Load errors are only logged, and the screen keeps working without the ad.
     */
    private void loadFacebookInterstitial() {
        AudienceNetworkAds.initialize(this);
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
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
        });
        // Loading is asynchronous; the listener's callbacks report the outcome.
        interstitialAd.loadAd();
    }

    /**
     * Prepares a reply to the comment at pos: it shows the keyboard and the banner, stores the
     * parent id and row, and writes the author in the banner. Unlike showAnswerForComment, it
     * neither refetches the list nor changes isAnswerOpened.
     */
    public void setupAnswerToComment(int pos)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEditText, 0);

        relativeAnswerToComment.setVisibility(View.VISIBLE);


        // pos must be a valid index into the current list, or get throws
        // IndexOutOfBoundsException.
        this.answerToComment = this.commentsArrayList.get(pos).getId();
        this.answerOpenedCommentPos = pos;
        ((TextView) findViewById(R.id.answerToUserTxt)).setText("In risposta a: " + this.commentsArrayList.get(pos).getUser());

    }

    /**
     * Opens the non-owner panel (report comment, report user, mute) and records the row that those
     * actions will read later.
     */
    public void setupInfoView(int pos)
    {
        relativeInfoComment.setVisibility(View.VISIBLE);
        trasparentInfoView.setVisibility(View.VISIBLE);
        this.infoPos = pos;

    }

    /**
     * Opens the owner panel (edit, delete) and records the row; the overlay shown is
     * trasparentInfoView, whose tap handler hides both panels.
     */
    public void setupOwnerInfoView(int pos)
    {
        relativeInfoOwnerComment.setVisibility(View.VISIBLE);
        trasparentInfoView.setVisibility(View.VISIBLE);
        this.infoPos = pos;
    }



    /**
     * Reporting a comment takes two steps: a login check, then a confirmation dialog. The comment
     * is read from infoPos when the user confirms, not when the button is pressed.
     */
    public void segnalaCommentoPressed()
    {
        String isUserLogged = this.preferences.getString("isUserLogged", null);
        if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true"))
        {

            new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Sei sicuro di voler segnalare questo commento?")
                    .setPositiveButton("Si, segnala", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String url = ((App) getApplicationContext()).url + "/segnala/comment";
                            // Both the id and the decoded text of the chosen comment are sent; the
                            // text is sent as stored in the list, without re-encoding.
                            String comment_id = commentsArrayList.get(infoPos).getId();
                            String comment_text = commentsArrayList.get(infoPos).getText();
                            // SegnalaTask is shared by three actions that differ in which
                            // arguments are filled: here a comment id and text, no user id and an
                            // empty fourth argument; the final label is the operation name that
                            // OnCompleted matches.
                            SegnalaTask segnalaTask = new SegnalaTask(CommentsActivity.this,
                                    CommentsActivity.this, comment_id, comment_text,
                                    "", "", url, token, "Segnala commento");
                            segnalaTask.execute();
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
        else
        {

                new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Devi essere loggato per poter segnalare un utente.")
                    .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                            startActivity(intent);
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

    /**
     * Same two-step flow as reporting a comment, except that the report targets the author of the
     * comment at infoPos.
     */
    public void segnalaUtentePressed()
    {
        String isUserLogged = this.preferences.getString("isUserLogged", null);
        if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true"))
        {

            new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Sei sicuro di voler segnalare questo utente?")
                    .setPositiveButton("Si, segnala", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String url = ((App) getApplicationContext()).url + "/segnala/user";
                            String user_id = commentsArrayList.get(infoPos).getUserId();
                            // For a user report the comment id is empty, the text is a fixed
                            // string and the author id goes in the user id position.
                            SegnalaTask segnalaTask = new SegnalaTask(CommentsActivity.this,
                                    CommentsActivity.this, "", "testo segnalazione",
                                    user_id, "", url, token, "Segnala utente");
                            segnalaTask.execute();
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
        else
        {

            new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Devi essere loggato per poter segnalare un utente.")
                    .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                            startActivity(intent);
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

    /**
     * The owner panel is closed first, whether or not the user turns out to be logged in. When
     * logged in, an edit dialog prefilled with the comment's current text opens; saving sends the
     * new text Base64-encoded like a new comment.
     */
    public void modificaCommentoPressed()
    {
        this.trasparentOwnerViewInfo.setVisibility(View.GONE);
        this.relativeInfoOwnerComment.setVisibility(View.GONE);

        String isUserLogged = this.preferences.getString("isUserLogged", null);
        if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true"))
        {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View editCommentView = getLayoutInflater().inflate(R.layout.alert_update_comment, null);
            // Not cancelable, so the dialog closes only through its Save or Cancel buttons.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(editCommentView);

            final Button saveBtn = (Button) editCommentView.findViewById(R.id.saveBtn);
            final Button cancelBtn = (Button) editCommentView.findViewById(R.id.cancelBtn);
            final EditText commentText = (EditText) editCommentView.findViewById(R.id.comment_edit_text);
            // Prefilled with the text as stored in the list, which was already decoded from Base64
            // when the list was built.
            commentText.setText(this.commentsArrayList.get(this.infoPos).getText());

            final AlertDialog dialog = dialogBuilder.create();


            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes before the length check, so saving with an empty field
                    // closes it and sends nothing.
                    dialog.cancel();
                    if(commentText.getText().toString().length() > 0)
                    {
                        String text = commentText.getText().toString();

                        byte[] data = null;
                        try {
                            data = text.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {}

                        String commentBase64 = Base64.encodeToString(data, Base64.DEFAULT);
                        String url = ((App) getApplicationContext()).url + "/update/comment";
                        String comment_id = commentsArrayList.get(infoPos).getId();
                        // For an update the news id position is empty; the delete call passes the
                        // news id in that position instead.
                        DeleteUpdateCommentTask updateCommentTask = new DeleteUpdateCommentTask(CommentsActivity.this,
                                CommentsActivity.this, comment_id, commentBase64, "", url,
                                token, "Modifica");
                        updateCommentTask.execute();
                    }
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        else
        {

            new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Devi essere loggato per poter modificare un commento.")
                    .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                            startActivity(intent);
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


    /**
     * Deletes the comment at infoPos right away, with no confirmation dialog; the owner panel is
     * closed first, the same as for edit.
     */
    public void eliminaCommentoPressed()
    {
        this.trasparentOwnerViewInfo.setVisibility(View.GONE);
        this.relativeInfoOwnerComment.setVisibility(View.GONE);

        String isUserLogged = this.preferences.getString("isUserLogged", null);
        if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true"))
        {
                String url = ((App) getApplicationContext()).url + "/delete/comment";
                String comment_id = commentsArrayList.get(this.infoPos).getId();
                // Same task class as edit: the text position is empty, the news id is filled and
                // the label is "Elimina", which selects the delete branch in OnCompleted.
                DeleteUpdateCommentTask deleteCommentTask = new DeleteUpdateCommentTask(CommentsActivity.this,
                        CommentsActivity.this, comment_id, "", this.news_id, url, this.token, "Elimina");
                deleteCommentTask.execute();
        }
        else
        {

            new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Devi essere loggato per poter eliminare un commento.")
                    .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                            startActivity(intent);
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

    /**
     * Mutes the author of the comment at infoPos after a confirmation dialog, posting to the ban
     * endpoint through SegnalaTask.
     */
    public void silenziaUtentePressed()
    {
        String isUserLogged = this.preferences.getString("isUserLogged", null);
        if(isUserLogged != null && isUserLogged.equalsIgnoreCase("true"))
        {

            new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Sei sicuro di voler silenziare questo utente? Non vedrai più le sue interazioni all'interno dell'app. E' possibile rimuovere il ban dalle Impostazioni in Home dell'app, nella apposita sezione utenti bannati")
                    .setPositiveButton("Si, silenzia", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String url = ((App) getApplicationContext()).url + "/insert/ban";
                            String user_id = commentsArrayList.get(infoPos).getUserId();
                            // Compared with a user report, the text is empty and the fourth
                            // argument is "1"; the label "Silenzia utente" selects the mute branch
                            // in OnCompleted.
                            SegnalaTask segnalaTask = new SegnalaTask(CommentsActivity.this,
                                    CommentsActivity.this, "",
                                    "",
                                    user_id, "1", url, token, "Silenzia utente");
                            segnalaTask.execute();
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
        else
        {

            new AlertDialog.Builder(CommentsActivity.this)
                    .setTitle("Attenzione")
                    .setMessage("Devi essere loggato per poter silenziare un utente.")
                    .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                            startActivity(intent);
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

    /**
     * Toggles the reply thread and refetches the list. Example: with nothing open, a tap on row 3
     * sets isAnswerOpened, answerOpenedCommentPos 3 and answerToComment to row 3's id; the next
     * tap, from row 3 or any other row, resets them to false, -1 and "0". Either way positionFocus
     * keeps the list at the tapped row after the rebuild.
     */
    public void showAnswerForComment(int pos)
    {
        this.positionFocus = pos;

        if(this.isAnswerOpened)
        {
            this.isAnswerOpened = false;
            this.answerOpenedCommentPos = -1;
            this.answerToComment = "0";
        }
        else
        {
            this.isAnswerOpened = true;
            this.answerOpenedCommentPos = pos;
            // The id is read from the current list before the refetch replaces it, so pos must
            // refer to the rows now on screen.
            this.answerToComment = this.commentsArrayList.get(pos).getId();
        }

        // The refetch sends the updated answerToComment, and the rebuild gets the updated
        // answerOpenedCommentPos.
        this.getCommentsList();
    }

    /**
     * Builds a new task on each call with the news id, the current parent id and the cached token;
     * the result arrives through the list OnCompleted.
     */
    private void getCommentsList()
    {
        final String url = ((App)getApplicationContext()).url + "/comments";
        GetCommentsListTask getCommentsListTask = new GetCommentsListTask(CommentsActivity.this,
                CommentsActivity.this, this.news_id, this.answerToComment, this.token, url);
        getCommentsListTask.execute();
    }


    @Override
    public void OnCompleted(HashMap<String, String> result, String operation) {
        if (result == null) return; // no answer from the server
        System.out.println("RESULT SEND COMMENT " + result.toString());
        // Either value is null when the server response lacks that key.
        String success = result.get("success");
        String message = result.get("message");

        // Every answered operation first closes both info panels and both dim overlays, whatever
        // the outcome.
        this.trasparentInfoView.setVisibility(View.GONE);
        this.relativeInfoComment.setVisibility(View.GONE);
        this.trasparentOwnerViewInfo.setVisibility(View.GONE);
        this.relativeInfoOwnerComment.setVisibility(View.GONE);

        // Dispatch uses a case-insensitive match on the operation label. In this branch only a
        // success value of "1" refreshes the list; null or any other value is treated as a failed
        // login.
        if(operation.equalsIgnoreCase("invio commento"))
        {
            if(success != null && success.equalsIgnoreCase("1"))
            {
                this.getCommentsList();
            }
            else
            {

                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Attenzione")
                        .setMessage("Devi essere loggato per poter effettuare questa operazione")
                        .setPositiveButton("Ok, vai al login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                                intent.putExtra("from", "fromComments");
                                startActivity(intent);
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }
        }
        else if(operation.equalsIgnoreCase("Segnala utente") || operation.equalsIgnoreCase("Segnala commento"))
        {
            // In the report branches only "0" counts as failure; any other value shows the success
            // dialog.
            if(success.equalsIgnoreCase("0"))
            {
                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Attenzione")
                        .setMessage("Devi essere loggato per poter effettuare una segnalazione")
                        .setPositiveButton("Ok, Vai al Login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                                intent.putExtra("from", "fromComments");
                                startActivity(intent);
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }
            else
            {

                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Perfetto")
                        .setMessage("Segnalazione effettuata con successo. Il nostro team prenderà in analisi la tua richiesta e la processerà quanto prima. Grazie.")
                        .setPositiveButton("Ok, torna indietro", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }

        }
        else if(operation.equalsIgnoreCase("Silenzia utente"))
        {
            // Same rule as the report branch: "0" leads to the login prompt and any other value
            // shows the success dialog.
            if(success.equalsIgnoreCase("0"))
            {
                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Attenzione")
                        .setMessage("Devi essere loggato per poter silenziare un utente.")
                        .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                                intent.putExtra("from", "fromComments");
                                startActivity(intent);
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();

            }
            else
            {

                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Perfetto")
                        .setMessage("Segnalazione effettuata con successo. Il nostro team prenderà in analisi la tua richiesta e la processerà quanto prima. Grazie.")
                        .setPositiveButton("Ok, torna indietro", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }
        }
        else if(operation.equalsIgnoreCase("Modifica"))
        {
            // For edits, "0" leads to the login prompt; otherwise the server's message is shown
            // and the list is refetched.
            if(success.equalsIgnoreCase("0"))
            {
                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Attenzione")
                        .setMessage("Devi essere loggato per poter modificare un commento.")
                        .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                                intent.putExtra("from", "fromComments");
                                startActivity(intent);
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }
            else
            {

                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Perfetto")
                        .setMessage(message)
                        .setPositiveButton("Torna ai commenti", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
                // The refetch starts as soon as the dialog is shown, so the list can change behind
                // the dialog before it is dismissed.
                this.getCommentsList();
            }
        }
        else if(operation.equalsIgnoreCase("Elimina"))
        {
            // Delete mirrors edit, except that the refetch starts before the dialog is built.
            if(success.equalsIgnoreCase("0"))
            {
                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Attenzione")
                        .setMessage("Devi essere loggato per poter eliminare un commento.")
                        .setPositiveButton("Ok, vai al Login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(CommentsActivity.this, LoginActivity.class);
                                intent.putExtra("from", "fromComments");
                                startActivity(intent);
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }
            else
            {
                this.getCommentsList();
                new AlertDialog.Builder(CommentsActivity.this)
                        .setTitle("Perfetto")
                        .setMessage(message)
                        .setPositiveButton("Torna ai commenti", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }
        }
    }

    /**
     * A cancelled task leaves the screen as it is: no panel is closed and no dialog is shown.
     */
    @Override
    public void OnCancelled(String operation) {

    }

    /**
     * Builds a new Comment list from the server's key-value maps, attaches a fresh adapter and
     * scrolls to the right row. Because the adapter and list are replaced on every result, stored
     * row indexes such as infoPos refer to rows of the new list.
     */
    @Override
    public void OnCompleted(ArrayList<HashMap<String, String>> arrayList, String operation) {

        this.commentsArrayList = new ArrayList<Comment>();
        for(int i=0; i<arrayList.size(); i++)
        {
            String id = arrayList.get(i).get("id");
            String profilo = arrayList.get(i).get("profilo");
            String date = arrayList.get(i).get("date");
            String text = arrayList.get(i).get("contenuto");
            // Text arrives Base64-encoded under "contenuto"; when the key is missing the text
            // stays null instead of being decoded.
            if(text != null)
                text = this.decodeBase64(text);
            String answers = arrayList.get(i).get("risposta");
            String autore_level = arrayList.get(i).get("autore_level");
            String owner = arrayList.get(i).get("owner");
            String countAnswers = arrayList.get(i).get("count_risp");
            String autore_name = arrayList.get(i).get("autore_name");
            String autore_id = arrayList.get(i).get("autore_id");
            String like_status = arrayList.get(i).get("like_status");
            String count_like = arrayList.get(i).get("count_like");
            String short_date = arrayList.get(i).get("data_short");
            // The constructor takes the values in a different order from the one they were read
            // in, for example author name second and profile third, so any new field must go in
            // the matching constructor position.
            Comment comment = new Comment(id, autore_name, profilo, text, date, autore_id, like_status,
                    count_like, answers, countAnswers, owner, autore_level, short_date);
            this.commentsArrayList.add(comment);
        }

        this.commentsListView = (ListView) this.findViewById(R.id.commentsListView);
        System.out.println("ANSWER OPENED POS " + this.answerOpenedCommentPos);
        // The adapter gets this activity, the open-reply row (-1 for none) and the cached token.
        this.lvAdapter = new CommentsAdapter(this, this.commentsArrayList, CommentsActivity.this,
                this.answerOpenedCommentPos, token);

        this.commentsListView.setAdapter(this.lvAdapter);
        // The selection is posted to run after the new adapter is attached, not set right away.
        this.commentsListView.post(new Runnable() {
            @Override
            public void run()
            {
                System.out.println("INFO POS " + infoPos);
                if(positionFocus == -1)
                {
                    // With no focus row, the list jumps to the last row; for example, 12 comments
                    // give setSelection(11).
                    commentsListView.setSelection(lvAdapter.getCount() - 1);

                }
                else
                {
                    commentsListView.setSelection(positionFocus);
                    // Reset after one use, so the next rebuild scrolls to the bottom again unless
                    // showAnswerForComment sets a row.
                    positionFocus = -1;
                }


            }
        });


        this.commentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }




    /**
     * Decodes Base64 text taken from a comment. The encoded text is turned into UTF-8 bytes for
     * Base64.decode, and the decoded bytes are turned into a String with the platform default
     * charset, which is UTF-8 on Android.
     */
    private String decodeBase64(String text)
    {
        // Starts as an empty array, so the method returns an empty String if the encoding step
        // throws.
        byte data[] = new byte[0];
        try {
            data = Base64.decode(text.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        return new String(data);
    }

}

/*
 * Builds a settings screen whose buttons handle login and logout, account deletion, the profile,
 * silenced users, external links and sharing. Login state lives in default shared preferences as
 * an "isUserLogged" string, with a "token" string alongside it. The login flag is read once in
 * onCreate and the login button's label and behaviour come from that snapshot. The delete and
 * profile buttons read preferences again on each click. Account deletion runs only when a token is
 * stored and the user confirms a dialog. DeleteAccountPressed gets this activity as listener, and
 * OnCompleted turns the reply into a dialog.
 */
package it.soldenex.technews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import it.soldenex.technews.Task.DeleteAccountPressed;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.HashMapListener;

import java.util.HashMap;

public class SettingsActivity extends AppCompatActivity implements HashMapListener {

    /**
     * The editor is created once in onCreate and reused by the login handler; apply() writes to
     * disk in the background, but the in-memory preferences see the change immediately.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        // Read only once and captured by the login click handler, so a login done in LoginActivity
        // is not seen by that handler unless this activity is created again.
        final String isLogged = preferences.getString("isUserLogged", null);


        final Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // The comparison ignores case, so "TRUE" also counts as logged in. When logged in,
                // a click logs out locally and still opens LoginActivity. When not logged in, the
                // click only opens LoginActivity.
                if(isLogged != null && isLogged.equalsIgnoreCase("true"))
                {
                    loginBtn.setText("Login");
                    // The login flag is cleared and the stored token removed.
                    editor.putString("isUserLogged", "false");
                    editor.remove("token");
                    editor.apply();
                }

                Intent i = new Intent(SettingsActivity.this,LoginActivity.class);
                startActivity(i);
            }
        });

        // Sets the initial label from the same snapshot, so the label and the click behaviour
        // start out matching.
        if(isLogged != null && isLogged.equalsIgnoreCase("true"))
            loginBtn.setText("Logout");
        else
            loginBtn.setText("Login");

        // Toolbar back button
        ImageView back = findViewById(R.id.backImage);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Toolbar text
        TextView toolbarTxt = findViewById(R.id.toolbar_text);
        toolbarTxt.setText("Impostazioni");

        Button deleteAccountBtn = findViewById(R.id.deleteAccountBtn);
        deleteAccountBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // The endpoint is built on each click from the App base address plus
                // "/user/delete".
                final String url = ((App) getApplicationContext()).url + "/user/delete";

                // Read at click time, not at creation, so after the logout above removes the token
                // this button goes to the login prompt branch.
                final String token = preferences.getString("token", null);

                if(token != null)
                {
                    // Nothing is sent until the user presses the positive button; the token and
                    // url are final so the inner listener can capture them.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("Attenzione")
                            .setMessage("Vuoi davvero eliminare il tuo account? L'azione è irreversibile. Clicca ok per eliminare o annulla per tornare indietro.")
                            .setPositiveButton("Si, elimina", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    DeleteAccountPressed deleteAccountPressed = new DeleteAccountPressed(SettingsActivity.this,SettingsActivity.this, token,url); // result arrives in OnCompleted(HashMap)
                                    deleteAccountPressed.execute();

                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                // AlertDialog buttons dismiss the dialog on their own, so an empty
                                // handler just closes it without deleting anything.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setIcon(R.drawable.logo)
                            .show();
                }
                else
                {

                    // With no stored token, deletion cannot be requested; the dialog only offers
                    // to open LoginActivity.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("Attenzione")
                            .setMessage("Devi essere loggato prima di poter eliminare l'account")
                            .setPositiveButton("Ok, vai al login", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(SettingsActivity.this,LoginActivity.class);
                                    startActivity(i);
                                }
                            })
                            .setIcon(R.drawable.logo)
                            .show();

                }

            }
        });

        Button changeProfileBtn = findViewById(R.id.changeProfileBtn);
        changeProfileBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {

                // Unlike the login button, this reads the flag fresh on each click, so a logout
                // done earlier on this screen already sends the user to the login prompt.
                String logged = preferences.getString("isUserLogged", null);

                if(logged != null && logged.equalsIgnoreCase("true"))
                {

                    Intent i = new Intent(SettingsActivity.this,ProfileActivity.class);
                    startActivity(i);
                }
                else
                {

                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("Attenzione")
                            .setMessage("Devi essere loggato per poter accedere a questa sezione")
                            .setPositiveButton("Ok, vai al login", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(SettingsActivity.this,LoginActivity.class);
                                    startActivity(i);
                                }
                            })
                            .setIcon(R.drawable.logo)
                            .show();

                }

            }
        });

        // Opens the silenced users screen with no login check.
        Button silentedBtn = findViewById(R.id.utentiSilenziatiBtn);
        silentedBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {

                Intent i = new Intent(SettingsActivity.this,BannedActivity.class);
                startActivity(i);

            }
        });

        // The same ACTION_VIEW pattern serves the other-apps, credits and privacy buttons; the
        // system chooses which app opens each address.
        Button otherApps = findViewById(R.id.otherAppsBtn);
        otherApps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-news.example/link/playstore"));
                startActivity(i);
            }
        });

        Button credits = findViewById(R.id.creditsBtn);
        credits.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example"));
                startActivity(i);
            }
        });

        Button privacy = findViewById(R.id.privacyBtn);
        privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-news.example/link/privacy"));
                startActivity(i);
            }
        });

        Button share = findViewById(R.id.shareBtn);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {

                // An ACTION_SEND intent of type text/plain carrying a fixed message and link is
                // started directly, so the system shows its own share targets.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Scarica ora quest'app: https://app-news.example/link/playstore");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

    }



    /**
     * Only a success value equal to "1", ignoring case, counts as deleted. Any other value, or a
     * missing key, shows the server's message field instead; if that key is missing too, the
     * dialog shows only its title. The success branch leaves the stored login flag and token
     * unchanged.
     */
    @Override
    public void OnCompleted( HashMap<String,String> hashMap) {


        String result = hashMap.get("success");
        if(result != null && result.equalsIgnoreCase("1"))
        {
            new AlertDialog.Builder(this)
                    .setTitle("Perfetto")
                    .setMessage("Account eliminato correttamente. Puoi ricreare un account registrandoti nuovamente sull'app.")
                    .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .setIcon(R.drawable.logo)
                    .show();

        }
        else
        {
            // The message text is shown exactly as the server sent it.
            String message = hashMap.get("message");

            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage(message)
                    .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .setIcon(R.drawable.logo)
                    .show();
        }

    }

    @Override
    public void OnCancelled(String error) {

    }

}

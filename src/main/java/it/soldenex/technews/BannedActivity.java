/*
 * Shows the logged-in user's list of silenced users. onCreate reads the saved token and, if there
 * is one, starts DownloadBannedUsersTask against the app's base url plus "/ban", with this
 * activity as the listener. OnCompleted then turns each returned map into a User and fills the
 * list view. Without a token, a dialog offers to open LoginActivity instead, and no request is
 * made.
 */
package it.soldenex.technews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import it.soldenex.technews.Adapter.BannedListAdapter;
import it.soldenex.technews.Model.User;
import it.soldenex.technews.Task.DownloadBannedUsersTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;

import java.util.ArrayList;
import java.util.HashMap;

public class BannedActivity extends AppCompatActivity implements FeedReaderListenerArrayList {

    SharedPreferences preferences;
    TextView bannedTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);
        preferences = PreferenceManager.getDefaultSharedPreferences(BannedActivity.this);
        bannedTxt = (TextView)  findViewById(R.id.bannedUsersTxt);
        // A null token means there is no stored login; it decides between fetching the list and
        // showing the login dialog below.
        String token = preferences.getString("token",null);

        String url = ((App) getApplicationContext()).url+"/ban";

        if(token != null){
            new DownloadBannedUsersTask(BannedActivity.this, BannedActivity.this, token, url).execute();
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(BannedActivity.this);
            builder1.setTitle("Attenzione");
            builder1.setMessage("Devi essere loggato per poter accedere a questa sezione");

            builder1.setPositiveButton(
                    "Ok, vai al login",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(BannedActivity.this, LoginActivity.class);
                            startActivity(intent);

                        }
                    });

            builder1.setNegativeButton(
                    "Annulla",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            builder1.setIcon(R.drawable.logo);
            builder1.show();

        }

    }

    @Override
    public void OnCancelled(String result) {

    }

    /**
     * Receives the downloaded rows, one map per user read by the keys id, image and name. The
     * header text depends on whether any rows came back, and an empty result still installs an
     * adapter over an empty list.
     */
    @Override
    public void OnCompleted(ArrayList<HashMap<String, String>> result, String message) {
        ArrayList<User> bannedUsers = new ArrayList<User>();
        if (result.size() > 0) {
            bannedTxt.setText("Questa è la lista degli utenti silenziati. Puoi decidere di eliminare gli utenti da questa lista per tornare ad interagirci.");
        } else {
            bannedTxt.setText("Non hai silenziato ancora alcun utente. Puoi silenziare un utente nella sezione commenti.");
        }

        for(int i = 0; i < result.size(); i++) {

            String id = result.get(i).get("id");
            String image = result.get(i).get("image");
            String name = result.get(i).get("name");
            bannedUsers.add(new User(id, image, name));


        }
        ListView userSilencedLv = (ListView) findViewById(R.id.bannedListView);
        // The activity is passed twice, once as context and once as the adapter's listener, so
        // actions inside the list report back to this activity.
        userSilencedLv.setAdapter(new BannedListAdapter(BannedActivity.this, bannedUsers, BannedActivity.this));

    }
}

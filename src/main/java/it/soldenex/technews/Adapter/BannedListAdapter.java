/*
 * Lists muted users in recycled rows that show a name and an optional image, and lets each user be
 * unmuted. A row's button opens a confirmation dialog. Confirming calls removeUser, which posts
 * the user id with type "0" and the stored token to the ban endpoint. The task's listener removes
 * that user from the list and refreshes the rows only when the answer's success field is "1". Any
 * other answer, including none, shows a dialog with the server message or a network error text.
 * The adapter keeps the caller's list and changes it directly.
 */
package it.soldenex.technews.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import it.soldenex.technews.Model.User;
import it.soldenex.technews.R;
import it.soldenex.technews.Task.SegnalaTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.HashMapTagListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Muted users. Each row has a button that, after the user confirms, unmutes the user on the server
 * (SegnalaTask with tipo "0") and drops the row once the server answers success "1".
 */
public class BannedListAdapter extends ArrayAdapter<User> {
    private final Context context;
    private ArrayList<User> usersArrayList;
    /**
     * Passed only to SegnalaTask; the dialogs and inflation use context.
     */
    private Activity parentActivity;

    public BannedListAdapter(Context context, ArrayList<User> values, Activity activity) {
        super(context, R.layout.banned_row, values);
        this.context = context;
        this.usersArrayList = values;
        this.parentActivity = activity;
    }

    @Override
    public int getCount() {
        return usersArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in its tag, so the findViewById lookups run
        // once per row view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.banned_row, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.userNameTxt);
            holder.image = convertView.findViewById(R.id.profileIv);
            holder.remove = convertView.findViewById(R.id.removeBtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the click listeners below can capture this exact object.
        final User user = usersArrayList.get(position);
        holder.name.setText(user.getName());
        // Picasso refuses an empty path, so a missing image leaves the view empty.
        if (user.getImage() != null && user.getImage().length() > 0)
            Picasso.with(context).load(user.getImage()).into(holder.image);
        else
            holder.image.setImageDrawable(null);

        // The listener is set again on every bind, so a recycled row never keeps the user of the
        // position it showed before.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("Attenzione")
                        .setMessage("Vuoi rimuovere " + user.getName() + " dagli utenti silenziati?")
                        .setPositiveButton("Si, rimuovi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeUser(user);
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            // Cancel has no action; the dialog just closes.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();
            }
        });

        return convertView;
    }

    /**
     * Sends the unmute (tipo "0") with the stored token. The user object, not its position, is
     * removed, so the right row goes even if the list changed meanwhile.
     */
    private void removeUser(final User user) {
        // The base URL comes from the application object, so the application context must be an
        // App.
        String url = ((App) context.getApplicationContext()).url + "/insert/ban";
        // With no stored token this is null, and it is passed on unchanged.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", null);
        new SegnalaTask(new HashMapTagListener() {
            @Override
            public void OnCompleted(HashMap<String, String> result, String tag) {
                // Only success exactly "1" removes the row; a null result takes the error branch
                // and shows the network error text.
                if (result != null && "1".equals(result.get("success"))) {
                    usersArrayList.remove(user);
                    notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("Attenzione")
                            .setMessage(result != null ? result.get("message") : "Errore di rete, riprova.")
                            .setPositiveButton("Ok", null)
                            .setIcon(R.drawable.logo)
                            .show();
                }
            }

            @Override
            public void OnCancelled(String s) {
            }
        }, parentActivity, "", "", user.getId(), "0", url, token, "Silenzia utente").execute();
    }

    /**
     * Caches a row's three child views; it lives in the row's tag.
     */
    static class ViewHolder {
        TextView name;
        ImageView image;
        Button remove;
    }
}

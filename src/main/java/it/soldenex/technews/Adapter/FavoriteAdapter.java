/*
 * Shows the user's favourite news items and lets them remove one from the server. Each row decodes
 * the item's Base64 title, tints the category label with the item's hex colour, and shows the
 * video marker unless the video flag is "0". Tapping the favourite icon opens a confirmation
 * dialog. Confirming runs RemoveFavoriteTask with the item's id and "0", which POSTs to the app's
 * base URL plus "/insert/favorite". When the reply parses as JSON, the hosting FavoriteActivity
 * downloads the list again, so the context must be that activity and the list refreshes only this
 * way.
 */
package it.soldenex.technews.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import it.soldenex.technews.FavoriteActivity;
import it.soldenex.technews.Model.News;
import it.soldenex.technews.R;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdapter extends ArrayAdapter<News> {
    private final Context context;
    /**
     * The same list object handed to the superclass, so getCount and getView read the caller's
     * list directly rather than a copy.
     */
    private ArrayList<News> newsArrayList;
    private Activity parentActivity;
    /**
     * Assigned on every getView call and read later by RemoveFavoriteTask for the token, so at
     * least one row must be drawn before a task can run.
     */
    private SharedPreferences preferences;

    public FavoriteAdapter(Context context, ArrayList<News> values, Activity activity) {
        super(context, R.layout.favorite_layout, values);
        this.context = context;
        this.newsArrayList = values;
        this.parentActivity = activity;
    }

    @Override
    public int getCount() {
        return newsArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ViewHolder holder;
        // A row is inflated only when the list offers no recycled view; the holder is stored as
        // the view's tag so later reuse can retrieve it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.favorite_layout, parent, false);
            convertView.setTag(holder);
            holder.titolo = (TextView) convertView.findViewById(R.id.titleTxt);
            holder.image =  convertView.findViewById(R.id.image);
            holder.category =  convertView.findViewById(R.id.categoryTxt);
            holder.date =  convertView.findViewById(R.id.dateTxt);
            holder.video_image =  convertView.findViewById(R.id.video_image);
            holder.favorite_image =  convertView.findViewById(R.id.favoriteIv);
        }
        else {
            // Views are looked up again on a recycled row too, so the holder's fields always point
            // into the convertView being returned.
            holder = (ViewHolder)convertView.getTag();
            holder.titolo = (TextView) convertView.findViewById(R.id.titleTxt);
            holder.image =  convertView.findViewById(R.id.image);
            holder.category = (TextView) convertView.findViewById(R.id.categoryTxt);
            holder.date =  convertView.findViewById(R.id.dateTxt);
            holder.video_image =  convertView.findViewById(R.id.video_image);
            holder.favorite_image =  convertView.findViewById(R.id.favoriteIv);
        }
        final News news = newsArrayList.get(position);
        // Titles are stored Base64-encoded and the decoded bytes are read as UTF-8; if that
        // charset lookup threw, the row would show an empty title.
        byte[] data = Base64.decode(news.getTitolo(), Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        holder.titolo.setText(text);
        holder.category.setText(news.getCatTitolo());
        GradientDrawable gradient = new GradientDrawable();
        gradient.setCornerRadius(25);
        // The category colour is stored without the leading '#', so "FF5722" becomes "#FF5722";
        // Color.parseColor throws IllegalArgumentException on a malformed value.
        gradient.setColor(Color.parseColor("#"+news.getCatColore()));
        holder.category.setBackground(gradient);
        holder.date.setText(news.getData());
        // The comparison ignores case, and any value other than "0" shows the video marker;
        // getVideo must not return null here.
        if(news.getVideo().equalsIgnoreCase("0")){
            holder.video_image.setVisibility(View.GONE);
        }else {
            holder.video_image.setVisibility(View.VISIBLE);
        }
        Picasso.with(context).load(news.getImage()).into(holder.image);
        // The position is copied into a final local so the anonymous listener can capture it. The
        // item is read from the list by that position only when the user confirms, so it reflects
        // the list as it is at that moment.
        final int finalposition = position;
        holder.favorite_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("Attenzione")
                        .setMessage("Vuoi rimuovere questa notizia dai preferiti?")

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("Si, rimuovi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The id is taken at confirm time, not when the row was drawn.
                                String idNews = newsArrayList.get(finalposition).getId();
                                // args[0] is the news id and args[1] the tipo value; "0" is the
                                // value sent for removal.
                                new RemoveFavoriteTask().execute(idNews, "0");
                            }
                        })

                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.logo)
                        .show();


            }
        });

        return convertView;

    }

    static class ViewHolder {
        TextView titolo,category,date;
        ImageView image,video_image,favorite_image;
    }

    private class RemoveFavoriteTask extends AsyncTask<String, String, String> {
        /**
         * Collects the response body line by line and is recreated for each request.
         */
        StringBuilder answer;
        String like;

        FeedReaderListenerArrayList listener = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(String... args) {
            String text = "";
            HttpURLConnection urlConnection;

            // The application object must be the App class; its url field supplies the base that
            // the endpoint path is appended to.
            String url = ((App)context.getApplicationContext()).url+"/insert/favorite";
            System.out.println("LIKE URL "+url);
            String OAUTH_ACCESS_TOKEN_FIELD_NAME = "PICOAPI-ACCESS-TOKEN";
            String OAUTH_SHARED_KEY_FIELD_NAME = "PICOAPI-SHARED-KEY";
            String OAUTH_SHARED_KEY_FIELD_VALUE = "YOUR_PICOAPI_SHARED_KEY";

            // Null when no token has been stored in the default preferences.
            String token = preferences.getString("token",null);

            try {
                URL url2 = new URL(url);
                urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url2.openConnection();

                    // Both connect and read wait at most 5 seconds before timing out.
                    urlConnection.setReadTimeout(5000 /* milliseconds */);
                    urlConnection.setConnectTimeout(5000 /* milliseconds */);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty(OAUTH_SHARED_KEY_FIELD_NAME, OAUTH_SHARED_KEY_FIELD_VALUE);
                    urlConnection.setRequestProperty(OAUTH_ACCESS_TOKEN_FIELD_NAME, token);

                    urlConnection.connect();
                    OutputStream os = urlConnection.getOutputStream();

                    // The body is form-encoded from the two task arguments; for example, id 42
                    // with tipo "0" sends news_id=42&tipo=0.
                    StringBuffer postData = new StringBuffer("news_id=" + args[0] + "&tipo=" + args[1]);

                    Log.d("TO SEND ", postData.toString());

                    os.write(postData.toString().getBytes());
                    os.flush();
                    os.close();
                } catch (Exception err) {
                }

                // The response code is read once the request body has been written. text starts as
                // "No connection" and is replaced only when the code is 200 and a stream is
                // returned.
                int code = urlConnection.getResponseCode();
                answer = new StringBuilder();
                text = "No connection";
                if (code == 200) {
                    InputStream in = urlConnection.getInputStream();
                    if (in != null) {
                        text = "";
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                        try {

                            String inputStr;
                            // Lines are joined with no separator, so a multi-line JSON reply
                            // becomes a single string.
                            while ((inputStr = streamReader.readLine()) != null)
                                answer.append(inputStr);
                            text = "" + answer.toString();
                            in.close();
                        } catch (Exception e) {
                            Log.d("readJSONFeed", e.getLocalizedMessage());
                        }
                    }
                } else {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // Any exception escaping the outer block makes the task return an empty string.
                text = "";
                e.printStackTrace();
            }
            return text;

        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            System.out.println("REMOVE FAVORITE RESULT "+result);
            JSONObject json_data;
            try {
                // Both "success" and "message" must be present for the list to reload. "No
                // connection", an empty string, or any non-JSON reply throws JSONException, which
                // is ignored, so the favourites list is left unchanged.
                json_data = new JSONObject(result);
                String success = json_data.getString("success");
                String message = json_data.getString("message");
                ((FavoriteActivity)context).downloadFavoriteList();

            } catch (JSONException e) {
            }
        }

    }
}

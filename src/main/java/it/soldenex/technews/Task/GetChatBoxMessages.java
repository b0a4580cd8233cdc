/*
 * Requests one page of chat box messages and updates two counters held on the App object as well
 * as returning the message rows. doInBackground posts news_id, risposta, page and firebase_token.
 * It adds the access-token header only when a token is present, and it returns the raw body. On
 * the UI thread, onPostExecute closes the progress dialog, copies online_users and pagine_totali
 * into App, reads "rows" with the comment key list of GetCommentsListTask and calls OnCompleted
 * with the tag "chatbox". When no response code was read, answer stays null: nothing is parsed and
 * App keeps its values.
 */
package it.soldenex.technews.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a page of chat box messages and stores the online users and the page count in App.
 */
public class GetChatBoxMessages extends AsyncTask<String, String, String> {

    private Activity parentActivity;
    private ProgressDialog progressDialog;
    private FeedReaderListenerArrayList listener;
    private String url;
    private String news_id;
    private String risposta;
    private String token;
    private String page;
    /**
     * Concatenated into the body, so a null value is sent as the text null.
     */
    private String firebase_token;
    private StringBuilder answer;

    public GetChatBoxMessages(final FeedReaderListenerArrayList listener, final Activity parentActivity, final String news_id, final String risposta, final String token, final String url, final String page, final String firebase_token) {
        this.listener = listener;
        this.parentActivity = parentActivity;
        this.news_id = news_id;
        this.risposta = risposta;
        this.token = token;
        this.url = url;
        this.page = page;
        this.firebase_token = firebase_token;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(parentActivity);
        progressDialog.setMessage("Caricamento...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String result = new String();
        String response;
        try {
            URL url = new URL(this.url);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("PICOAPI-SHARED-KEY", "YOUR_PICOAPI_SHARED_KEY");
                // a missing token is left out: no user
                if (token != null) {
                    conn.setRequestProperty("PICOAPI-ACCESS-TOKEN", token);
                }
                conn.connect();

                // written by hand as a=1&b=2, values as they are (not URL-encoded)
                OutputStream os = conn.getOutputStream();
                // Example: news_id 7, risposta 0, page 2 and firebase_token abc give
                // news_id=7&risposta=0&page=2&firebase_token=abc.
                os.write(("news_id=" + news_id + "&risposta=" + risposta + "&page=" + page + "&firebase_token=" + firebase_token).getBytes("UTF-8"));
                os.flush();
                os.close();
            } catch (Exception exc) {
                // Only logged. A null conn then makes getResponseCode throw into the outer catch.
                Log.d("Scaricamento dati exc", "GetChatBoxMessages");
            }

            int responseCode = conn.getResponseCode();
            // Set only after a status code arrived. While it is null, onPostExecute skips parsing
            // and leaves App unchanged.
            answer = new StringBuilder();
            // not JSON: parsing fails and the listener gets what could be built
            response = "No connection";

            // Any other status skips the read and returns the text set above.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            answer.append(line);
                        }
                        result = answer.toString();
                        in.close();
                    } catch (Exception exception) {
                        Log.d("readJSONFeed", "" + exception.getLocalizedMessage());
                    }
                    response = result;
                }
            } else {
                conn.disconnect();
            }
        } catch (Exception exception) {
            // on errors only what was read so far is returned
            response = result;
            exception.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(final String result) {
        progressDialog.dismiss();

        // exists before parsing: the listener never gets null
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (answer != null) {
                JSONObject responseObj = new JSONObject(result);
                // Works only when the application object is an App. Otherwise the cast throws
                // ClassCastException, which the catch below does not handle.
                App app = (App) parentActivity.getApplicationContext();
                // optInt falls back to the current value when the field is missing or not numeric.
                // For example, with online_users at 5 and no such field, it stays 5.
                app.online_users = responseObj.optInt("online_users", app.online_users);
                // Both counters are written before "rows" is read, so they change even when the
                // rows are missing.
                app.pagine_totali_chatbox = responseObj.optInt("pagine_totali", app.pagine_totali_chatbox);
                JSONArray rows = responseObj.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject obj = rows.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // a row missing a key stops parsing: the rows before it are kept
                    for (String key : GetCommentsListTask.KEYS) {
                        map.put(key, obj.getString(key));
                    }
                    list.add(map);
                }
            }
        } catch (JSONException exc) {}

        if (listener != null) {
            // The tag is fixed, so a listener shared with the comments task can tell the two
            // answers apart.
            listener.OnCompleted(list, "chatbox");
        }
        super.onPostExecute(result);
    }
}

/*
 * Fetches one news item by id with a POST and hands all of its fields to a listener as strings,
 * tagged detail. The access token is read from the default shared preferences when the task is
 * built and sent as a header, so the reply's is_favorite can refer to that user. As in the other
 * tasks, a dialog is shown before the request, the network work runs on a worker thread, and
 * onPostExecute parses the reply on the UI thread. The answer field tells it whether a response
 * code was reached.
 */
package it.soldenex.technews.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import androidx.preference.PreferenceManager;

import androidx.preference.PreferenceManager;

import it.soldenex.technews.utils.HashMapTagListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one news item; is_favorite refers to the stored token's user.
 */
public class DownloadNewsDetailTask extends AsyncTask<String, String, String> {

    /**
     * onPostExecute copies these keys in this order and stops at the first one the reply lacks, so
     * every key after a missing one is absent from the map.
     */
    private static final String[] KEYS = {"news_id", "titolo", "cat_titolo", "cat_colore", "data", "contenuto", "image", "video", "slideshow", "sondaggio", "sponsor", "gallery",
            "ext_link_flag", "ext_link", "ext_text", "static_commenti", "voce", "share", "app_icon", "app_url", "app_name", "app_price", "is_favorite"};

    private Activity parentActivity;
    private ProgressDialog progressDialog;
    private HashMapTagListener listener;
    private String url;
    private String id;
    private String token;
    private StringBuilder answer;

    public DownloadNewsDetailTask(final HashMapTagListener listener, final Activity parentActivity, final String id, final String url) {
        this.listener = listener;
        this.parentActivity = parentActivity;
        this.id = id;
        this.url = url;
        // Read once, on the thread that builds the task. A token saved after that is not seen by
        // this task, and a missing preference gives null, which leaves the header out.
        this.token = PreferenceManager.getDefaultSharedPreferences(parentActivity).getString("token", null);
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
                // For id 17 the body is news_id=17, sent without encoding.
                os.write(("news_id=" + id).getBytes("UTF-8"));
                os.flush();
                os.close();
            } catch (Exception exc) {
                Log.d("Scaricamento dati exc", "DownloadNewsDetailTask");
            }

            int responseCode = conn.getResponseCode();
            answer = new StringBuilder();
            // not JSON: parsing fails and the listener gets what could be built
            response = "No connection";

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

        HashMap<String, String> map = new HashMap<String, String>();
        try {
            if (answer != null) {
                JSONObject json = new JSONObject(result);
                // success is read first. If it is missing, nothing has been stored yet and the
                // listener gets an empty map.
                map.put("success", json.getString("success"));
                // an unknown id answers success 0 and a message
                if (json.has("message")) {
                    map.put("message", json.getString("message"));
                }
                // token is copied only when the reply carries it, so listeners cannot count on
                // that entry being present.
                if (json.has("token")) {
                    map.put("token", json.getString("token"));
                }
                // For an unknown id the reply has success and message but no news_id. getString
                // throws at the first key, so the map holds just success and message.
                for (String key : KEYS) {
                    map.put(key, json.getString(key));
                }
            }
        } catch (JSONException exc) {}

        if (listener != null) {
            // The detail tag separates this reply from the others that reach a shared
            // HashMapTagListener.
            listener.OnCompleted(map, "detail");
        }
        super.onPostExecute(result);
    }
}

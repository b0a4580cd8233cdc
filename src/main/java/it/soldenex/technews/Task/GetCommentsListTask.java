/*
 * Fetches the comments of one news item for a list listener. doInBackground posts news_id and
 * risposta, adds the access-token header when a token is given, and returns the body.
 * onPostExecute dismisses the progress dialog shown by onPreExecute, turns each element of "rows"
 * into a map over KEYS and calls OnCompleted with the tag "comments". KEYS is also read by
 * GetChatBoxMessages, so editing it changes which fields every chat box row must have. When no
 * response code was read, answer is null and the listener gets an empty list.
 */
package it.soldenex.technews.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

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
 * Downloads the comments of a news item, with the answers to comment risposta when it is not "0".
 */
public class GetCommentsListTask extends AsyncTask<String, String, String> {

    // the keys of a comment row, shared by the chat box task
    static final String[] KEYS = {"id", "profilo", "date", "data_short", "contenuto", "risposta", "count_risp", "autore_name", "autore_id", "autore_level", "owner", "like_status", "count_like"};

    /**
     * Only the context for the progress dialog.
     */
    private Activity parentActivity;
    private ProgressDialog progressDialog;
    private FeedReaderListenerArrayList listener;
    private String url;
    private String news_id;
    private String risposta;
    private String token;
    /**
     * Written in doInBackground and read in onPostExecute.
     */
    private StringBuilder answer;

    public GetCommentsListTask(final FeedReaderListenerArrayList listener, final Activity parentActivity, final String news_id, final String risposta, final String token, final String url) {
        this.listener = listener;
        this.parentActivity = parentActivity;
        this.news_id = news_id;
        this.risposta = risposta;
        this.token = token;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        // Shown on the UI thread before doInBackground; touches outside it do not dismiss it.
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
                // Connect and read each wait at most 5000 ms.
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
                // Example: news_id 12 and risposta 0 give news_id=12&risposta=0.
                os.write(("news_id=" + news_id + "&risposta=" + risposta).getBytes("UTF-8"));
                os.flush();
                os.close();
            } catch (Exception exc) {
                // Only logged. The code still asks for the response code, which throws into the
                // outer catch when conn is null.
                Log.d("Scaricamento dati exc", "GetCommentsListTask");
            }

            int responseCode = conn.getResponseCode();
            // Created only after a status code arrived; onPostExecute skips parsing while it is
            // null.
            answer = new StringBuilder();
            // not JSON: parsing fails and the listener gets what could be built
            response = "No connection";

            // Only 200 is read; any other status keeps the text set above.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            answer.append(line);
                        }
                        // Assigned after the loop, so a read error in the middle of the body
                        // returns an empty string.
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
        // Closed first, so a parsing failure cannot leave the dialog up.
        progressDialog.dismiss();

        // exists before parsing: the listener never gets null
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (answer != null) {
                // An empty body or the "No connection" text throws here, which gives an empty
                // list.
                JSONObject responseObj = new JSONObject(result);
                JSONArray rows = responseObj.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject obj = rows.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // a row missing a key stops parsing: the rows before it are kept
                    for (String key : KEYS) {
                        // Values are read with getString, so numbers such as count_like arrive as
                        // text: 3 becomes "3".
                        map.put(key, obj.getString(key));
                    }
                    list.add(map);
                }
            }
        } catch (JSONException exc) {}

        if (listener != null) {
            // The same fixed tag is used for every comments answer.
            listener.OnCompleted(list, "comments");
        }
        super.onPostExecute(result);
    }
}

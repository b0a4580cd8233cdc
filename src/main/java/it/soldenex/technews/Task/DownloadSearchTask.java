/*
 * Searches the news with a POST that carries the user's query, and gives the matching rows as a
 * list of maps to a listener, tagged search. The dialog is shown before the request, the request
 * and reading run on a worker thread, and the rows are parsed on the UI thread in onPostExecute.
 * Each row holds the same keys as a home list row because both tasks share the
 * DownloadNewsHomeTask key array. The answer field, set only after a response code is read, tells
 * onPostExecute whether to parse.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the news whose title contains the query.
 */
public class DownloadSearchTask extends AsyncTask<String, String, String> {

    private Activity parentActivity;
    private ProgressDialog progressDialog;
    private FeedReaderListenerArrayList listener;
    private String url;
    /**
     * Sent URL-encoded, so any text the user types can go in the body.
     */
    private String query;
    private StringBuilder answer;

    public DownloadSearchTask(final FeedReaderListenerArrayList listener, final Activity parentActivity, final String query, final String url) {
        this.listener = listener;
        this.parentActivity = parentActivity;
        this.query = query;
        this.url = url;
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
                conn.connect();

                // written by hand as a=1&b=2, values URL-encoded
                OutputStream os = conn.getOutputStream();
                // news app & more becomes query=news+app+%26+more. Encoding keeps the & from
                // starting a new field and turns spaces into +.
                os.write(("query=" + URLEncoder.encode(query, "UTF-8")).getBytes("UTF-8"));
                os.flush();
                os.close();
            } catch (Exception exc) {
                Log.d("Scaricamento dati exc", "DownloadSearchTask");
            }

            // Any status other than 200 keeps No connection as the result, which does not parse,
            // so the listener gets an empty list.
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

        // exists before parsing: the listener never gets null
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (answer != null) {
                JSONObject responseObj = new JSONObject(result);
                // A reply without rows makes getJSONArray throw, and the list stays empty.
                JSONArray rows = responseObj.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject obj = rows.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // a row missing a key stops parsing: the rows before it are kept
                    for (String key : DownloadNewsHomeTask.KEYS) {
                        map.put(key, obj.getString(key));
                    }
                    list.add(map);
                }
            }
        } catch (JSONException exc) {}

        if (listener != null) {
            // The search tag lets a listener shared with the home list tell search results from
            // list pages.
            listener.OnCompleted(list, "search");
        }
        super.onPostExecute(result);
    }
}

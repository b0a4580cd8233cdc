/*
 * Fetches the banned-user list with an authenticated GET on a background thread and hands it to a
 * FeedReaderListenerArrayList as a list of string maps. onPreExecute shows a progress dialog, and
 * doInBackground returns the raw body or a fallback string. onPostExecute then dismisses the
 * dialog, reads the 'rows' array and calls the listener with the fixed tag 'banned'. The answer
 * field, set once a status code has been read, decides whether parsing is attempted.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBannedUsersTask extends AsyncTask<String, String, String> {

    private Activity parentActivity = null;
    private ProgressDialog progressDialog = null;

    private FeedReaderListenerArrayList listener = null;
    private String url = null;
    private StringBuilder answer;
    /**
     * Sent as the access-token header so the server can identify the user.
     */
    private String token;

    public DownloadBannedUsersTask(final FeedReaderListenerArrayList myListener,final Activity parentActivity,final String token, final String url) {
        this.listener               = myListener;
        this.parentActivity         = parentActivity;
        this.url                    = url;
        this.token                  = token;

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
        // Stays empty unless the body is read to the end; this empty string is what the outer
        // catch returns.
        String result = new String();
        String response;

        try {

            // NEW URL ----------------------------------
            URL url = new URL(this.url);
            Log.e("URL LOGIN", url.toString());


            // OPEN NEW CONNECTION ----------------------------------------
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                // A GET with no body, so only input is enabled; the headers carry the shared key
                // and the token.
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setRequestProperty("PICOAPI-SHARED-KEY", "YOUR_PICOAPI_SHARED_KEY");
                conn.setRequestProperty("PICOAPI-ACCESS-TOKEN",token);



                // Connection ---------------------------------------------------------------------------
                conn.connect();

            } catch (Exception exc) {
                // Failures here are only logged. If they leave the connection unusable, they
                // surface again at getResponseCode and reach the outer catch.
                Log.d("Scaricamento dati exc", " Login Task");
            }

            // GET DATA --------------------------------------------------------------------------
            int responseCode = conn.getResponseCode();
            Log.d("RESPONSE CODE ", "" + responseCode);

            // InputStreamReader ---------------------
            answer = new StringBuilder();
            // This is the return value for a non-200 reply. It is not JSON, so onPostExecute ends
            // with an empty list.
            response = "No connection";

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                Log.d("RESPONSE CODE OK ", "OK CONNECTION");


                if (in != null) {
                    InputStreamReader tmp = new InputStreamReader(in);
                    BufferedReader reader = new BufferedReader(tmp);
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            // Lines are concatenated without newlines, which does not change how
                            // the JSON parses.
                            answer.append(line);
                        }

                        result = answer.toString();
                        Log.d("RESULT LOGIN", result);

                        in.close();

                    } catch (Exception exception) {
                        // A failed read keeps result at the empty string, because it is assigned
                        // only after the loop completes.
                        Log.d("readJSONFeed", exception.getLocalizedMessage());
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
    }// | end doInBackground



    @Override
    protected void onPostExecute(final String result) {
        progressDialog.dismiss();

        ArrayList<HashMap<String, String>> bannedList = null;
        try {
            // The list is created before parsing, so the listener gets an empty list rather than
            // null when the body is not JSON or lacks 'rows'. A bad row midway keeps the maps
            // added before it.
            bannedList = new ArrayList<HashMap<String, String>>();

            if (answer != null) {
                JSONObject responseObj = new JSONObject(result);
                JSONArray bannedArray = responseObj.getJSONArray("rows");
                System.out.println("JSON BANNED " + bannedArray);

                for (int i = 0; i < bannedArray.length(); i++) {
                    JSONObject obj = bannedArray.getJSONObject(i);

                    // Every row must have banned_image, banned_id and banned_name, and their
                    // values are stored under the shorter keys image, id and name.
                    String image = obj.getString("banned_image");
                    String id = obj.getString("banned_id");
                    String name = obj.getString("banned_name");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("image", image);
                    map.put("id", id);
                    map.put("name", name);
                    bannedList.add(map);
                }
            }
        } catch (JSONException exc ) {}

        if (this.listener != null) {
            // The fixed tag 'banned' lets a listener shared by several tasks tell this result
            // apart.
            listener.OnCompleted(bannedList,"banned");
        } else {
            listener.OnCancelled("ERROR");
        }

        super.onPostExecute(result);
    }// | end onPostExecute


}// | end class DownloadBannedUsersTask

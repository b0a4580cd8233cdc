/*
 * Loads the category list with a GET that carries only the shared-key header, and delivers it to a
 * FeedReaderListenerArrayList under the tag 'category'. onPreExecute shows a progress dialog, and
 * doInBackground returns the body text or a fallback string. onPostExecute turns each element of
 * the 'rows' array into a map. answer, set once a status code has been read, gates the parsing
 * step.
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

public class DownloadCategoryTask extends AsyncTask<String, String, String> {


    private ProgressDialog progressDialog = null;
    private FeedReaderListenerArrayList listener;
    private Activity parentActivity;
    private String url;
    /**
     * Null until a status code has been read; onPostExecute parses only when it is set.
     */
    private StringBuilder answer;

    public DownloadCategoryTask(final FeedReaderListenerArrayList myListener, final Activity parentActivity, final String url ) {
        this.listener               = myListener;
        this.parentActivity         = parentActivity;
        this.url                    = url;

    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(parentActivity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String result = new String();
        String response;

        try {

            // NEW URL----------------------------------
            URL url = new URL(this.url);
            System.out.println("URL "+url);

            // OPEN NEW CONNECTION ----------------------------------------
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // The constructor takes no token and no access-token header is sent, only the
                // shared key.
                conn.setRequestProperty("PICOAPI-SHARED-KEY", "YOUR_PICOAPI_SHARED_KEY");


                // Connection ---------------------------------------------------------------------------
                conn.connect();

            } catch (Exception exc) {

            }

            // GET DATA --------------------------------------------------------------------------
            int responseCode = conn.getResponseCode();

            // InputStreamReader ---------------------
            answer = new StringBuilder();
            // Returned for any non-200 status; because it is not JSON, the listener then receives
            // an empty list.
            response = "No connection";

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();


                if (in != null) {
                    InputStreamReader tmp = new InputStreamReader(in);
                    BufferedReader reader = new BufferedReader(tmp);
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            answer.append(line);
                        }

                        // Assigned only after the whole body is read, so a failed read leaves the
                        // empty string as the response.
                        result = answer.toString();

                        in.close();

                    } catch (Exception exception) {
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
            // An exception anywhere above returns result, which is still empty unless the read had
            // already finished.
            exception.printStackTrace();
        }

        return response;
    }// | end doInBackground



    @Override
    protected void onPostExecute(final String result) {
        progressDialog.dismiss();

        ArrayList<HashMap<String, String>> categoriesList = null;
        try {
            // Created before parsing, so the listener always gets a list, possibly empty or
            // holding only the rows parsed before a failure.
            categoriesList = new ArrayList<HashMap<String, String>>();

            if (answer != null) {
                JSONObject responseObj = new JSONObject(result);
                JSONArray categoriesArray = responseObj.getJSONArray("rows");
                System.out.println("JSON CATEGORY "+categoriesArray);

                for (int i = 0; i < categoriesArray.length(); i++) {
                    JSONObject obj = categoriesArray.getJSONObject(i);

                    // Each row needs image, id and titolo, and they are copied into the map under
                    // the same names; a missing key stops the loop with a JSONException.
                    String image = obj.getString("image");
                    String id = obj.getString("id");
                    String titolo = obj.getString("titolo");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("image", image);
                    map.put("id", id);
                    map.put("titolo", titolo);
                    categoriesList.add(map);
                }
            }
        } catch (JSONException exc ) {}

        if (this.listener != null) {
            // Results are tagged 'category' for a listener that may serve several tasks.
            listener.OnCompleted(categoriesList,"category");
        } else {
            listener.OnCancelled("ERROR");
        }

        super.onPostExecute(result);
    }// | end onPostExecute

}// | end class DownloadCategoryTask

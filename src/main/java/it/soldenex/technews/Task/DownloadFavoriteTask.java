/*
 * Downloads the user's favorites by POSTing a fixed form body along with the access token, and
 * gives each returned row to a FeedReaderListenerArrayList as a map of ten string fields under the
 * tag 'favorite'. onPreExecute shows a progress dialog, and doInBackground sends the body and
 * returns the reply text or a fallback. onPostExecute dismisses the dialog and builds the list
 * from the 'rows' array. The answer field, set after a status code is read, gates parsing.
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

/** BACKGROUND TASK
 * Serve per scaricare la lista dei preferiti
 * Invia sempre anche il parametro post con il device dell'utente (ios_phone)
 * **/

public class DownloadFavoriteTask extends AsyncTask<String, String, String> {

    private Activity            parentActivity   = null;
    private ProgressDialog      progressDialog   = null;
    private FeedReaderListenerArrayList listener = null;

    private String     url       = null;
    private String     token;
    /**
     * Null until doInBackground has read a response code; onPostExecute checks it before parsing.
     */
    private StringBuilder answer;


    public DownloadFavoriteTask(final FeedReaderListenerArrayList myListener, final Activity parentActivity, final String token, final String url) {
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
                // POST with output enabled, because a form body is written after connecting.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("PICOAPI-SHARED-KEY", "YOUR_PICOAPI_SHARED_KEY");
                conn.setRequestProperty("PICOAPI-ACCESS-TOKEN",token);



                // Connection ---------------------------------------------------------------------------
                conn.connect();

                // OUTPUT SEND DATA -------------------------------------------------
                OutputStream os = conn.getOutputStream();
                StringBuffer buffer = new StringBuffer();
                // The body is constant and made of plain characters, so it needs no URL encoding.
                buffer.append("device=ios_phone&favorite=1");

                Log.d("STRING TO SEND " , buffer.toString());


                // SEND DATA   ---------------------------------------------------
                os.write(buffer.toString().getBytes());
                // Clean and close up
                os.flush();
                // The stream is flushed and closed before getResponseCode below, which finishes
                // the request and reads the status.
                os.close();


            } catch (Exception exc) {
                Log.d("Scaricamento dati exc", " Login Task");
                // Rethrown so the outer catch returns the empty result instead of trying to read a
                // reply.
                throw exc;
            }

            // GET DATA --------------------------------------------------------------------------
            int responseCode = conn.getResponseCode();
            Log.d("RESPONSE CODE ", "" + responseCode);

            // InputStreamReader ---------------------
            answer = new StringBuilder();
            // Left as the return value when the status is not 200; since it is not JSON, the
            // listener then receives an empty list.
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
                            // Lines are joined without separators, which keeps the JSON valid
                            // because line breaks sit only between tokens.
                            answer.append(line);
                        }

                        result = answer.toString();
                        Log.d("RESULT LOGIN", result);

                        in.close();

                    } catch (Exception exception) {
                        // Only logged; result stays empty because it is set after the loop
                        // completes.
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
            // Any exception above returns the empty string, which fails JSON parsing and leads to
            // an empty list.
            exception.printStackTrace();
        }

        return response;
    }// | end doInBackground



    @Override
    protected void onPostExecute(final String result) {
        progressDialog.dismiss();

        // A list exists both here and at the start of the try, so the listener never receives
        // null; a row failing midway keeps the rows added before it.
        ArrayList<HashMap<String, String>> favoriteList = new ArrayList<HashMap<String, String>>();
        try {
            favoriteList = new ArrayList<HashMap<String, String>>();

            if (answer != null) {
                JSONObject responseObj = new JSONObject(result);
                JSONArray favoritesArray = responseObj.getJSONArray("rows");
                System.out.println("JSON FAVORITE "+favoritesArray);

                for (int i = 0; i < favoritesArray.length(); i++) {
                    JSONObject obj = favoritesArray.getJSONObject(i);

                    // All ten keys must exist in each row or a JSONException ends the loop.
                    // getString also turns numbers into text, so a data value of 5 is stored as
                    // '5'.
                    String image = obj.getString("image");
                    String id = obj.getString("id");
                    String titolo = obj.getString("titolo");
                    String cat_titolo = obj.getString("cat_titolo");
                    String data = obj.getString("data");
                    String cat_colore = obj.getString("cat_colore");
                    String sponsor = obj.getString("sponsor");
                    String is_sondaggio = obj.getString("is_sondaggio");
                    String video = obj.getString("video");
                    String slideshow = obj.getString("slideshow");


                    // The map uses the same key names as the JSON fields.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("image", image);
                    map.put("id", id);
                    map.put("titolo", titolo);
                    map.put("cat_titolo", cat_titolo);
                    map.put("cat_colore", cat_colore);
                    map.put("sponsor", sponsor);
                    map.put("is_sondaggio", is_sondaggio);
                    map.put("video", video);
                    map.put("slideshow", slideshow);
                    map.put("data",data);
                    favoriteList.add(map);
                }
            }
        } catch (JSONException exc ) {}

        if (this.listener != null) {
            // The fixed tag 'favorite' identifies this result to a listener shared with other
            // tasks.
            listener.OnCompleted(favoriteList,"favorite");
        } else {
            listener.OnCancelled("ERROR");
        }

        super.onPostExecute(result);
    }// | end onPostExecute


}// | end class DownloadFavoriteTask

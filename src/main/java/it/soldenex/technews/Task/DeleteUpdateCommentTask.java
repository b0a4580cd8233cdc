/*
 * Sends an edit or a delete for one comment as a form POST on a background thread, then reports
 * the server's reply to a HashMapTagListener. The constructor stores everything the request needs.
 * onPreExecute shows a progress dialog on the UI thread, doInBackground builds the body from the
 * tag and reads the reply, and onPostExecute dismisses the dialog, parses the JSON and calls the
 * listener with the same tag. The answer field is shared between the two phases: it is set only
 * after a status code has been read, and onPostExecute parses only when it is non-null.
 */
package it.soldenex.technews.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import it.soldenex.technews.utils.HashMapTagListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permette :
 *  - di modificare il testo del commento
 *  - di eliminare un commento quando il tag e' 'Elimina'
 *
 *  INPUT DATI -----------------------------------------------------------------------------------------
 *  - URL
 *  - parametri post     --> es. per eliminare un commento  'comment_id' e 'news_id'
 *                                                              per modificare un commento  'comment_id' e 'text'
 */

public class DeleteUpdateCommentTask extends AsyncTask<String, String, String> {

    private Activity            parentActivity          = null;
    private ProgressDialog      progressDialog          = null;
    private HashMapTagListener  listener                = null;
    /**
     * tag decides the shape of the request body in doInBackground and is handed back unchanged to
     * the listener, so the caller can tell which operation finished.
     */
    private String              url,token,tag,text,comment_id,news_id;
    /**
     * Stays null until doInBackground has read a response code; onPostExecute uses that null check
     * to skip parsing when the request failed before then.
     */
    private StringBuilder       answer;

    public DeleteUpdateCommentTask(final HashMapTagListener listener, final Activity parentActivity, final String comment_id, final String text, final String news_id, final String url, final String token , final String tag) {
        this.listener                 = listener;
        this.parentActivity           = parentActivity;
        this.comment_id               = comment_id;
        this.text                     = text;
        this.url                      = url;
        this.token                    = token;
        this.tag                      = tag;
        this.news_id                  = news_id;
    } // | end constructor



    @Override
    protected void onPreExecute() {
        // The dialog is created on the UI thread before the background work starts and cannot be
        // dismissed by a touch outside it, so it stays up until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(parentActivity);
        progressDialog.setMessage("Caricamento...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        super.onPreExecute();
    }// | end method


    @Override
    protected String doInBackground(String... params) {
        // result changes only after a full successful read, so the method returns that text, an
        // empty string, or 'No connection'.
        String result = new String();
        String response;
        try {

            // NEW URL ----------------------------------
            URL url = new URL(this.url);
            Log.e("URL UPDATE DELETE COMM", url.toString());

            // OPEN NEW CONNECTION ----------------------------------------
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Both limits are 5000 ms, so a stalled connect or read ends with an exception
                // after about five seconds.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Each request carries two headers, the shared key and the caller's token.
                conn.setRequestProperty("PICOAPI-SHARED-KEY", "YOUR_PICOAPI_SHARED_KEY");
                conn.setRequestProperty("PICOAPI-ACCESS-TOKEN",token);

                // Connection ---------------------------------------------------------------------------
                conn.connect();

                // OUTPUT SEND DATA --------------------------------------------------------------------------
                OutputStream os = conn.getOutputStream();
                StringBuffer buffer = new StringBuffer();

                // BUFFER SEND -------------------------------------------
                if (tag.equalsIgnoreCase("Elimina")){
                    buffer.append("comment_id=" + comment_id
                                + "&news_id=" + news_id);
                }else {
                    buffer.append("comment_id=" + comment_id
                                + "&text=" + URLEncoder.encode(text, "UTF-8"));
                }

                Log.e("TO SEND STRING " ,buffer.toString());

                // SEND DATA   ---------------------------------------------------
                os.write(buffer.toString().getBytes());
                // Clean and close up
                os.flush();
                // The body must be fully written and the stream closed before getResponseCode
                // below, which completes the request and waits for the status line.
                os.close();

            } catch (Exception exc) {
                Log.d("Scaricamento dati exc", " Login Task");
                // Rethrowing sends any setup or write failure to the outer catch, which returns
                // the empty result instead of going on to read a response.
                throw exc;
            }

            // GET DATA --------------------------------------------------------------------------
            int responseCode = conn.getResponseCode();
            Log.d("RESPONSE CODE ", "" + responseCode);

            // InputStreamReader ---------------------
            answer = new StringBuilder();
            response = "No connection";

            // Only a 200 body is read. Any other status disconnects and leaves 'No connection' as
            // the return value, which is not JSON, so onPostExecute hands the listener a null map.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                Log.d("RESPONSE CODE OK ", "OK CONNECTION");

                if (in != null) {
                    InputStreamReader tmp = new InputStreamReader(in);
                    BufferedReader reader = new BufferedReader(tmp);
                    String line;
                    try {
                        // Lines are joined without separators; for JSON this is harmless, because
                        // line breaks can only be whitespace between tokens.
                        while ((line = reader.readLine()) != null) {
                            answer.append(line);
                        }

                        result = answer.toString();
                        Log.d("RESULT LOGIN", result);

                        in.close();

                    } catch (Exception exception) {
                        // A read failure is only logged, and result still holds the empty string
                        // because it is assigned only after the loop ends.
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

        HashMap<String, String> list = null;
        try {

            // answer is null only when doInBackground failed before reading a status, and in that
            // case list stays null.
            if (answer != null) {
                JSONObject responseObj = new JSONObject(result);
                Log.e("UPDATE COMMENT OBJ", responseObj.toString());

                // A missing key or a non-integer success throws JSONException and leaves list
                // null. The number is turned back into text, for example 1 becomes '1', so every
                // value in the map is a String.
                int success = responseObj.getInt("success");
                String message = responseObj.getString("message");
                String s_success = String.valueOf(success);

                list =  new HashMap<String, String>();
                list.put("success", s_success);
                list.put("message",message);
            }
        } catch (JSONException exc ) {}

        if (this.listener != null) {
            // The listener receives the map, which is null after any failure, together with the
            // original tag.
            listener.OnCompleted(list,tag);
        } else {
            listener.OnCancelled("ERRORE DI RETE");
        }

        super.onPostExecute(result);
    }// | end onPostExecute


}// | end class DeleteUpdateCommentTask

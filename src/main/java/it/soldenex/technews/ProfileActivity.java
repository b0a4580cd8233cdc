/*
 * Lets the user replace their profile image. The choose button opens a system picker for any image
 * type. onActivityResult reads the picked content fully into memory, Base64-encodes it and sends
 * it with the stored token. OnCompleted then either shows the image URL that the server returned,
 * offers a logged-out user the login screen, or shows the server message or a network error.
 * Nothing changes on screen until the server answers.
 */
package it.soldenex.technews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import it.soldenex.technews.Task.SendProfileImageTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.HashMapTagListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Profile image: the user picks an image, it is sent Base64-encoded with SendProfileImageTask and
 * the image the server stored is shown.
 */
public class ProfileActivity extends AppCompatActivity implements HashMapTagListener {

    /**
     * Request code that lets onActivityResult recognise the picker's result; any int not used by
     * another request works.
     */
    private static final int PICK_IMAGE = 1;
    private ImageView profileIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        TextView toolbarTxt = findViewById(R.id.toolbar_text);
        toolbarTxt.setText("Profilo");

        ImageView back = findViewById(R.id.backImage);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must be set before OnCompleted loads the returned image into it.
        profileIv = findViewById(R.id.profileIv);

        Button chooseImageBtn = findViewById(R.id.chooseImageBtn);
        chooseImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick and a result without a content URI.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;

        Uri uri = data.getData();
        byte[] bytes;
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it is
            // caught below and the pick is dropped.
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is copied in 8 KB chunks until read returns -1; a 20000-byte file is
            // typically read as 8192, 8192 and 3616 bytes.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            bytes = out.toByteArray();
        } catch (IOException e) {
            // When reading fails, nothing is sent and no message is shown.
            return;
        }

        // DEFAULT output is about 4/3 the input size and wraps lines every 76 characters, so 30000
        // bytes become 40000 characters plus line breaks.
        String b64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        // With no stored token this is null, and it is passed to the task unchanged.
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null);
        new SendProfileImageTask(this, this, b64, token, ((App) getApplicationContext()).url + "/user/image").execute();
    }

    /**
     * result is null when the request or its answer failed.
     */
    @Override
    public void OnCompleted(HashMap<String, String> result, String tag) {
        // Success is checked before logged_in, so a success answer wins even if logged_in were
        // "0".
        if (result != null && "1".equals(result.get("success"))) {
            Picasso.with(this).load(result.get("image")).into(profileIv);
        } else if (result != null && "0".equals(result.get("logged_in"))) {
            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage("Devi essere loggato per poter cambiare l'immagine del profilo.")
                    .setPositiveButton("Ok, vai al login", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Login opens on top and returns here when it finishes, but nothing
                            // here sends the picked image again, so the user has to pick it again.
                            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                        }
                    })
                    .setIcon(R.drawable.logo)
                    .show();
        } else {
            // Any other answer, including a null result, ends here.
            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage(result != null ? result.get("message") : "Errore di rete, riprova.")
                    .setPositiveButton("Ok", null)
                    .setIcon(R.drawable.logo)
                    .show();
        }
    }

    @Override
    public void OnCancelled(String error) {

    }
}

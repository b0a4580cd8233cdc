/*
 * Sends the login or registration form to the server and handles the answer. Both buttons go
 * through send with their own tag and path, so one LoginTask call and one OnCompleted serve both
 * actions. On success the token and a logged-in flag are saved and the activity finishes.
 * Otherwise a dialog shows the server message, or a network error text when there is none.
 */
package it.soldenex.technews;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import it.soldenex.technews.Task.LoginTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.HashMapTagListener;

import java.util.HashMap;

/**
 * Login and registration. On success the token is stored with isUserLogged = "true" and the screen
 * closes, so the user is back on the screen that opened it (comments, chat box, settings, ...).
 */
public class LoginActivity extends AppCompatActivity implements HashMapTagListener {

    /**
     * Looked up in onCreate and read again by send on each tap.
     */
    private EditText nameEditText, emailEditText, passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        TextView toolbarTxt = findViewById(R.id.toolbar_text);
        toolbarTxt.setText("Login");

        ImageView back = findViewById(R.id.backImage);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nameEditText = findViewById(R.id.nameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);

        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag only names the request; OnCompleted treats both tags the same way.
                send("login", "/login");
            }
        });

        Button registerBtn = findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send("registrazione", "/register");
            }
        });
    }

    /**
     * The server checks the fields and answers a message for empty or wrong ones.
     */
    private void send(String tag, String path) {
        // The base URL comes from the App object, so the application context must be an App.
        String url = ((App) getApplicationContext()).url + path;
        // Name and email are trimmed but the password is sent exactly as typed, so leading or
        // trailing spaces stay in it; the name is sent on login as well.
        new LoginTask(this, this, nameEditText.getText().toString().trim(), emailEditText.getText().toString().trim(),
                passwordEditText.getText().toString(), url, tag).execute();
    }

    @Override
    public void OnCompleted(HashMap<String, String> result, String tag) {
        // Only success exactly "1" counts; the logged-in flag is stored as the text "true", so
        // readers must use getString, not getBoolean.
        if (result != null && "1".equals(result.get("success"))) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("token", result.get("token"));
            editor.putString("isUserLogged", "true");
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // screen underneath sees the new token as soon as this one finishes.
            editor.apply();
            finish();
        } else {
            // An unreadable answer leaves no message.
            String message = result != null ? result.get("message") : null;
            // A null result and a result without a message both end with the generic network error
            // text.
            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage(message != null ? message : "Errore di rete, riprova.")
                    .setPositiveButton("Ok", null)
                    .setIcon(R.drawable.logo)
                    .show();
        }
    }

    @Override
    public void OnCancelled(String error) {

    }
}

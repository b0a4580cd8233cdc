package it.soldenex.technews.utils;

import android.app.IntentService;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Asks the push provider for this device's token and stores it as "firebase_token", which the
 * chat box sends with every page request.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("firebase_token", token).apply();
    }
}

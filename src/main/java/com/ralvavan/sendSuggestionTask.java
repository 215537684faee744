package com.ralvavan;

import android.app.Activity;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Task asincrono per comunicare con il server
 */
public class sendSuggestionTask extends AsyncTask<Void, Void, Boolean> {

    private final String mEmail;
    private final String mName;
    private final String mAddress;
    private final String mDescription;
    private Float mLatitude;
    private Float mLongitude;
    private final String mFCMToken;
    private String message = "";

    private WeakReference<Activity> activityReference; // la richiesta è cancellata o la segnalazione è chiusa → il riferimento ad activity non va tenuto forzatamente per evitare memory leaks

    /**
     * Inizializzatore del task per l'invio delle segnalazioni.
     * @param mEmail                indirizzo e-mail
     * @param mName                 nome
     * @param mAddress              indirizzo
     * @param mDescription          descrizione
     * @param mLatitude             latitudine del punto
     * @param mLongitude            longitudine del punto
     * @param mFCMToken             il token del dispositivo ottenuto da Firebase Cloud Messaging
     * @param activity              l'activity chiamante
     */
    sendSuggestionTask(String mEmail, String mName, String mAddress, String mDescription, Float mLatitude, Float mLongitude, String mFCMToken, Activity activity) {
        this.mEmail = mEmail;
        this.mName = mName;
        this.mAddress = mAddress;
        this.mDescription = mDescription;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.mFCMToken = mFCMToken;

        // imposto un riferimento debole!
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Invio il messaggio al server
        return sendRequest();
    }

    /**
     * Metodo per l'invio della richiesta vera e propria al server. Se l'invio non va a buon fine per
     * qualsiasi motivo, viene lanciata una IOException e restituito false a doInBackground().
     *
     * @return restituisce true in caso di successo della richiesta, false in caso di errori
     */
    private boolean sendRequest() {

        try {
            // The caller must be a ReportActivity. If the activity is already gone, nothing is
            // sent, and onPostExecute then finds no activity either.
            ReportActivity activity = (ReportActivity) activityReference.get();
            if (activity == null) {
                return false;
            }
            // Richiamo lo script che inserisce la segnalazione nel DB del server
            MultipartUtility multipart = new MultipartUtility(activity.getString(R.string.base_URL) + "/suggestion.php?lang=" + Locale.getDefault().getLanguage() + "&os=Android&version=" + activity.getResources().getInteger(R.integer.web_version), "utf-8");

            multipart.addFormField("email", mEmail);
            multipart.addFormField("uuid", activity.id);
            multipart.addFormField("name", mName);
            multipart.addFormField("address", mAddress);
            multipart.addFormField("description", mDescription);
            // Latitude and longitude must be non-null, because toString is called on them
            // directly.
            multipart.addFormField("latitude", mLatitude.toString());
            multipart.addFormField("longitude", mLongitude.toString());
            multipart.addFormField("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
            multipart.addFormField("FCMToken", mFCMToken);
            multipart.addFormField("os", "Android");

            // aggiungo le immagini
            for (int i = 0; i < activity.images.size(); i++) {
                // Null entries are skipped, but the index still advances, so field names keep
                // their list positions: [a, null, b] sends photo0 and photo2.
                if (activity.images.get(i) != null) {
                    Log.i("DDD_Debug", "Adding image " + activity.images.get(i).getName() + " to form.");
                    multipart.addFilePart("photo" + i, activity.images.get(i));
                }
            }

            // Sends the request and returns the reply lines. Any IOException, here or above, lands
            // in the catch and yields false.
            List<String> response = multipart.finish();

            // richiesta conclusa con successo
            Log.i("DDD_Debug", "Invio segnalazione riuscito (" + TextUtils.join(", ", response) + ")");

            // se la risposta è un solo messaggio, viene mostrato nella conferma
            if (response.size() == 1) {
                // Only a one-line reply becomes the confirmation text. Otherwise message stays "",
                // and showConfirmation receives the empty string.
                message = response.get(0);
            }
            return true;
        } catch (IOException e) {
            Log.i("DDD_Debug", "Invio segnalazione fallito.", e);
        }

        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        ReportActivity activity = (ReportActivity) activityReference.get();
        if (activity != null) {
            // Clearing suggestionTask here and in onCancelled tells the activity that no send is
            // in progress.
            activity.suggestionTask = null;
            activity.showProgress(false);

            /*
            * Se la funzione interna ritorna true, la richiesta è conclusa con successo, se false,
            * è andata male.
             */
            if (success) {
                activity.showConfirmation(message);
            } else {
                activity.showError();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // This runs instead of onPostExecute after cancellation, so only the progress is hidden,
        // with no confirmation or error.
        ReportActivity activity = (ReportActivity) activityReference.get();
        if (activity != null) {
            activity.suggestionTask = null;
            activity.showProgress(false);
        }
    }
}

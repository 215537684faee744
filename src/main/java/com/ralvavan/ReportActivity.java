package com.ralvavan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralvavan.Constants.DEBUG_TAG;

/**
 * The report form. From AddChurchActivity it reports a new church at the float extras "latitude"
 * and "longitude"; from InfoFragment it reports a correction for the church in the extras "id",
 * "title" and "address".
 */
public class ReportActivity extends AppCompatActivity {

    // Church UUID, null for a new church
    String id;

    // One slot per photo button, null where the slot is empty
    List<File> images;

    sendSuggestionTask suggestionTask;

    private EditText emailField, nameField, addressField, descriptionField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        emailField = findViewById(R.id.report_email);
        nameField = findViewById(R.id.report_name);
        addressField = findViewById(R.id.report_address);
        descriptionField = findViewById(R.id.report_description);
        images = new ArrayList<>(Arrays.asList(new File[((ViewGroup) findViewById(R.id.report_photos)).getChildCount()]));

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        if (id != null) {
            nameField.setText(intent.getStringExtra("title"));
            addressField.setText(intent.getStringExtra("address"));
        }
        getSupportActionBar().setTitle(id != null ? R.string.report_correction_title : R.string.step2of2_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Callback of a photo slot: picks an image for it.
     */
    public void pickPhoto(View view) {
        int slot = ((ViewGroup) view.getParent()).indexOfChild(view);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, slot);
    }

    /**
     * Copies the picked image to a file for its slot.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null || requestCode >= images.size()) {
            return;
        }
        File file = new File(getCacheDir(), "photo" + requestCode + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            images.set(requestCode, file);
            ((Button) ((ViewGroup) findViewById(R.id.report_photos)).getChildAt(requestCode)).setText(R.string.report_photo_added);
        } catch (IOException | NullPointerException e) {
            Log.e(DEBUG_TAG, "Photo not copied", e);
        }
    }

    /**
     * Callback of the send button: refuses an empty description, else sends the report.
     */
    public void send(View view) {
        if (suggestionTask != null) {
            return;
        }
        String description = descriptionField.getText().toString().trim();
        if (TextUtils.isEmpty(description)) {
            descriptionField.setError(getString(R.string.report_description_required));
            descriptionField.requestFocus();
            return;
        }
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.shared_preferences_file), MODE_PRIVATE);
        showProgress(true);
        suggestionTask = new sendSuggestionTask(
                emailField.getText().toString().trim(),
                nameField.getText().toString().trim(),
                addressField.getText().toString().trim(),
                description,
                getIntent().getFloatExtra("latitude", 0.f),
                getIntent().getFloatExtra("longitude", 0.f),
                sharedPref.getString("FCMToken", ""),
                this);
        suggestionTask.execute();
    }

    void showProgress(boolean show) {
        findViewById(R.id.report_progress).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.report_form).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the server's reply, or a plain thank-you when it is empty, in place of the form.
     */
    void showConfirmation(String message) {
        TextView confirmation = findViewById(R.id.report_confirmation);
        confirmation.setText(TextUtils.isEmpty(message) ? getString(R.string.report_thanks) : message);
        confirmation.setVisibility(View.VISIBLE);
        findViewById(R.id.report_form).setVisibility(View.GONE);
    }

    /**
     * The form stays, to try again.
     */
    void showError() {
        Toast.makeText(this, R.string.report_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

/*
 * Goes straight to the home screen when a user is stored, otherwise shows the sign-in form.
 * attemptLogin checks both fields and starts a LoginTask, which posts the credentials and the
 * stored "reg_id" text behind a modal spinner. On success the server's "results" object is written
 * as the "user" file, whose username and token later requests read, and the home screen opens.
 * Otherwise a toast shows the server's message or a generic error.
 */
package id.pritevio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dapay.app.R;

import id.pritevio.library.HttpRequest;
import id.pritevio.util.AppHelper;

import org.json.JSONObject;

/**
 * The launcher: goes on to the home screen with a stored user, else signs the user in and stores
 * the user ("user" file: username, token, name).
 */
public class LoginActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    EditText usernameField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // readFile gives "" for a missing file, so any stored text counts as signed in, even text
        // that does not parse.
        if (!AppHelper.readFile(getApplicationContext(), "user").isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            // Finished so that back from the home screen does not return here; the return skips
            // the layout setup below.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        progressDialog = new ProgressDialog(this);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * Every field is checked, not just the first empty one, so each empty field shows its error;
     * no request is sent while either is empty.
     */
    private void attemptLogin() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // As in the other forms, the topmost empty field gets the focus.
        View focusView = null;
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        }
        // Checked after the password so focusView ends on the username when both are empty.
        if (username.isEmpty()) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            new LoginTask(username, password).execute();
        }
    }

    /**
     * Holds the credentials read at the click, so later edits to the fields do not change the
     * request.
     */
    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private final String username;
        private final String password;

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // Neither back nor an outside tap closes the dialog, so the form stays blocked until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            String responseString = "";
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/login"));
                request.form("username", username);
                request.form("password", password);
                // The stored "reg_id" text, or "" when that file is absent.
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                // A non-OK status leaves the text empty, and that does not parse, so every failure
                // comes back as null, network errors included.
                if (request.ok()) {
                    responseString = request.body();
                }
                result = new JSONObject(responseString);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        // Only the "results" object is kept; OrderActivity reads its "username"
                        // and "token" fields for its own calls.
                        AppHelper.writeFile(getApplicationContext(), "user", result.getJSONObject("results").toString());
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        // A refusal shows the server's own message and keeps the form open.
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Reached when the answer lacks "success", "results" or "message".
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        }
    }
}

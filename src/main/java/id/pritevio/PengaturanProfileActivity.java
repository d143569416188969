/*
 * Lets a signed-in user edit their profile, password, transaction PIN and security options from
 * four tabs on one screen. onCreate parses the stored "user" and "profile" JSON files, fills the
 * form from the profile, builds the tabs and wires each tab's button to a method. That method
 * validates the inputs on the UI thread and then starts one of four AsyncTasks. Every task posts a
 * form to its own API path with the username and token from userData plus the stored reg_id, shows
 * the shared progressDialog while it runs, and reports the reply's message in a toast. userData
 * must be parsed in onCreate before any task runs, because each task reads its credentials from
 * it.
 */
package id.pritevio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dapay.app.R;

import id.pritevio.listener.TabChangeListener;
import id.pritevio.util.AppHelper;
import id.pritevio.library.HttpRequest;

import org.json.JSONObject;

public class PengaturanProfileActivity extends AppCompatActivity {
    /**
     * One dialog shared by all four tasks. Each onPreExecute configures and shows it, and the
     * matching onPostExecute dismisses it, so it stays on screen for the length of one request.
     */
    ProgressDialog progressDialog;
    /**
     * Parsed from the stored "user" file in onCreate. The tasks read its "username" and "token"
     * keys on their background threads to authenticate each request.
     */
    JSONObject userData;

    TextView nameField, addressField, phoneField;
    /**
     * Radio groups for gender, OTP channel, order password check and login notification. onCreate
     * changes a group only for the stored values it tests for, so any other value leaves the
     * layout's initial selection, and saveSecurity reads the security groups back into form
     * values.
     */
    RadioButton maleRadio, femaleRadio,
            otpEmailRadio, otpSmsRadio, otpNoneRadio,
            orderVerifyNoRadio, orderVerifyYesRadio,
            loginNotifyNo, loginNotifyYes;

    TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengaturan_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up arrow is enabled only when the toolbar
        // was actually installed as the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(PengaturanProfileActivity.this);

        nameField = (TextView) findViewById(R.id.nama);
        maleRadio = (RadioButton) findViewById(R.id.gender_male);
        femaleRadio = (RadioButton) findViewById(R.id.gender_female);
        addressField = (TextView) findViewById(R.id.alamat);
        phoneField = (TextView) findViewById(R.id.nomorHP);
        otpEmailRadio = (RadioButton) findViewById(R.id.otpEmail);
        otpSmsRadio = (RadioButton) findViewById(R.id.otpSMS);
        otpNoneRadio = (RadioButton) findViewById(R.id.otpNone);
        orderVerifyNoRadio = (RadioButton) findViewById(R.id.orderVerifyNo);
        orderVerifyYesRadio = (RadioButton) findViewById(R.id.orderVerifyYes);
        loginNotifyNo = (RadioButton) findViewById(R.id.loginNotifyNo);
        loginNotifyYes = (RadioButton) findViewById(R.id.loginNotifyYes);

        // Any failure in this block lands in the catch below: a file that cannot be read, a JSON
        // parse error, or a missing key that getString or getBoolean rejects with JSONException.
        // Fields already filled before the failure keep their values.
        try {
            // Both files are read synchronously on the UI thread while the activity is being
            // created.
            userData = new JSONObject(AppHelper.readFile(getApplicationContext(), "user"));
            JSONObject profileData = new JSONObject(AppHelper.readFile(getApplicationContext(), "profile"));

            nameField.setText(profileData.getString("name"));
            // Only the stored value "Perempuan" switches the gender radios. Any other value leaves
            // the layout's initial selection in place.
            if (profileData.getString("gender").equals("Perempuan")) {
                maleRadio.setChecked(false);
                femaleRadio.setChecked(true);
            }
            addressField.setText(profileData.getString("address"));
            phoneField.setText(profileData.getString("phone"));

            // The settings live in a nested "data" object. Only "email" and "sms" are matched; for
            // example, a stored "none" leaves all three OTP radios as the layout set them.
            String otpSetting = profileData.getJSONObject("data").getString("otp");
            if (otpSetting.equals("email")) {
                otpEmailRadio.setChecked(true);
                otpSmsRadio.setChecked(false);
                otpNoneRadio.setChecked(false);
            } else if (otpSetting.equals("sms")) {
                otpEmailRadio.setChecked(false);
                otpSmsRadio.setChecked(true);
                otpNoneRadio.setChecked(false);
            }

            // getBoolean also accepts the strings "true" and "false". A false value leaves the
            // layout's choice for this pair unchanged.
            if (profileData.getJSONObject("data").getBoolean("order_verify_password")) {
                orderVerifyYesRadio.setChecked(true);
                orderVerifyNoRadio.setChecked(false);
            }

            if (profileData.getJSONObject("data").getBoolean("login_notify")) {
                loginNotifyYes.setChecked(true);
                loginNotifyNo.setChecked(false);
            }
        } catch (Exception e) {
            // Stored profile data is missing or invalid: go back to the profile screen
            startActivity(new Intent(PengaturanProfileActivity.this, ProfileActivity.class));
            finish();
        }

        // setup() must run before tabs are added when the TabHost comes from a layout rather than
        // a TabActivity. Tabs are added by tag in the order profile, password, pin, keamanan, and
        // each is backed by a content view from the same layout.
        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("profile");
        spec.setContent(R.id.profile);
        spec.setIndicator(getString(R.string.profile));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("password");
        spec.setContent(R.id.password);
        spec.setIndicator(getString(R.string.kata_sandi));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("pin");
        spec.setContent(R.id.pin);
        spec.setIndicator(getString(R.string.pin_transaksi));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("keamanan");
        spec.setContent(R.id.keamanan);
        spec.setIndicator(getString(R.string.keamanan));
        tabHost.addTab(spec);
        // The loading bar is swapped for the tabs only after all four tabs exist, so the tab bar
        // appears complete.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        tabHost.setVisibility(View.VISIBLE);

        tabHost.setOnTabChangedListener(new TabChangeListener(tabHost));

        // Each button below belongs to one tab. It calls the method that validates that tab's
        // inputs and, if they pass, starts the tab's task.
        findViewById(R.id.buttonProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        findViewById(R.id.buttonPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        findViewById(R.id.buttonPinTransaksi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePin();
            }
        });

        findViewById(R.id.buttonKeamanan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSecurity();
            }
        });
    }

    /**
     * Reads the profile tab and requires name, address and phone to be non-empty, starting
     * ProfileUpdateTask only when all three pass. Gender is sent as "male", "female", or an empty
     * string if neither radio is checked.
     */
    private void saveProfile() {
        String nama = nameField.getText().toString();
        String jenisKelamin = "";
        if (maleRadio.isChecked()) {
            jenisKelamin = "male";
        } else if (femaleRadio.isChecked()) {
            jenisKelamin = "female";
        }
        String alamat = addressField.getText().toString();
        String nomorHP = phoneField.getText().toString();

        // The checks run phone, then address, then name, and each failing check overwrites
        // focusView. With name and phone both empty, both fields show an error but the name field
        // gets focus.
        View focusView = null;
        boolean cancel = false;

        if (nomorHP.isEmpty()) {
            phoneField.setError(getString(R.string.error_field_required));
            focusView = phoneField;
            cancel = true;
        }

        if (alamat.isEmpty()) {
            addressField.setError(getString(R.string.error_field_required));
            focusView = addressField;
            cancel = true;
        }

        if (nama.isEmpty()) {
            nameField.setError(getString(R.string.error_field_required));
            focusView = nameField;
            cancel = true;
        }

        // focusView is non-null here because cancel is only ever set together with it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            new ProfileUpdateTask(nama, jenisKelamin, alamat, nomorHP).execute();
        }
    }

    /**
     * Holds the profile values captured at click time in final fields, so later edits to the form
     * do not change a request already started.
     */
    private class ProfileUpdateTask extends AsyncTask<Void, Void, JSONObject> {
        private final String name;
        private final String gender;
        private final String address;
        private final String phone;

        ProfileUpdateTask(String name, String gender, String address, String phone) {
            this.name = name;
            this.gender = gender;
            this.address = address;
            this.phone = phone;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            String responseString = "";
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/update-profile"));
                // Every endpoint in this class receives the same three fields first: username and
                // token from userData, and the device registration id read fresh from the "reg_id"
                // file.
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("nama", name);
                request.form("jenis_kelamin", gender);
                request.form("alamat", address);
                request.form("nomor_hp", phone);
                if (request.ok()) {
                    responseString = request.body();
                }
                result = new JSONObject(responseString);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks the current password, the confirmation and the new password for emptiness and a
     * minimum length of 6, and checks that the confirmation equals the new password. Each field
     * shows at most one error, the first hit in its else-if chain. The new password is checked
     * last, so it takes focus when it fails. For example, new "abc" with confirmation "abcdef"
     * marks the confirmation as a mismatch and the new password as too short, and focus goes to
     * the new password.
     */
    private void changePassword() {
        TextView newPasswordField;
        TextView confirmPasswordField;
        TextView currentPasswordField;

        newPasswordField = (TextView) findViewById(R.id.newPassword);
        confirmPasswordField = (TextView) findViewById(R.id.confirmNewPassword);
        currentPasswordField = (TextView) findViewById(R.id.currentPassword);

        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        String currentPassword = currentPasswordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (currentPassword.isEmpty()) {
            currentPasswordField.setError(getString(R.string.error_field_required));
            focusView = currentPasswordField;
            cancel = true;
        } else if (currentPassword.length() < 6) {
            currentPasswordField.setError(getString(R.string.error_password_length));
            focusView = currentPasswordField;
            cancel = true;
        }

        if (confirmPassword.isEmpty()) {
            confirmPasswordField.setError(getString(R.string.error_field_required));
            focusView = confirmPasswordField;
            cancel = true;
        } else if (confirmPassword.length() < 6) {
            confirmPasswordField.setError(getString(R.string.error_password_length));
            focusView = confirmPasswordField;
            cancel = true;
        } else if (!confirmPassword.equals(newPassword)) {
            confirmPasswordField.setError(getString(R.string.error_repassword));
            focusView = confirmPasswordField;
            cancel = true;
        }

        if (newPassword.isEmpty()) {
            newPasswordField.setError(getString(R.string.error_field_required));
            focusView = newPasswordField;
            cancel = true;
        } else if (newPassword.length() < 6) {
            newPasswordField.setError(getString(R.string.error_password_length));
            focusView = newPasswordField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The confirmation is only compared locally; just the new and current passwords are
            // sent.
            new PasswordChangeTask(newPassword, currentPassword).execute();
        }
    }

    /**
     * Posts the new and current password to the change-password endpoint. It follows the same
     * request, dialog and toast pattern as ProfileUpdateTask, including a null result on any
     * failure.
     */
    private class PasswordChangeTask extends AsyncTask<Void, Void, JSONObject> {
        private final String newPassword;
        private final String currentPassword;

        PasswordChangeTask(String newPassword, String currentPassword) {
            this.newPassword = newPassword;
            this.currentPassword = currentPassword;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            String responseString = "";
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/change-password"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("new_password", newPassword);
                request.form("current_password", currentPassword);
                if (request.ok()) {
                    responseString = request.body();
                }
                result = new JSONObject(responseString);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Accepts exactly four digits and shows one reason per attempt: empty first, then non-digit
     * characters via TextUtils.isDigitsOnly, then length. For example, "12a4" fails the digit
     * check, "123" fails the length check, and "1234" is sent.
     */
    private void changePin() {
        TextView pinField = (TextView) findViewById(R.id.pinSMS);

        String pin = pinField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (pin.isEmpty()) {
            pinField.setError(getString(R.string.error_field_required));
            focusView = pinField;
            cancel = true;
        } else if (!TextUtils.isDigitsOnly(pin)) {
            pinField.setError("Hanya digit yang diperbolehkan");
            focusView = pinField;
            cancel = true;
        } else if (pin.length() != 4) {
            pinField.setError("Panjang PIN harus 4 digit");
            focusView = pinField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            new PinChangeTask(pin).execute();
        }
    }

    /**
     * Sends the validated PIN as "pin_sms" together with the shared credentials. Errors collapse
     * to a null result and the generic toast, as in the other tasks.
     */
    private class PinChangeTask extends AsyncTask<Void, Void, JSONObject> {
        private final String pin;

        PinChangeTask(String pin) {
            this.pin = pin;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            String responseString = "";
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/change-pin"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("pin_sms", pin);
                if (request.ok()) {
                    responseString = request.body();
                }
                result = new JSONObject(responseString);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps the security radios to form values without any validation. It starts from "none", "0"
     * and "no" and overrides each only when the matching option is checked. For example, email OTP
     * with login notification on and the order check off gives otp "email", login_notify "1" and
     * password_verify "no".
     */
    private void saveSecurity() {
        String otp = "none";
        if (otpEmailRadio.isChecked()) {
            otp = "email";
        } else if (otpSmsRadio.isChecked()) {
            otp = "sms";
        }
        String loginNotify = "0";
        if (loginNotifyYes.isChecked()) {
            loginNotify = "1";
        }
        String passwordVerify = "no";
        if (orderVerifyYesRadio.isChecked()) {
            passwordVerify = "yes";
        }
        new SecurityUpdateTask(otp, loginNotify, passwordVerify).execute();
    }

    /**
     * The flags travel as strings, login_notify as "0" or "1" and password_verify as "no" or
     * "yes", unlike the booleans read from the stored profile in onCreate.
     */
    private class SecurityUpdateTask extends AsyncTask<Void, Void, JSONObject> {
        private final String otp;
        private final String loginNotify;
        private final String passwordVerify;

        SecurityUpdateTask(String otp, String loginNotify, String passwordVerify) {
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.passwordVerify = passwordVerify;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            String responseString = "";
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/update-security"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("otp", otp);
                request.form("login_notify", loginNotify);
                request.form("password_verify", passwordVerify);
                if (request.ok()) {
                    responseString = request.body();
                }
                result = new JSONObject(responseString);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // This class only shows the reply. It never writes the stored profile file, which is
            // where onCreate reads the form's initial values from.
            progressDialog.dismiss();
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

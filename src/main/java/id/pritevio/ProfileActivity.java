/*
 * Shows the signed-in account's profile. onCreate parses the stored "user" file into userJson, or
 * sends the user to LoginActivity when that file is empty or not valid JSON, and otherwise starts
 * FetchProfileTask. The task posts the username, the token and the stored "reg_id" to the account
 * endpoint off the main thread. On the main thread it then saves the "results" object to the
 * "profile" file and fills the toolbar title and the profile views. A failed reply whose message
 * lacks "verifikasi" deletes "user.txt" and returns to login, while the options menu opens related
 * screens or pages, or logs out.
 */
package id.pritevio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dapay.app.R;

import id.pritevio.library.HttpRequest;
import id.pritevio.util.AppHelper;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Parsed contents of the stored "user" file. FetchProfileTask reads its "username" and "token"
     * keys, so it must be set before the task runs.
     */
    JSONObject userJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // Left blank here; onPostExecute puts the profile name in the title once the fetch
            // succeeds.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only a non-empty string is parsed; an empty one goes straight to the login screen in the
        // else branch.
        String user = AppHelper.readFile(getApplicationContext(), "user");
        if (!user.isEmpty()) {
            try {
                userJson = new JSONObject(user);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                // finish() does not stop onCreate, so the fetch below checks isFinishing().
                finish();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        // Skipped after a redirect to login, where there is no user to fetch.
        if (!isFinishing()) {
            new FetchProfileTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each known menu id maps to one action, and every branch returns true. Any other id, such
        // as the up arrow enabled in onCreate, falls through to onBackPressed.
        int id = item.getItemId();
        if (id == R.id.action_riwayat) {
            startActivity(new Intent(this, RiwayatTransaksiActivity.class));
        } else if (id == R.id.action_deposit) {
            // Unlike the other screens, deposit is opened with a boolean extra set on the intent.
            Intent depositIntent = new Intent(this, DepositActivity.class);
            depositIntent.putExtra("depositForm", true);
            startActivity(depositIntent);
        } else if (id == R.id.action_mutasi) {
            startActivity(new Intent(this, MutasiSaldoActivity.class));
        } else if (id == R.id.action_notifikasi) {
            startActivity(new Intent(this, NotificationActivity.class));
        } else if (id == R.id.action_telegramtrx) {
            AppHelper.openUrl(this, AppHelper.buildUrl("akun/telegramtrx"));
        } else if (id == R.id.action_smstrx) {
            AppHelper.openUrl(this, AppHelper.buildUrl("akun/smstrx"));
        } else if (id == R.id.action_verifikasi) {
            AppHelper.openUrl(this, AppHelper.buildUrl("akun/verifikasi"));
        } else if (id == R.id.action_pengaturan) {
            startActivity(new Intent(this, PengaturanProfileActivity.class));
        } else if (id == R.id.action_logout) {
            // Logs out through AppHelper before opening login; finish() keeps this screen off the
            // back stack.
            AppHelper.logout(getApplicationContext(), true);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            onBackPressed();
        }

        return true;
    }

    /**
     * Posts the stored credentials to the account endpoint and returns the parsed reply, or null
     * when anything along the way fails.
     */
    private class FetchProfileTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            // Stays empty when the HTTP status is not ok, so new JSONObject("") throws and result
            // stays null. Every other error, including a key missing from userJson, ends the same
            // way.
            String line = "";
            JSONObject result = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/account"));
                request.form("auth_username", userJson.getString("username"));
                request.form("auth_token", userJson.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));

                if (request.ok()) {
                    line = request.body();
                }

                result = new JSONObject(line);
            } catch (Exception ex) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result gives the same error toast whether the network, the status or the JSON
            // failed.
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        try {
                            // Saved before any field is read, so the file is still written if a
                            // later missing key throws and shows the error toast.
                            JSONObject profile = result.getJSONObject("results");
                            AppHelper.writeFile(getApplicationContext(), "profile", profile.toString());

                            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                            // Only the exact status "Terverifikasi" changes the icon and adds the
                            // click message. With any other status the button keeps the layout's
                            // icon and gets no listener here, yet it is made visible either way.
                            if (profile.getString("status").equals("Terverifikasi")) {
                                fab.setImageResource(R.drawable.ic_verified_user_white);
                                fab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Snackbar.make(view, getString(R.string.akun_sudah_terverifikasi), Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            fab.setVisibility(View.VISIBLE);

                            String fullName = profile.getString("name");

                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setTitle(fullName);
                            }
                            ((TextView) findViewById(R.id.name)).setText(fullName);
                            ((TextView) findViewById(R.id.username)).setText(profile.getString("username"));
                            ((TextView) findViewById(R.id.email)).setText(profile.getString("email"));
                            ((TextView) findViewById(R.id.phone)).setText(profile.getString("phone"));
                            ((TextView) findViewById(R.id.balance)).setText(profile.getString("balance_str"));
                            // Only "Perempuan" changes the toggle's background; any other value
                            // leaves the layout's default.
                            if (profile.getString("gender").equals("Perempuan")) {
                                ToggleButton gender = (ToggleButton) findViewById(R.id.gender);
                                // setBackground exists from API 16 (Jelly Bean); older devices use
                                // setBackgroundDrawable instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    gender.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.female));
                                } else {
                                    gender.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.female));
                                }
                            }
                            ((TextView) findViewById(R.id.location)).setText(profile.getString("address"));

                            // Reached only after every field above was set; a missing key throws
                            // first and skips this line.
                            findViewById(R.id.profileLayout).setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A reply with success false must carry "message". If it does not,
                        // getString throws and the outer catch shows the error toast.
                        String message = result.getString("message");
                        // A message containing "verifikasi" opens the verification page and keeps
                        // this screen. Any other failure drops the stored login file and returns
                        // to login.
                        if (message.contains("verifikasi")) {
                            AppHelper.openUrl(ProfileActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }

            // Runs on every path, including the login redirect, so the spinner stops once the
            // request is over.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
}

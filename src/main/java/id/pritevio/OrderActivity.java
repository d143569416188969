/*
 * Reads the stored user, fetches the product's vouchers into a spinner, and on the buy button
 * posts an order for the chosen voucher and the typed phone number. Both requests carry the stored
 * username and token, so onCreate sends the user back to sign in when the "user" file is missing
 * or not JSON. VouchersTask fills the shared vouchers array, and order() later indexes it through
 * the spinner position. A refused call goes through handleFailure. An accepted order opens
 * DetailTransaksiActivity with the new transaction's id and closes this screen.
 */
package id.pritevio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dapay.app.R;

import id.pritevio.library.HttpRequest;
import id.pritevio.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the vouchers of the product passed in the productID extra and orders the chosen one for a
 * phone number; the new transaction's detail opens on success.
 */
public class OrderActivity extends AppCompatActivity {

    /**
     * Shown and dismissed by OrderTask only; VouchersTask uses the layout's progress bar instead.
     */
    ProgressDialog progressDialog;
    /**
     * The parsed "user" file. It stays null when onCreate redirects to sign in, so the tasks may
     * only run when no redirect happened.
     */
    JSONObject userData;
    /**
     * The vouchers behind the spinner. Index 0 of the spinner is the "-- Pilih Voucher --"
     * placeholder, so spinner index i maps to vouchers[i - 1].
     */
    JSONArray vouchers = new JSONArray();
    /**
     * Sent as the "produk" form field when the vouchers are fetched.
     */
    String productID;
    EditText phoneField;
    Spinner voucherSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        productID = getIntent().getStringExtra("productID");
        if (getSupportActionBar() != null) {
            // The title comes from the "productName" extra; the null check guards against a
            // missing action bar.
            getSupportActionBar().setTitle(getIntent().getStringExtra("productName"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);

        // readFile gives "" when the file is absent, so empty text means nobody is signed in.
        String userTxt = AppHelper.readFile(getApplicationContext(), "user");
        if (!userTxt.isEmpty()) {
            try {
                userData = new JSONObject(userTxt);
            } catch (Exception ex) {
                // Text that is not valid JSON is shown as a toast and handled like a missing user.
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                // finish() only marks the activity, so onCreate still goes on to bind the views
                // below.
                finish();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        phoneField = (EditText) findViewById(R.id.phone);
        voucherSpinner = (Spinner) findViewById(R.id.voucher);
        findViewById(R.id.buttonBeli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order();
            }
        });

        // Skipped after a redirect to login, where there is no user to fetch for.
        if (!isFinishing()) {
            new VouchersTask().execute();
        }
    }

    /**
     * Checks the phone first, then the voucher choice, and starts an OrderTask only when both are
     * set.
     */
    private void order() {
        String phone = phoneField.getText().toString();
        // Position 0 is the placeholder, and a spinner with no rows gives a negative position, so
        // any value <= 0 means no voucher was chosen.
        int selectedVoucher = voucherSpinner.getSelectedItemPosition();

        if (phone.isEmpty()) {
            phoneField.setError(getString(R.string.error_field_required));
            phoneField.requestFocus();
        } else if (selectedVoucher <= 0) {
            Toast.makeText(getApplicationContext(), "Silakan pilih voucher", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Spinner position 2, for example, reads vouchers[1], the second voucher the
                // server sent.
                String voucherId = vouchers.getJSONObject(selectedVoucher - 1).getString("id");
                new OrderTask(voucherId, phone).execute();
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles a refused call as the other screens do: a "verifikasi" message opens the
     * verification page, anything else ends the session.
     */
    private void handleFailure(String message) {
        // The message is matched as a substring; when it matches, the verification page opens and
        // this screen stays open.
        if (message.contains("verifikasi")) {
            AppHelper.openUrl(OrderActivity.this, AppHelper.buildUrl("akun/verifikasi"));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
            // Removes the stored user so the sign-in screen shows its form instead of passing
            // straight on to the home screen.
            getApplicationContext().deleteFile("user.txt");
            startActivity(new Intent(OrderActivity.this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Fetches the product's vouchers with the stored credentials and turns them into spinner rows.
     * It shows no dialog; the layout's progress bar is hidden once the answer is handled.
     */
    private class VouchersTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            String jsonTxt = "";
            JSONObject jsonResult = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/get-vouchers"));
                // A missing username or token field throws here, and like any other exception it
                // leaves the result null.
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("produk", productID);
                // A non-OK status leaves the text empty, which fails to parse, so the task gives
                // null and the generic error toast follows.
                if (request.ok()) {
                    jsonTxt = request.body();
                }
                jsonResult = new JSONObject(jsonTxt);
            } catch (Exception ex) {
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    if (jsonObject.getBoolean("success")) {
                        // Stored before the rows are built, so order() indexes the same array the
                        // spinner shows.
                        vouchers = jsonObject.getJSONArray("results");
                        List<String> voucherList = new ArrayList<String>();
                        // The placeholder takes position 0, so each voucher sits one place after
                        // its array index.
                        voucherList.add("-- Pilih Voucher --");
                        for (int i = 0; i < vouchers.length(); i++) {
                            JSONObject voucher = vouchers.getJSONObject(i);
                            // A row is the provider, the nominal, then the price after a dash; a
                            // voucher missing any of these fields throws, no adapter is set, and
                            // the exception's message is toasted.
                            voucherList.add(voucher.getString("provider") + " " + voucher.getString("nominal")
                                    + " - " + voucher.getString("harga"));
                        }
                        voucherSpinner.setAdapter(new ArrayAdapter<String>(OrderActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, voucherList));
                    } else {
                        handleFailure(jsonObject.getString("message"));
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
            // Reached on every outcome, so the loading bar goes away after a failure as well.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Orders the voucher for the phone number; on success the new transaction's detail opens.
     */
    private class OrderTask extends AsyncTask<Void, Void, JSONObject> {
        String voucherId;
        String phone;

        /**
         * Takes the voucher id and phone read at the click, so later changes to the form do not
         * alter this order.
         */
        OrderTask(String voucherId, String phone) {
            this.voucherId = voucherId;
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the buy button stays covered until onPostExecute dismisses the
            // dialog.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String jsonTxt = "";
            JSONObject jsonResult = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/order"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("voucher", voucherId);
                request.form("phone", phone);
                // A non-OK status ends the same way as in VouchersTask: null and the generic error
                // toast.
                if (request.ok()) {
                    jsonTxt = request.body();
                }
                jsonResult = new JSONObject(jsonTxt);
            } catch (Exception ex) {
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Dismissed first, so no branch below leaves the dialog open, the redirects included.
            progressDialog.dismiss();
            if (jsonObject != null) {
                try {
                    // "success" false means the call was refused and goes to handleFailure.
                    // "status" tells whether an accepted call placed the order; false only shows
                    // the server's message and keeps the form open.
                    if (!jsonObject.getBoolean("success")) {
                        handleFailure(jsonObject.getString("message"));
                    } else if (jsonObject.getBoolean("status")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(OrderActivity.this, DetailTransaksiActivity.class);
                        // The id inside "results" becomes the trxID extra that
                        // DetailTransaksiActivity puts into its page address.
                        intent.putExtra("trxID", jsonObject.getJSONObject("results").getString("id"));
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    // Reached when a field named above is missing from the answer.
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Shows the signed-in user's deposit history as a paged list and lets them submit a new deposit
 * from a dialog. onCreate parses the stored user JSON, whose "username" and "token" every request
 * below posts along with reg_id. HistoryTask then loads page 1. When the list is scrolled to its
 * end, the adapter's scroll listener calls the LoadMoreListener set in onCreate, which adds a null
 * loading row and, after a delay, requests the next page. The floating button, or a true
 * "depositForm" extra, calls loadTerms, which either reuses cached terms less than an hour old or
 * runs TermsTask; both paths end in showDepositDialog. That dialog checks the amount and payment
 * choice and passes them to DepositTask, whose success restarts the activity and opens the new
 * deposit's page.
 */
package id.pritevio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dapay.app.R;

import id.pritevio.library.HttpRequest;
import id.pritevio.listener.LoadMoreListener;
import id.pritevio.util.AppHelper;
import id.pritevio.util.DepositItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepositActivity extends AppCompatActivity {

    /**
     * Shared by TermsTask and DepositTask: each configures and shows it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Parsed from the stored "user" file in onCreate and read on worker threads by all three
     * tasks. If it stays null, getString throws inside their try blocks, they return null, and the
     * generic error toast is shown.
     */
    JSONObject userData;
    /**
     * Holds min, max, multiple and a "payments" array. It is set either from the cache in
     * loadTerms or by TermsTask, and read again by the dialog's positive button to turn the
     * spinner index into a payment id.
     */
    JSONObject depositTerms;
    /**
     * Cleared when a history response reports page >= pages; after that the load-more listener
     * adds no loading row.
     */
    Boolean hasMore = true;
    private RecyclerView recyclerView;
    private PaymentAdapter adapter;
    /**
     * Deposit rows in display order. A null entry is the trailing loading row, which
     * getItemViewType maps to the progress view.
     */
    private List<DepositItem> items = new ArrayList<>();
    /**
     * 1-based page number sent by HistoryTask. It is incremented before each load-more request and
     * decremented again when that page fails or comes back empty.
     */
    Integer page = 1;
    /**
     * From the "depositForm" intent extra, false when absent; when true, the deposit dialog is
     * requested as soon as the activity starts.
     */
    Boolean showForm = false;
    /**
     * Spinner index kept across dialog openings, so a reopened dialog preselects the last choice.
     * Index 0 is the placeholder entry, and index i >= 1 maps to payments[i-1].
     */
    Integer selectedPayment = 0;

    /**
     * Used as the context for the dialog, so the anonymous listeners and inner classes can build
     * views against the activity.
     */
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deposit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        showForm = getIntent().getBooleanExtra("depositForm", false);

        progressDialog = new ProgressDialog(this);

        String userTxt = AppHelper.readFile(getApplicationContext(), "user");
        // Without a stored user, or with one that is not valid JSON, the user is sent to login.
        // finish() does not return, so the rest of onCreate still runs, but fetches nothing.
        if(!userTxt.isEmpty()){
            try {
                userData = new JSONObject(userTxt);
            } catch (Exception ex){
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        // Each tap runs loadTerms again, so the cache age is checked every time the form is
        // requested.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTerms();
            }
        });

        // The isFinishing check skips the terms fetch when the code above has already sent the
        // user to login.
        if(showForm && !isFinishing()){
            loadTerms();
        }

        // Recycle View
        recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        // The layout manager must be set before the adapter is built, because the PaymentAdapter
        // constructor casts recyclerView.getLayoutManager() to LinearLayoutManager and attaches
        // its scroll listener to it.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PaymentAdapter();
        recyclerView.setAdapter(adapter);
        if(!isFinishing()){
            new HistoryTask().execute();
        }

        // HistoryTask's onPostExecute removes the placeholder row added here for any page above 1.
        // When hasMore is false nothing is added, but the adapter has already set its loading
        // flag, so later scrolls do not call this listener again.
        adapter.setOnLoadMoreListener(new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(hasMore){
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);

                    // The Handler is created on the main thread, so the delayed runnable also runs
                    // there. The page increment and the task start therefore happen on the UI
                    // thread, like the rest of the code that touches items.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page++;
                            new HistoryTask().execute();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Gets the deposit terms from the cache file when it is fresh, or from the server otherwise.
     * Either route leads to showDepositDialog once depositTerms is set.
     */
    private void loadTerms(){
        // The cache holds a JSON object of the form {"data": terms, "saved": seconds}, written by
        // TermsTask.onPostExecute.
        String termsTxt = AppHelper.readFile(getApplicationContext(), "deposit_payments");
        if(termsTxt.isEmpty()){
            new TermsTask().execute();
        } else {
            try {
                JSONObject termsData = new JSONObject(termsTxt);
                // Cached entries older than 3600 seconds are treated as stale. Example: at now =
                // 1,000,000 s, cachePeriod is 996,400; a saved value of 996,399 is fetched again,
                // while 996,400 is reused.
                long epoch = System.currentTimeMillis()/1000;
                int intEpoch = (int) epoch;
                int cachePeriod = intEpoch - 3600;

                // "saved" was written as a number; getString returns its text form, which parseInt
                // then reads back.
                int saved = Integer.parseInt(termsData.getString("saved"));
                if(saved < cachePeriod){
                    getApplicationContext().deleteFile("deposit_payments.txt");
                    new TermsTask().execute();
                } else{
                    depositTerms = termsData.getJSONObject("data");
                    showDepositDialog();
                }
            } catch (Exception ex){
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds and shows the deposit form from depositTerms, which the callers assign just before
     * calling this. A missing terms key throws before the dialog is shown and ends in the toast at
     * the bottom.
     */
    private void showDepositDialog(){
        try {
            View layout = View.inflate(context, R.layout.form_deposit, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(getString(R.string.deposit));
            alert.setView(layout);

            final EditText jumlahEdit = (EditText) layout.findViewById(R.id.jumlah);
            // The min and max bounds are checked as inclusive ranges, with the multiple, in the
            // positive button handler.
            final int min = depositTerms.getInt("min");
            final int max = depositTerms.getInt("max");
            final int multiple = depositTerms.getInt("multiple");
            final TextView termsView = (TextView) layout.findViewById(R.id.terms);
            termsView.setText("Minimal " + min + ", maksimal " + max + " dan harus kelipatan " + multiple);

            // The spinner list is the placeholder followed by each payment's "nama" in array
            // order, so spinner index = array index + 1. Example: payments [A, B] gives
            // [placeholder, A, B], and choosing B (index 2) later reads payments[1].
            JSONArray payments = depositTerms.getJSONArray("payments");
            List<String> paymentList = new ArrayList<String>();
            paymentList.add("-- Metode Pembayaran --");
            for (int i = 0; i < payments.length(); i++) {
                JSONObject paymentData = payments.getJSONObject(i);
                String paymentName = paymentData.getString("nama");
                paymentList.add(paymentName);
            }

            final Spinner pembayaranSpinner = (Spinner) layout.findViewById(R.id.pembayaran);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, paymentList);
            pembayaranSpinner.setAdapter(dataAdapter);
            pembayaranSpinner.setSelection(selectedPayment);
            pembayaranSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                    // Every selection is stored, including the placeholder, so the submit handler
                    // can treat index 0 as "no method chosen".
                    selectedPayment = index;
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // setCancelable(false) stops a back press or outside touch from closing the form; only
            // the two buttons close it. AlertDialog closes after either button is clicked, so
            // after any rejection toast the form has to be opened again.
            alert.setCancelable(false).setPositiveButton(getString(R.string.kirim), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    int amount;
                    try {
                        amount = Integer.parseInt(jumlahEdit.getText().toString());
                    } catch (NumberFormatException ex) {
                        // empty or non-numeric input
                        Toast.makeText(getApplicationContext(), "Jumlah deposit tidak benar", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Example with min 10000, max 1000000 and multiple 5000: 25000 passes; 27000
                    // fails because 27000 % 5000 = 2000; 5000 fails the lower bound.
                    if(amount >= min && amount <= max && amount % multiple == 0){
                        if(selectedPayment == 0){
                            Toast.makeText(getApplicationContext(), "Silakan pilih metode pembayaran", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONArray paymentsData = depositTerms.getJSONArray("payments");
                                // Subtracting 1 undoes the placeholder offset added when the
                                // spinner list was built.
                                JSONObject paymentData = paymentsData.getJSONObject(selectedPayment-1);
                                String paymentId = paymentData.getString("id");
                                new DepositTask(amount, paymentId).execute();
                            } catch (Exception ex){
                                // Reached when the index has no matching payment or the entry has
                                // no "id"; no request is sent.
                                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Jumlah deposit tidak benar", Toast.LENGTH_SHORT).show();
                    }
                }
            }).setNegativeButton(getString(R.string.batal), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            final AlertDialog alertDialog = alert.create();
            // The dialog's button views are set up when it is shown, so the negative button's
            // colour is applied from the show listener.
            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#999999"));
                }
            });
            alertDialog.show();
        } catch (Exception ex){
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders items with two row kinds: deposit rows and a progress row for null entries. It reads
     * the activity's items list directly, so whoever changes that list must also send the matching
     * notify call.
     */
    private class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int viewTypeItem = 0, viewTypeProgress = 1;
        private int itemCount;
        private LoadMoreListener loadMoreListener;
        private boolean loading;
        private int lastVisiblePosition;
        /**
         * With a threshold of 1, loading starts once the last visible position reaches the last
         * index. Example: with 10 rows, last visible position 9 gives 10 <= 10 and fires; position
         * 8 gives 10 <= 9 and does not.
         */
        private int loadThreshold = 1;

        /**
         * Requires recyclerView to already have a LinearLayoutManager, because the cast and the
         * listener registration happen here.
         */
        private PaymentAdapter(){
            final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    if (!loading && itemCount <= (lastVisiblePosition + loadThreshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // The flag is set whether or not the listener added anything, and only
                        // finishLoading clears it. HistoryTask calls finishLoading for later pages
                        // only.
                        loading = true;
                    }
                }
            });
        }

        private void finishLoading(){
            loading = false;
        }

        private void setOnLoadMoreListener(LoadMoreListener loadMoreListener){
            this.loadMoreListener = loadMoreListener;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the placeholder appended by onLoadMore.
            return items.get(position) == null ? viewTypeProgress : viewTypeItem;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof ItemHolder){
                final DepositItem depositItem = items.get(position);
                ItemHolder depositHolder = (ItemHolder) holder;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) depositHolder.itemLayout.getLayoutParams();
                // Margins are in pixels. The first row also gets a top margin, so it keeps the
                // same 12 px gap above it that every other row gets from the row before.
                if(position == 0){
                    params.setMargins(12, 12, 12, 12);
                    depositHolder.itemLayout.setLayoutParams(params);
                } else {
                    params.setMargins(12, 0, 12, 12);
                    depositHolder.itemLayout.setLayoutParams(params);
                }
                depositHolder.amountView.setText(depositItem.getAmount());
                depositHolder.paymentView.setText(depositItem.getPayment());
                depositHolder.dateView.setText(depositItem.getDate());
                final String depositStatus = depositItem.getStatus();
                depositHolder.statusView.setText(depositStatus);

                // Holders are reused, so a status outside these four codes keeps whatever
                // background the view had before.
                switch (depositStatus){
                    case "OK":
                        depositHolder.statusView.setBackgroundResource(R.drawable.bg_status_success);
                        break;
                    case "IP":
                        depositHolder.statusView.setBackgroundResource(R.drawable.bg_status_info);
                        break;
                    case "WP":
                        depositHolder.statusView.setBackgroundResource(R.drawable.bg_status_warning);
                        break;
                    case "CL":
                        depositHolder.statusView.setBackgroundResource(R.drawable.bg_status_danger);
                        break;
                }

                // The id is copied into a final local so the click handler opens this row's
                // deposit page, through the same URL path DepositTask uses after a new deposit.
                final String id = depositItem.getId();
                depositHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.openUrl(DepositActivity.this, AppHelper.buildUrl("akun/deposit/view/" + id));
                    }
                });
            } else if(holder instanceof ProgressHolder) {
                ProgressHolder progressHolder = (ProgressHolder) holder;
                progressHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two view types from getItemViewType reach this method; any other value
            // would return null.
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater inflater = LayoutInflater.from(DepositActivity.this);
            View view;

            if (viewType == viewTypeItem) {
                view = inflater.inflate(R.layout.list_riwayat_deposit, parent, false);
                viewHolder = new ItemHolder(view);
            } else if(viewType == viewTypeProgress){
                view = inflater.inflate(R.layout.progress_bar, parent, false);
                viewHolder = new ProgressHolder(view);
            }

            return viewHolder;
        }
    }

    /**
     * Caches the row's views once per holder, so binding does no view lookups.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder{
        private RelativeLayout itemLayout;
        private TextView amountView, paymentView, dateView, statusView;

        private ItemHolder(View view){
            super(view);
            itemLayout = (RelativeLayout) view.findViewById(R.id.tvItem);
            amountView = (TextView) view.findViewById(R.id.tvJumlah);
            paymentView = (TextView) view.findViewById(R.id.tvPembayaran);
            dateView = (TextView) view.findViewById(R.id.tvTanggal);
            statusView = (TextView) view.findViewById(R.id.tvStatus);
        }
    }

    /**
     * Holds the spinner for the trailing loading row.
     */
    private static class ProgressHolder extends RecyclerView.ViewHolder{
        private ProgressBar progressBar;

        private ProgressHolder(View view){
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Fetches the current page of deposit history and either appends it to items or undoes the
     * page step on failure.
     */
    private class HistoryTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            String jsonTxt = "";
            JSONObject jsonResult = null;
            // A non-ok response leaves jsonTxt empty, so parsing it throws. That, a network error
            // or a null userData all end in a null result.
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/history-deposit"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("page", page);
                if (request.ok()) {
                    jsonTxt = request.body();
                }

                jsonResult = new JSONObject(jsonTxt);
            } catch (Exception e) {
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null){
                try {
                    if (jsonObject.getBoolean("success")) {
                        int pageNow = jsonObject.getInt("page");
                        int pages = jsonObject.getInt("pages");

                        // Example: a response for page 3 with pages 3 sets hasMore to false, so
                        // the next scroll to the end adds no loading row.
                        if (pageNow >= pages) {
                            hasMore = false;
                        }
                        JSONArray results = jsonObject.getJSONArray("results");
                        // For page > 1, the last entry is the null placeholder added by
                        // onLoadMore. Removing it before appending keeps the new rows in order.
                        // After the removal, items.size() equals the index that was removed.
                        if (page > 1) {
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());
                        }
                        JSONObject result;
                        DepositItem depositItem;
                        for (int i = 0; i < results.length(); i++) {
                            result = results.getJSONObject(i);

                            depositItem = new DepositItem();
                            depositItem.setId(result.getString("id"));
                            depositItem.setAmount(result.getString("jumlah"));
                            depositItem.setPayment(result.getString("pembayaran"));
                            depositItem.setDate(result.getString("tanggal"));
                            depositItem.setStatus(result.getString("status"));
                            items.add(depositItem);
                        }
                        // Only later pages send a notify call and clear the adapter's loading flag
                        // here.
                        if (page > 1) {
                            adapter.notifyDataSetChanged();
                            adapter.finishLoading();
                        }

                        if (page == 1) {
                            if (results.length() == 0) {
                                Toast.makeText(getApplicationContext(),"Tidak ada data", Toast.LENGTH_LONG).show();
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                        // An empty later page moves page back by one, so the next load asks for
                        // the same page number again.
                        if (page > 1 && results.length() == 0) {
                            page -= 1;
                        }
                    } else {
                        // The server refused the request. A message containing "verifikasi" opens
                        // the verification page; any other message clears the stored user and
                        // returns to login. TermsTask and DepositTask handle a refusal the same
                        // way.
                        String message = jsonObject.getString("message");
                        if(message.contains("verifikasi")){
                            AppHelper.openUrl(DepositActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(DepositActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception ex){
                }
            } else {
                // A failed later page takes its loading row off and undoes the increment, so the
                // next scroll asks for the same page again.
                if (page > 1) {
                    page -= 1;
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                    adapter.finishLoading();
                }
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
            // Hides the initial loading spinner after every response, whether it succeeded or not.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the deposit terms behind the blocking progress dialog, caches them and opens the
     * form.
     */
    private class TermsTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String jsonTxt = "";
            JSONObject jsonResult = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/get-deposit-terms"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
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
            progressDialog.dismiss();
            if (jsonObject != null){
                try {
                    if (jsonObject.getBoolean("success")) {
                        // The "results" object is cached under "data", with "saved" in epoch
                        // seconds, which is the shape and unit loadTerms parses and compares.
                        depositTerms = jsonObject.getJSONObject("results");

                        JSONObject depositData = new JSONObject();
                        depositData.put("data", depositTerms);
                        depositData.put("saved", System.currentTimeMillis()/1000);
                        AppHelper.writeFile(getApplicationContext(), "deposit_payments", depositData.toString());

                        showDepositDialog();
                    } else {
                        String message = jsonObject.getString("message");
                        if(message.contains("verifikasi")){
                            AppHelper.openUrl(DepositActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(DepositActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception ex){
                    // A success response that has no "results" object shows the exception message
                    // and opens no form.
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Submits one deposit with the amount and payment id chosen in the form, then reopens the
     * activity to show it.
     */
    private class DepositTask extends AsyncTask<Void, Void, JSONObject> {
        int amount;
        String paymentId;

        /**
         * The amount was already checked against min, max and multiple by the form, and the
         * payment id was taken from depositTerms.
         */
        DepositTask(int jumlah, String pembayaranId){
            this.amount = jumlah;
            this.paymentId = pembayaranId;
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String jsonTxt = "";
            JSONObject jsonResult = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/deposit"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("jumlah", amount);
                request.form("pembayaran", paymentId);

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
            progressDialog.dismiss();
            if (jsonObject != null){
                try {
                    // This response is judged by "status", while the other tasks check "success".
                    // When "status" is false, "success" tells a login or verification refusal
                    // (false) apart from a rejected deposit (true), whose message is shown.
                    if (jsonObject.getBoolean("status")) {
                        try{
                            // Finishing and then starting the same intent opens a fresh
                            // DepositActivity, which reloads history from page 1. If the intent
                            // carried a true "depositForm", the form also opens again.
                            DepositActivity.this.finish();
                            DepositActivity.this.startActivity(DepositActivity.this.getIntent());

                            Toast.makeText(getApplicationContext(), "Deposit berhasil ditambahkan", Toast.LENGTH_SHORT).show();

                            // The numeric id opens the new deposit's page. If "results" or "id" is
                            // missing, the inner catch shows the error after the restart has
                            // already begun.
                            JSONObject deposit = jsonObject.getJSONObject("results");
                            int depositId = deposit.getInt("id");
                            AppHelper.openUrl(DepositActivity.this, AppHelper.buildUrl("akun/deposit/view/" + depositId));
                        } catch (Exception ex){
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!jsonObject.getBoolean("success")) {
                            String message = jsonObject.getString("message");

                            if(message.contains("verifikasi")){
                                AppHelper.openUrl(DepositActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                                getApplicationContext().deleteFile("user.txt");
                                startActivity(new Intent(DepositActivity.this, LoginActivity.class));
                                finish();
                            }
                        } else {
                            // The deposit was refused but the session is valid, so only the
                            // server's message is shown; the form has already closed.
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex){
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        }
    }
}

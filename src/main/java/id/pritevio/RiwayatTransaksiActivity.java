/*
 * Lists the signed-in account's transactions one page at a time, with search. onCreate reads the
 * stored "user" JSON, builds the RecyclerView with its HistoryAdapter and runs the first
 * TransactionsTask. Scrolling near the end makes the adapter call the load-more listener. That
 * listener appends a null placeholder, shown as a spinner row, and one second later increments
 * page and starts another task; onPostExecute then removes the placeholder, appends the new rows
 * and clears the adapter's loading flag. Submitting or closing a search empties the list, resets
 * paging, drops pending posts, cancels the running task and starts again from page 1. The main
 * thread changes the shared fields; doInBackground only reads searchQuery and page.
 */
package id.pritevio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dapay.app.R;

import id.pritevio.listener.LoadMoreListener;
import id.pritevio.library.HttpRequest;
import id.pritevio.util.AppHelper;
import id.pritevio.util.TransactionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiwayatTransaksiActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Reads the activity's transactions list directly, so every change to that list must be
     * followed by a notify call on this adapter.
     */
    private HistoryAdapter adapter;

    JSONObject userJson;
    SearchView searchView;
    /**
     * Sent with every request; empty means no filter. A first-page reply may overwrite it with the
     * server's echoed "search" value.
     */
    String searchQuery = "";
    /**
     * Page to request next, starting at 1. The load-more runnable increments it before starting a
     * task, and a failed or empty later page steps it back.
     */
    Integer page = 1;
    /**
     * Set to false once the reply's "page" reaches its "pages", after which load-more adds no
     * placeholder. Only a new search or closing the search sets it back to true.
     */
    Boolean hasMore = true;
    /** The pending next-page fetch and the running task, dropped when a search resets paging. */
    Handler handler = new Handler();
    TransactionsTask transactionsTask;

    /**
     * Backing list for the adapter. A null entry stands for the spinner row appended by load-more,
     * and getItemViewType keys off it.
     */
    private List<TransactionItem> transactions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riwayat_transaksi);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String user = AppHelper.readFile(getApplicationContext(), "user");
        if (!user.isEmpty()) {
            try {
                userJson = new JSONObject(user);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        // The layout manager must be set before the adapter is built, since the HistoryAdapter
        // constructor casts it to LinearLayoutManager and adds its scroll listener there.
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);

        searchView = (SearchView) findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored. Otherwise the list is emptied and hidden, the
                // loading flag cleared and paging restarted. Then any delayed next-page runnable
                // is removed and the running task cancelled, so a stale reply is not applied to
                // the fresh list.
                if (!query.isEmpty()) {
                    transactions.clear();
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                    searchQuery = query;
                    page = 1;
                    hasMore = true;
                    handler.removeCallbacksAndMessages(null);
                    transactionsTask.cancel(true);

                    transactionsTask = new TransactionsTask();
                    transactionsTask.execute();
                }

                // Returning false lets the SearchView go on with its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Only an active search needs a reload; closing with no query set leaves the list
                // as it is. The reset follows the submit path, with searchQuery cleared instead of
                // set.
                if (!searchQuery.isEmpty()) {
                    transactions.clear();
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                    searchQuery = "";
                    page = 1;
                    hasMore = true;
                    handler.removeCallbacksAndMessages(null);
                    transactionsTask.cancel(true);

                    transactionsTask = new TransactionsTask();
                    transactionsTask.execute();
                }

                // Returning false lets the SearchView carry on with its default close behaviour.
                return false;
            }
        });

        // Created even while finishing, so the field is not null when the search listeners call
        // cancel on it.
        transactionsTask = new TransactionsTask();
        if (!isFinishing()) {
            transactionsTask.execute();
        }

        adapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When no pages are left nothing is added, but the adapter still sets its loading
                // flag. Further scrolls then do not reach here until a search reset clears it.
                if (hasMore) {
                    // The null entry becomes a spinner row at the end of the list; onPostExecute
                    // removes it before adding the new page.
                    transactions.add(null);
                    adapter.notifyItemInserted(transactions.size() - 1);
                    // The 1000 ms delay lets the spinner row show before the request starts, and a
                    // search in the meantime removes this runnable. For example, on page 1 a
                    // scroll to the end adds the row, and a second later page becomes 2 and the
                    // fetch starts.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            page++;

                            transactionsTask = new TransactionsTask();
                            transactionsTask.execute();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Fetches one page for the current searchQuery and page. An AsyncTask runs only once, so
     * callers create a new instance for every fetch.
     */
    private class TransactionsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            // Stays empty on a non-ok status, so parsing throws and null is returned, as with any
            // other failure.
            String line = "";
            JSONObject result = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/transactions"));
                request.form("auth_username", userJson.getString("username"));
                request.form("auth_token", userJson.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                // searchQuery and page are read on the background thread when the request is
                // built, so it uses whatever values the main thread set before execute.
                request.form("search", searchQuery);
                request.form("page", page);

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
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        try {
                            // Uses the server's own counts; for example, page 3 of 3 ends paging,
                            // so later scrolls add no spinner row.
                            if (result.getInt("page") >= result.getInt("pages")) {
                                hasMore = false;
                            }

                            JSONArray trxArray = result.getJSONArray("results");
                            // On later pages the last entry is the null row added by load-more. It
                            // is removed first so it does not stay between the old and new rows.
                            if (page > 1) {
                                transactions.remove(transactions.size() - 1);
                                adapter.notifyItemRemoved(transactions.size());
                            }

                            // Each item reads the nested "voucher", "provider", "produk" and
                            // "status" objects. A missing key throws into the inner catch, which
                            // leaves the rest of this reply unprocessed and keeps the rows added
                            // so far.
                            for (int i = 0; i < trxArray.length(); i++) {
                                JSONObject trx = trxArray.getJSONObject(i);
                                TransactionItem trxItem = new TransactionItem();
                                trxItem.setId(trx.getString("id"));
                                trxItem.setNominal(trx.getJSONObject("voucher").getString("nominal"));
                                trxItem.setProvider(trx.getJSONObject("provider").getString("nama"));
                                trxItem.setProduk(trx.getJSONObject("produk").getString("nama"));
                                trxItem.setIdPlgn(trx.getString("id_plgn"));
                                trxItem.setPhone(trx.getString("phone"));
                                trxItem.setHarga(trx.getString("harga"));
                                trxItem.setTanggal(trx.getString("tanggal"));
                                trxItem.setStatus(trx.getJSONObject("status").getString("code"));
                                transactions.add(trxItem);
                            }

                            // Only later pages clear the loading flag here; a first page relies on
                            // the reset done by the search listeners or on the flag's initial
                            // false.
                            if (page > 1) {
                                adapter.notifyDataSetChanged();
                                adapter.resetLoading();
                            }

                            if (page == 1) {
                                // While the search box is shown, it is synced to the query the
                                // server reports. Passing false to setQuery means this does not
                                // submit the search again.
                                if (searchView.isShown()) {
                                    if (!result.getString("search").equals(searchQuery)) {
                                        searchQuery = result.getString("search");
                                        searchView.setQuery(result.getString("search"), false);
                                    }
                                }

                                // An empty first page keeps the list hidden and shows a toast; any
                                // rows make the list visible again after a search hid it.
                                if (trxArray.length() == 0) {
                                    Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_LONG).show();
                                } else {
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            }

                            // An empty later page steps page back, so the next load asks for it
                            // again. For example, if page 4 returns no rows, page goes back to 3.
                            if (page > 1 && trxArray.length() == 0) {
                                page -= 1;
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        // With success false, a message containing "verifikasi" opens the
                        // verification page. Any other message deletes "user.txt" and returns to
                        // login.
                        String message = result.getString("message");
                        if (message.contains("verifikasi")) {
                            AppHelper.openUrl(RiwayatTransaksiActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(RiwayatTransaksiActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception ex) {
                }
            } else {
                // A failed later page takes its loading row off and steps the counter back, so the
                // next scroll asks for the same page again.
                if (page > 1) {
                    page -= 1;
                    transactions.remove(transactions.size() - 1);
                    adapter.notifyItemRemoved(transactions.size());
                    adapter.resetLoading();
                }
                // The error toast is shown for first and later pages alike.
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }

            // Hidden after every reply, whatever its outcome, so it only covers the first load.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Renders transactions as item rows, with null entries as spinner rows, and watches scrolling
     * to trigger the load-more listener.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int TYPE_ITEM = 0;
        private final int TYPE_LOADING = 1;

        private LoadMoreListener loadMoreListener;
        /**
         * True from the moment a load-more is triggered until resetLoading, so one end-of-list
         * position does not trigger repeated loads.
         */
        private boolean loading;
        /**
         * With 1, a load starts once the last visible position plus 1 reaches the item count.
         */
        private int visibleThreshold = 1;
        private int lastVisiblePosition, totalCount;

        private HistoryAdapter() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // For example, with 20 items, a last visible position of 19 gives 20 <= 20, so
                    // load-more fires once and loading becomes true; a position of 18 gives 20 <=
                    // 19, which is false.
                    if (!loading && (totalCount <= (lastVisiblePosition + visibleThreshold))) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is attached or no page is left, so this check
                        // cannot fire again until resetLoading.
                        loading = true;
                    }
                }
            });
        }

        /**
         * Called after a later page is merged or fails, and on each search reset.
         */
        private void resetLoading() {
            loading = false;
        }

        private void setLoadMoreListener(LoadMoreListener listener) {
            this.loadMoreListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == TYPE_ITEM) {
                LayoutInflater layoutInflater = LayoutInflater.from(RiwayatTransaksiActivity.this);
                View view = layoutInflater.inflate(R.layout.list_riwayat_transaksi, parent, false);
                viewHolder = new TransactionViewHolder(view);
            } else if (viewType == TYPE_LOADING) {
                LayoutInflater layoutInflater = LayoutInflater.from(RiwayatTransaksiActivity.this);
                View view = layoutInflater.inflate(R.layout.progress_bar, parent, false);
                viewHolder = new LoadingViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof TransactionViewHolder) {
                final TransactionItem transaction = transactions.get(position);
                final TransactionViewHolder holder = (TransactionViewHolder) viewHolder;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.layout.getLayoutParams();
                // The first row also gets a top margin, so the gap above it matches the gaps
                // between later rows, which only have a bottom margin. The values are pixels, not
                // dp.
                if (position == 0) {
                    params.setMargins(12, 12, 12, 12);
                    holder.layout.setLayoutParams(params);
                } else {
                    params.setMargins(12, 0, 12, 12);
                    holder.layout.setLayoutParams(params);
                }

                holder.nominalText.setText(transaction.getProvider() + " - " + transaction.getNominal());
                String productName = transaction.getProduk();
                // When the product name is empty, the customer id is shown in its place.
                if (productName.isEmpty()) {
                    holder.phoneText.setText(transaction.getIdPlgn());
                } else {
                    holder.phoneText.setText(productName);
                }
                holder.priceText.setText(transaction.getHarga());
                holder.dateText.setText(transaction.getTanggal());

                String code = transaction.getStatus();
                holder.statusText.setText(code);
                // Only these four codes set a background; any other code leaves the background
                // unchanged here.
                switch (code) {
                    case "OK":
                        holder.statusText.setBackgroundResource(R.drawable.bg_status_success);
                        break;
                    case "IP":
                        holder.statusText.setBackgroundResource(R.drawable.bg_status_info);
                        break;
                    case "WP":
                        holder.statusText.setBackgroundResource(R.drawable.bg_status_warning);
                        break;
                    case "CL":
                        holder.statusText.setBackgroundResource(R.drawable.bg_status_danger);
                        break;
                }

                // Captured per binding, so each click opens DetailTransaksiActivity with this
                // row's id in the "trxID" extra.
                final String trxId = transaction.getId();
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent trxIntent = new Intent(RiwayatTransaksiActivity.this, DetailTransaksiActivity.class);
                        trxIntent.putExtra("trxID", trxId);
                        startActivity(trxIntent);
                    }
                });
            } else if (viewHolder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            return transactions == null ? 0 : transactions.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry marks the loading row, which ties load-more's placeholder to the
            // progress_bar layout in onCreateViewHolder.
            return transactions.get(position) == null ? TYPE_LOADING : TYPE_ITEM;
        }
    }

    /**
     * Holds the views of one list_riwayat_transaksi row, looked up once when the holder is created
     * and reused on each bind.
     */
    private static class TransactionViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout layout;
        private TextView nominalText, phoneText, priceText, dateText, statusText;

        private TransactionViewHolder(View view) {
            super(view);

            layout = (RelativeLayout) view.findViewById(R.id.tvItem);
            nominalText = (TextView) view.findViewById(R.id.tvNominal);
            phoneText = (TextView) view.findViewById(R.id.tvPhone);
            priceText = (TextView) view.findViewById(R.id.tvHarga);
            dateText = (TextView) view.findViewById(R.id.tvTanggal);
            statusText = (TextView) view.findViewById(R.id.tvStatus);
        }
    }

    /**
     * Holder for the spinner row that stands in for a null entry while a later page loads.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private LoadingViewHolder(View view) {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }
}

/*
 * Shows the signed-in user's balance history as a paged list. onCreate loads the saved user JSON,
 * or sends the user to login if it is missing or cannot be parsed. It then attaches HistoryAdapter
 * and starts HistoryTask for page 1. When the user scrolls to the last row, the adapter calls the
 * load-more listener. The listener adds a null placeholder, waits one second, increments page and
 * runs HistoryTask again. The fields page, hasMore and items, together with the adapter's loading
 * flag, coordinate these steps between the UI thread callbacks.
 */
package id.pritevio;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import id.pritevio.util.AppHelper;
import id.pritevio.util.BalanceHistory;
import id.pritevio.library.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MutasiSaldoActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;

    /**
     * Parsed stored user; HistoryTask reads its username and token, so it must be set before any
     * task runs.
     */
    JSONObject userData;
    /**
     * One-based page number sent with each request. It is incremented before each later request
     * and decremented again when that page fails or comes back empty.
     */
    Integer page=1;
    /**
     * Cleared once the server reports its page has reached the page count; after that, onLoadMore
     * adds no placeholder and starts no request.
     */
    Boolean hasMore=true;
    /**
     * Rows backing the adapter; a null entry at the end is the progress placeholder shown while a
     * later page loads.
     */
    private List<BalanceHistory> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutasi_saldo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // An empty result means no saved login.
        String user = AppHelper.readFile(getApplicationContext(),"user");
        // A missing or unparsable stored user sends the user to login. Execution still continues
        // below, but HistoryTask starts only when the activity is not finishing.
        if(!user.isEmpty()) {
            try {
                userData = new JSONObject(user);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(MutasiSaldoActivity.this, LoginActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(MutasiSaldoActivity.this, LoginActivity.class));
            finish();
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // The layout manager must be set before HistoryAdapter is built, because its constructor
        // casts recyclerView.getLayoutManager() to LinearLayoutManager.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
        if (!isFinishing()) {
            new HistoryTask().execute();
        }
        adapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When hasMore is false nothing happens here, and the adapter's loading flag stays
                // true, so no further load-more calls follow.
                if (hasMore) {
                    // placeholder item shows the progress row while the next page loads
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);
                    // page++ runs inside the delayed runnable, so onPostExecute sees page above 1
                    // and removes the placeholder added just above.
                    new Handler().postDelayed(new Runnable() {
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
     * Renders rows and progress placeholders as two view types. It also watches scrolling to
     * request the next page. Its loading flag is raised when a load is triggered and is cleared
     * only by resetLoading.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int itemType=0;
        private final int progressType=1;

        private int visibleThreshold = 1;
        private int lastVisibleItem, totalItemCount;
        private boolean loading;
        private LoadMoreListener listener;

        private HistoryAdapter() {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount() ;
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // With a threshold of 1, a load fires once the last row is visible: with 10
                    // items and last visible position 9, 10 <= 10 triggers it.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                        // The flag is set even without a listener, which blocks repeated triggers
                        // on every scroll until resetLoading is called.
                        loading = true;
                    }
                }
            });
        }

        private void resetLoading() {
            loading = false;
        }

        private void setLoadMoreListener(LoadMoreListener mLoadMoreListener) {
            this.listener = mLoadMoreListener;
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null placeholders map to the progress row type; everything else is a history row.
            return (items.get(position) == null)? progressType : itemType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if(viewHolder instanceof ItemViewHolder) {
                BalanceHistory item = items.get(position);
                ItemViewHolder holder = (ItemViewHolder) viewHolder;

                /**
                 * Merubah margin layout
                 */
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.itemLayout.getLayoutParams();
                // Only the first row gets a top margin, so rows stay 12 apart without doubling the
                // gap between neighbours.
                if(position==0) {
                    params.setMargins(12, 12, 12, 12);
                    holder.itemLayout.setLayoutParams(params);
                } else {
                    params.setMargins(12, 0, 12, 12);
                    holder.itemLayout.setLayoutParams(params);
                }
                holder.dateText.setText(item.getTanggal());
                holder.descriptionText.setText(item.getKeterangan());
                // A kredit of exactly "0" marks a debit row, shown in red with a minus sign
                // (kredit "0", debet "5000" gives "-5000"). Any other text counts as a credit and
                // is shown in green with a plus sign.
                if(item.getKredit().equals("0")) {
                    holder.amountText.setText("-" + item.getDebet());
                    holder.amountText.setTextColor(Color.parseColor("#b94a48"));
                } else {
                    holder.amountText.setText("+" + item.getKredit());
                    holder.amountText.setTextColor(Color.parseColor("#468847"));
                }

                String akhir = item.getSaldoAkhir();
                // A closing balance of "0" is shown as a dash instead of "Rp 0".
                if(akhir.equals("0")) {
                    holder.balanceText.setText("-");
                } else {
                    holder.balanceText.setText("Rp " + akhir);
                }
            } else if(viewHolder instanceof ProgressViewHolder) {
                ProgressViewHolder holder = (ProgressViewHolder) viewHolder;
                holder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // getItemViewType only produces itemType or progressType, so one of the two branches
            // below always matches.
            RecyclerView.ViewHolder holder = null;
            if(viewType==itemType) {
                View view = LayoutInflater.from(MutasiSaldoActivity.this).inflate(R.layout.list_mutasi_saldo, viewGroup, false);
                holder = new ItemViewHolder(view);
            } else if(viewType==progressType) {
                View view = LayoutInflater.from(MutasiSaldoActivity.this).inflate(R.layout.progress_bar, viewGroup, false);
                holder = new ProgressViewHolder(view);
            }
            return holder;
        }
    }
    /**
     * Holds the four text views and the container of one history row, looked up once per inflated
     * view.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView descriptionText;
        private TextView amountText;
        private TextView balanceText;
        private RelativeLayout itemLayout;

        private ItemViewHolder(View v) {
            super(v);
            itemLayout = (RelativeLayout) v.findViewById(R.id.tvItem);
            dateText = (TextView) v.findViewById(R.id.tvTanggal);
            descriptionText = (TextView) v.findViewById(R.id.tvKeterangan);
            amountText = (TextView) v.findViewById(R.id.tvJumlah);
            balanceText = (TextView) v.findViewById(R.id.tvSaldoAkhir);
        }
    }

    /**
     * Holds the spinner of the placeholder row shown while a later page loads.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }
    /**
     * Fetches one page per instance. The page value is read when doInBackground runs, after the
     * load-more runnable has already incremented it.
     */
    private class HistoryTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Any exception leaves object null, which onPostExecute treats as a failed load. This
            // includes network errors, missing user keys, and a non-OK status whose empty body
            // fails JSON parsing.
            JSONObject object = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/history-balance"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("page", page);
                String response = "";
                if(request.ok()) {
                    response = request.body();
                }
                object = new JSONObject(response);
            } catch (Exception e) {

            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if(json!=null) {
                try{
                    if (json.getBoolean("success")) {
                        // The last page is detected from the server's own page and pages counts,
                        // not from an empty result.
                        if (json.getInt("page") >= json.getInt("pages")) {
                            hasMore = false;
                        }
                        JSONArray array = json.getJSONArray("results");
                        // Later pages drop the trailing placeholder before appending. After the
                        // removal, items.size() equals the placeholder's old index.
                        if (page > 1) {
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());
                        }
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            BalanceHistory history = new BalanceHistory();
                            history.setId(obj.getString("id"));
                            history.setTanggal(obj.getString("tanggal"));
                            history.setKeterangan(obj.getString("keterangan"));
                            history.setDebet(obj.getString("debet"));
                            history.setKredit(obj.getString("kredit"));
                            history.setSaldoAkhir(obj.getString("saldo_akhir"));
                            items.add(history);
                        }
                        // Only later pages notify the adapter and clear the loading flag, so
                        // scrolling can trigger the next load. For page 1 the list is simply made
                        // visible below.
                        if (page > 1) {
                            adapter.notifyDataSetChanged();
                            adapter.resetLoading();
                        }
                        if (page == 1) {
                            if (array.length() == 0) {
                                Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_LONG).show();
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                        // An empty later page rolls the counter back, so the next scroll asks for
                        // the same page number again.
                        if (page > 1 && array.length() == 0) {
                            page = page - 1;
                        }
                    } else {
                        // A failure message containing "verifikasi" opens the account verification
                        // page. Any other failure deletes the saved user file and returns to
                        // login.
                        String message = json.getString("message");
                        if(message.contains("verifikasi")) {
                            AppHelper.openUrl(MutasiSaldoActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(MutasiSaldoActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception e) {}
            } else {
                // A failed later page takes its placeholder off and rolls the counter back, so the
                // next scroll asks for the same page again.
                if (page > 1) {
                    page = page - 1;
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                    adapter.resetLoading();
                }
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
            // The activity's full-screen progress bar is hidden after every result, whether it
            // succeeded or failed.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
}

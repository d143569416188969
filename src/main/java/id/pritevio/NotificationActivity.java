/*
 * Shows the signed-in user's notifications as a paged list, filtered by read status. onCreate
 * loads stored user credentials, takes the status filter from the launching intent, attaches the
 * adapter and starts FetchNotificationsTask for page 1. When the list is scrolled to its end, the
 * adapter's scroll listener calls the load-more listener. That listener appends a null placeholder
 * row and, one second later, raises the shared page counter and fetches the next page. Tapping a
 * row starts MarkReadTask, whose completion restyles the row and opens a transaction detail screen
 * or a web page.
 */
package id.pritevio;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dapay.app.R;

import id.pritevio.listener.LoadMoreListener;
import id.pritevio.util.AppHelper;
import id.pritevio.util.NotificationItem;
import id.pritevio.library.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    JSONObject userData;
    /**
     * statusFilter holds 0, 1 or 2 as set by the menu handlers (unread, read, all) and also serves
     * as the index of the menu item disabled in onCreateOptionsMenu; page is the 1-based page most
     * recently requested.
     */
    Integer statusFilter = 2, page = 1;
    /**
     * Becomes false once the server reports its page as the last one, and nothing sets it back to
     * true for the life of this activity, so later scrolls stop adding placeholders and requests.
     */
    Boolean hasMore = true;
    /**
     * Shared by the fetch task, which appends to it, and the adapter, which renders it; a null
     * element is a loading placeholder and sits at the end while a later page is being fetched.
     */
    private List<NotificationItem> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without stored user data, or with unparsable data, the screen hands off to login;
        // execution still continues below, but the fetch starts only when not finishing.
        String userDataStr = AppHelper.readFile(getApplicationContext(), "user");
        if (!userDataStr.isEmpty()) {
            try {
                userData = new JSONObject(userDataStr);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        // Falls back to 2 when no extra is present; the menu handlers relaunch with 0, 1 or 2.
        statusFilter = getIntent().getIntExtra("status", 2);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter constructor reads recyclerView's layout manager, so it has to be created
        // after setLayoutManager above.
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);

        // finish() does not leave this method, so this check keeps the fetch from running when
        // login was started because user data was missing or unreadable.
        if (!isFinishing()) {
            new FetchNotificationsTask().execute();
        }

        adapter.setOnLoadMoreListener(new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    //add null , so the adapter will check view_type and show progress bar at bottom
                    notifications.add(null);
                    adapter.notifyItemInserted(notifications.size() - 1);

                    // page is raised only when the delayed runnable runs, just before the task
                    // starts, so the task sends the new value.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page += 1;
                            new FetchNotificationsTask().execute();
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notification, menu);
        // Assumes the menu's items are ordered to match status values 0, 1 and 2, so the item for
        // the current filter is the one disabled.
        menu.getItem(statusFilter).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; any other item goes back.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_unread) {
            // Each filter choice closes this screen and relaunches a copy of the launching intent
            // with a new status extra, so the list, page counter and hasMore start over.
            finish();
            Intent intent = new Intent(getIntent());
            intent.putExtra("status", 0);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_readed) {
            finish();
            Intent intent2 = new Intent(getIntent());
            intent2.putExtra("status", 1);
            startActivity(intent2);
            return true;
        } else if (id == R.id.action_all) {
            finish();
            Intent intent3 = new Intent(getIntent());
            intent3.putExtra("status", 2);
            startActivity(intent3);
            return true;
        }

        super.onBackPressed();

        return true;
    }

    /**
     * Sends credentials, the stored reg_id, the status filter and the page number as form fields;
     * the response JSON is handled on the main thread in onPostExecute.
     */
    private class FetchNotificationsTask extends AsyncTask<Void, Void, JSONObject> {
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/get-notifications"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("status", statusFilter);
                request.form("page", page);
                // A non-OK status gives an empty string, which the JSONObject constructor rejects,
                // so the catch returns null and onPostExecute takes its error branch.
                String response = request.ok() ? request.body() : "";
                json = new JSONObject(response);
                return json;
            } catch (Exception e) {
                return json;
            }
        }

        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                try {
                    if (response.getBoolean("success")) {
                        // For example, a response with page 3 and pages 3 clears hasMore, so no
                        // further page is requested.
                        if (response.getInt("page") >= response.getInt("pages"))
                            hasMore = false;

                        JSONArray results = response.getJSONArray("results");

                        //remove progress item
                        if (page > 1) {
                            // Only requests for pages after the first are preceded by a
                            // placeholder from onLoadMore, so it is the last element here; after
                            // removal the old index equals the new size, which is why size() is
                            // passed to notifyItemRemoved.
                            notifications.remove(notifications.size() - 1);
                            adapter.notifyItemRemoved(notifications.size());
                        }


                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            NotificationItem notification = new NotificationItem();

                            notification.setId(result.getString("id"));
                            notification.setTitle(result.getString("judul"));
                            notification.setMessage(result.getString("pesan"));
                            notification.setLink(result.getString("link"));
                            notification.setRead(result.getBoolean("is_readed"));
                            notification.setFeedback(result.getBoolean("is_feedback"));
                            notification.setAdmin(result.getBoolean("is_admin"));
                            notification.setDate(result.getString("tanggal"));

                            notifications.add(notification);
                        }

                        if (page > 1) {
                            // Clearing loading here lets the scroll listener trigger again; page 1
                            // never set it, because loading is only set after the listener fires.
                            adapter.notifyDataSetChanged();
                            adapter.resetLoading();
                        }

                        // On page 1 the list view is made visible only when there are rows; with
                        // none, a toast is shown instead.
                        if (page == 1) {
                            if (results.length() == 0)
                                Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_LONG).show();
                            else
                                recyclerView.setVisibility(View.VISIBLE);
                        }

                        // An empty later page rolls the counter back, so a further scroll asks for
                        // the same page number again.
                        if (page > 1 && results.length() == 0) page -= 1;
                    } else {
                        // When success is false, a message containing "verifikasi" opens the
                        // account verification page in place; any other message deletes the stored
                        // user file and sends the user to login.
                        if (response.getString("message").contains("verifikasi")) {
                            AppHelper.openUrl(NotificationActivity.this, AppHelper.buildUrl("/akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(NotificationActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // A failed later page takes its placeholder off and rolls the counter back, so the
                // next scroll asks for the same page again.
                if (page > 1) {
                    page -= 1;
                    notifications.remove(notifications.size() - 1);
                    adapter.notifyItemRemoved(notifications.size());
                    adapter.resetLoading();
                }
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }

            // Hides the screen's initial spinner after every fetch reply, whether it succeeded or
            // failed.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Posts the notification id to be marked read; on completion, whatever the reply, it gives the
     * row's date the read style and acts on actionType: 1 opens transaction detail for trxId, 2
     * opens the notification's web page, and any other value only restyles.
     */
    private class MarkReadTask extends AsyncTask<Void, Void, JSONObject> {
        private ItemViewHolder holder;
        private String notificationId;
        private Integer actionType;
        private String trxId;

        MarkReadTask(ItemViewHolder holder, String notificationId, Integer actionType, String trxId) {
            this.holder = holder;
            this.notificationId = notificationId;
            this.actionType = actionType;
            this.trxId = trxId;
        }

        protected JSONObject doInBackground(Void... params) {
            JSONObject json = null;
            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/notifications-mark-read"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("id", notificationId);
                String response = request.ok() ? request.body() : "";
                json = new JSONObject(response);
                return json;
            } catch (Exception e) {
                return json;
            }
        }

        protected void onPostExecute(JSONObject response) {
            // Same colour and weight that onBindViewHolder uses for read rows, so the row looks
            // read without being rebound.
            holder.dateView.setTextColor(Color.parseColor("#999999"));
            holder.dateView.setTypeface(null, Typeface.NORMAL);

            switch (actionType) {
                case 1: // detail transaksi
                    Intent intent = new Intent(NotificationActivity.this, DetailTransaksiActivity.class);
                    intent.putExtra("trxID", trxId);
                    startActivity(intent);
                    break;
                case 2: // bukan detail transaksi
                    AppHelper.openUrl(NotificationActivity.this, AppHelper.buildUrl("/akun/notifikasi/read/" + notificationId));
                    break;
            }
        }
    }

    /**
     * Holds the spinner row that is shown for a null placeholder entry.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemContainer;
        private TextView titleView;
        private TextView messageView;
        private TextView dateView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            itemContainer = (RelativeLayout) itemView.findViewById(R.id.tvItem);
            titleView = (TextView) itemView.findViewById(R.id.tvJudul);
            messageView = (TextView) itemView.findViewById(R.id.tvPesan);
            dateView = (TextView) itemView.findViewById(R.id.tvTanggal);
        }
    }

    /**
     * Renders notifications with two row types and watches scrolling to ask its listener for more
     * rows.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_PROGRESS = 1;

        /**
         * With a threshold of 1, loading starts once the last row is visible: 10 items with the
         * last visible position at 9 gives 10 <= 10, which triggers.
         */
        private int visibleThreshold = 1;
        private int lastVisiblePosition, totalItemCount;
        /**
         * Stays true from the moment the listener is called until resetLoading, so repeated scroll
         * events do not start overlapping fetches.
         */
        private boolean loading;
        private LoadMoreListener loadMoreListener;

        private NotificationAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    if (!loading && totalItemCount <= (lastVisiblePosition + visibleThreshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set whether or not the listener started a fetch; once hasMore is false
                        // nothing calls resetLoading, so the listener is not called again.
                        loading = true;
                    }
                }
            });
        }

        private void resetLoading() {
            loading = false;
        }

        private void setOnLoadMoreListener(LoadMoreListener loadMoreListener) {
            this.loadMoreListener = loadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry marks the trailing placeholder and is drawn as a spinner; every other
            // entry is drawn as a notification row.
            return notifications.get(position) == null ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            // Only the two types from getItemViewType reach here; any other value would return
            // null.
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(NotificationActivity.this).inflate(R.layout.list_notifikasi, parent, false);
                viewHolder = new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_PROGRESS) {
                View view = LayoutInflater.from(NotificationActivity.this).inflate(R.layout.progress_bar, parent, false);
                viewHolder = new ProgressViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                final NotificationItem notification = notifications.get(position);
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                itemViewHolder.titleView.setText(notification.getTitle());
                itemViewHolder.messageView.setText(notification.getMessage());

                String dateDisplay = notification.getDate();
                Calendar calendar = Calendar.getInstance();
                // Today's date is formatted as dd/MM/yyyy, so stored dates are expected to start
                // with that form followed by a space and the time.
                SimpleDateFormat simpleDF = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String currentDate = simpleDF.format(calendar.getTime());

                // today's notifications show only the time part
                String[] dateArray = notification.getDate().split(" ");
                // When the first space-separated part matches today, only the second part is
                // shown, so a value like "dd/MM/yyyy HH:mm" from today shows just "HH:mm".
                if (currentDate.equals(dateArray[0])) dateDisplay = dateArray[1];

                // The read state is captured at bind time; the click handler below uses this copy,
                // not the item's current state.
                final Boolean isRead = notification.isRead();

                // Unread rows show their date bold in the success colour; read rows use grey
                // normal text, the same style MarkReadTask applies.
                if (!isRead) {
                    itemViewHolder.dateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.success));
                    itemViewHolder.dateView.setTypeface(null, Typeface.BOLD);
                } else {
                    itemViewHolder.dateView.setTextColor(Color.parseColor("#999999"));
                    itemViewHolder.dateView.setTypeface(null, Typeface.NORMAL);
                }

                itemViewHolder.dateView.setText(dateDisplay);

                itemViewHolder.itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String link = notification.getLink();
                        // For transaction links, the last path segment of the link is used as the
                        // transaction id.
                        String[] linkArray = link.split("/");
                        final Integer linkArraySize = linkArray.length;

                        if (!link.isEmpty()) {
                            if (link.contains("akun/riwayat-transaksi/view")) {
                                // An unread transaction notification is marked read first and its
                                // detail opens once the reply arrives; a read one opens detail at
                                // once without a request.
                                if (!isRead) {
                                    new MarkReadTask(itemViewHolder, notification.getId(), 1, linkArray[linkArraySize - 1]).execute();
                                } else { // sudah dibaca
                                    Intent intent = new Intent(NotificationActivity.this, DetailTransaksiActivity.class);
                                    intent.putExtra("trxID", linkArray[linkArraySize - 1]);
                                    startActivity(intent);
                                }
                            } else {
                                // Any other non-empty link always posts mark-read, even when the
                                // row is already read, and then opens the notification's web page.
                                new MarkReadTask(itemViewHolder, notification.getId(), 2, null).execute();
                            }
                        } else {
                            // Without a link, only an unread row sends mark-read, with action 0,
                            // which just restyles the date when the reply arrives.
                            if (!notification.isRead() && !isRead)
                                new MarkReadTask(itemViewHolder, notification.getId(), 0, null).execute();
                        }
                        // Every branch above marks an unread row read, so a rebound row stays read.
                        notification.setRead(true);
                    }
                });
            } else if (holder instanceof ProgressViewHolder) {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The list field is initialised at declaration, so in practice this returns its size,
            // placeholder included.
            return notifications == null ? 0 : notifications.size();
        }
    }
}

/*
 * Runs the main screen of a logged-in user: a product grid, a banner carousel, the balance and a
 * navigation drawer. onCreate reads the saved user, product and banner files, shows cached data
 * where it can, and otherwise starts the three background tasks. Each task posts the stored
 * username, token and reg_id and hands the parsed reply back on the UI thread. ProductsTask writes
 * the product cache that onCreate later checks for age, and BannersTask writes the banner file. A
 * refused session deletes the user file and switches to LoginActivity.
 */
package id.pritevio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dapay.app.R;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

import id.pritevio.util.AppHelper;
import id.pritevio.library.HttpRequest;
import id.pritevio.library.ProductAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Parsed from the "user" file in onCreate and read by all three tasks on their background
     * threads for username and token; while it is null, each task's request throws and the task
     * gets a null result.
     */
    JSONObject userData;
    TextView headerName;
    /**
     * Loading overlay, hidden once products are shown or a product fetch fails; it stays visible
     * while a ProductsTask is still running.
     */
    RelativeLayout progressLayout;
    /**
     * Tracks which set of drawer groups the header toggle currently shows, so each click flips it.
     */
    Boolean userMenuOpen = false;
    /**
     * Set by showProducts and read by the grid click listener, so a tapped position indexes the
     * same array the grid was built from.
     */
    JSONArray products = null;
    NavigationView navigationView;

    /**
     * Turns a reply's "results" array into row maps for ProductAdapter, wires item clicks to
     * OrderActivity, and only then reveals mainContent. It is called with both live task replies
     * and cached JSON.
     */
    public void showProducts(JSONObject response)
    {
        try {
            final List<Map<String,String>> dataProduk = new ArrayList<Map<String,String>>();

            products = response.getJSONArray("results");

            // Rows are appended in array order, so grid position i matches products index i for
            // the click handler; an entry without "nama" or "image" throws and skips the rest of
            // the setup.
            for (int  i = 0; i < products.length(); i++) {
                JSONObject r = products.getJSONObject(i);
                Map<String,String> map = new HashMap<String,String>();
                map.put("nama", r.getString("nama"));
                map.put("image", r.getString("image"));
                dataProduk.add(map);
            }

            // The from-keys and to-view ids pair up by index: "nama" fills R.id.nama and "image"
            // fills R.id.image.
            ProductAdapter adapter = new ProductAdapter(MainActivity.this,
                    dataProduk,
                    R.layout.list_produk,
                    new String[] { "nama", "image" },
                    new int[] { R.id.nama, R.id.image });

            GridView gridView = (GridView) findViewById(R.id.listProduk);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id) {

                    // If the product lookup fails, OrderActivity still starts, but with these
                    // empty strings.
                    String productID = "";
                    String productName = "";

                    try {
                        JSONObject product = products.getJSONObject(position);
                        productID = product.getString("id");
                        productName = product.getString("nama");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent passData = new Intent(MainActivity.this, OrderActivity.class);
                    passData.putExtra("productID", productID);
                    passData.putExtra("productName", productName);
                    startActivity(passData);
                }
            });

            // Reached only when every row parsed and the grid was set up; any earlier exception
            // leaves the content hidden.
            View mainContent = findViewById(R.id.mainContent);
            mainContent.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps each drawer item to an activity or an external URL. Whatever the item, the drawer is
     * closed afterwards and true is returned, so an unknown id still counts as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_profile) {
            startActivity(new Intent(MainActivity.this, ProfileActivity.class));
        } else if (id == R.id.nav_riwayat_transaksi) {
            startActivity(new Intent(MainActivity.this, RiwayatTransaksiActivity.class));
        } else if (id == R.id.nav_mutasi_saldo) {
            startActivity(new Intent(MainActivity.this, MutasiSaldoActivity.class));
        } else if (id == R.id.nav_notification) {
            startActivity(new Intent(MainActivity.this, NotificationActivity.class));
        } else if (id == R.id.nav_deposit) {
            startActivity(new Intent(MainActivity.this, DepositActivity.class));
        } else if (id == R.id.nav_faq) {
            startActivity(new Intent(MainActivity.this, FaqActivity.class));
        } else if (id == R.id.nav_tos) {
            startActivity(new Intent(MainActivity.this, TosActivity.class));
        } else if (id == R.id.nav_blog) {
            AppHelper.openUrl(MainActivity.this, AppHelper.buildUrl("blog"));
        } else if (id == R.id.nav_harga) {
            AppHelper.openUrl(MainActivity.this, AppHelper.buildUrl("harga"));
        } else if (id == R.id.nav_testimonial) {
            startActivity(new Intent(MainActivity.this, TestimonialActivity.class));
        } else if (id == R.id.nav_contact_us) {
            startActivity(new Intent(MainActivity.this, ContactUsActivity.class));
        } else if (id == R.id.nav_logout) {
            // Logout clears the session through AppHelper, opens the login screen and finishes
            // this activity, so Back does not return here.
            AppHelper.logout(getApplicationContext(), true);
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Fetches the account summary, then fills the balance and the drawer header name, or sends the
     * user to verification or back to login.
     */
    private class AccountTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            String responseBody = "";
            JSONObject response = null;

            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/account"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                // When the request is not ok, responseBody stays "", new JSONObject("") throws,
                // and the swallowed exception leaves response null.
                if (request.ok()) {
                    responseBody = request.body();
                }
                response = new JSONObject(responseBody);
            } catch (Exception e) { }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            try {
                // A null result, meaning a network or parse failure, changes nothing on screen; a
                // reply without "success" or "message" throws and is ignored silently.
                if (response != null) {
                    if(response.getBoolean("success")) {
                        TextView saldo = (TextView) findViewById(R.id.saldo);
                        saldo.setText(response.getJSONObject("results").getString("balance_str"));
                        // headerName is assigned in onCreate before this task is started, so it is
                        // set by the time this runs.
                        headerName.setText(response.getJSONObject("results").getString("name"));
                    } else {
                        // A message containing "verifikasi" keeps the session and opens the
                        // verification page; any other refusal counts as an ended session.
                        if(response.getString("message").contains("verifikasi")) {
                            AppHelper.openUrl(MainActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                        } else if (!isFinishing()) {
                            // The other task may have ended the session already; login opens once.
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Fetches the product list, shows it, and writes the timestamped product cache that onCreate
     * checks on later launches.
     */
    private class ProductsTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Kept as a field, but it is written and read only inside doInBackground, like the local
         * variable in the other tasks.
         */
        private String responseBody = "";
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;

            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/get-products"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                if (request.ok()) {
                    responseBody = request.body();
                }
                response = new JSONObject(responseBody);
            } catch (Exception e) {}

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if(response != null) {
                try {
                    // On success the grid is built first, then the overlay is hidden, then the
                    // reply is cached.
                    if (response.getBoolean("success")) {
                        showProducts(response);
                        progressLayout.setVisibility(View.GONE);
                        //Save
                        try {
                            // Cache layout {"data": reply text, "saved": epoch seconds} is what
                            // onCreate parses: it reads "saved" to judge age and re-parses "data"
                            // for showProducts.
                            JSONObject obj = new JSONObject();
                            obj.put("data", response.toString());
                            obj.put("saved", System.currentTimeMillis() / 1000L);
                            AppHelper.writeFile(getApplicationContext(), "produk", obj.toString());
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The verification branch hides the overlay because the user stays on this
                        // screen; the login branch finishes the activity instead.
                        if(response.getString("message").contains("verifikasi")) {
                            progressLayout.setVisibility(View.GONE);
                            AppHelper.openUrl(MainActivity.this, AppHelper.buildUrl("akun/verifikasi"));
                        } else if (!isFinishing()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception e) {
                    // A malformed reply, or a failure in showProducts that escapes its own
                    // handler, hides the overlay and shows the generic error.
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                }
            } else {
                // A null result comes from a network failure, a non-ok status or an unparseable
                // body, as well as a missing userData.
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches banner data, saves it to the "banners" file and fills the carousel; a failed call
     * leaves the carousel hidden.
     */
    private class BannersTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            String responseBody = "";
            JSONObject response = null;

            try {
                HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/get-banners"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", AppHelper.readFile(getApplicationContext(), "reg_id"));
                if (request.ok()) {
                    responseBody = request.body();
                }
                response = new JSONObject(responseBody);
            } catch (Exception e) {}

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // A failed call leaves the carousel hidden; a refused session is handled by the
            // account and product tasks.
            try {
                if (response != null && response.getBoolean("success")) {
                    // Stored in the product cache's wrapper, which onCreate reads back.
                    JSONObject obj = new JSONObject();
                    obj.put("data", response.toString());
                    // Only "data" is written here, with no timestamp, and onCreate reads that key
                    // back without any age check.
                    AppHelper.writeFile(getApplicationContext(), "banners", obj.toString());
                    showBanners(response);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Configures the carousel from a reply's "results" array: one page per banner, images loaded
     * lazily by position, and taps opening each banner's URL.
     */
    public void showBanners(JSONObject response)
    {
        try {
            // Final so the image and click listeners, which run later per page, can index the same
            // array.
            final JSONArray results = response.getJSONArray("results");
            CarouselView carouselView;

            // With zero banners the carousel is left untouched and stays hidden.
            if(results.length() > 0) {
                carouselView = (CarouselView) findViewById(R.id.carouselView);
                carouselView.setPageCount(results.length());
                carouselView.setImageListener(new ImageListener() {
                    @Override
                    public void setImageForPosition(int position, ImageView imageView) {
                        try {
                            JSONObject banner = results.getJSONObject(position);
                            // Picasso loads the banner's "image" URL into the page's view
                            // asynchronously when the carousel asks for that position.
                            Picasso.with(getApplicationContext())
                                    .load(banner.getString("image"))
                                    .into(imageView);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                carouselView.setImageClickListener(new ImageClickListener() {
                    @Override
                    public void onClick(int position) {
                        try {
                            JSONObject banner = results.getJSONObject(position);
                            // The banner's "url" value goes through AppHelper.buildUrl before it
                            // is opened.
                            AppHelper.openUrl(MainActivity.this, AppHelper.buildUrl(banner.getString("url")));
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                carouselView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the drawer between two menus: true shows only user_group and hides general_group
     * and about_group, and false does the reverse.
     */
    public void setUserMenuVisible(boolean visible)
    {
        Menu menu = navigationView.getMenu();
        menu.setGroupVisible(R.id.general_group, !visible);
        menu.setGroupVisible(R.id.about_group, !visible);
        menu.setGroupVisible(R.id.user_group, visible);
    }

    /**
     * Back closes an open drawer first; only a closed drawer lets the default Back handling run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the toolbar and drawer, then decides for user, products and banners whether to use
     * local files or start a task. It runs them in that order, so userData is set before any task
     * can read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        progressLayout = (RelativeLayout)findViewById(R.id.progressBar);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final View headerView = navigationView.getHeaderView(0);
        // An empty user file skips all header setup, so headerName and userData stay null.
        String userDataFile = AppHelper.readFile(getApplicationContext(), "user");
        if(!userDataFile.isEmpty()) {
            headerName = (TextView) headerView.findViewById(R.id.navHeaderName);
            try {
                userData = new JSONObject(userDataFile);
                // The task is started before the name is read, so a user file without "name" still
                // fetches the account, but then skips the header toggle listener.
                new AccountTask().execute();
                headerName.setText(userData.getString("name"));
                headerName.setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.navUserAction).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click flips userMenuOpen, swaps the arrow icon and switches the
                        // drawer groups through setUserMenuVisible.
                        if (!userMenuOpen) {
                            userMenuOpen = true;
                            ImageView headerArrow = (ImageView) headerView.findViewById(R.id.navHeaderArrow);
                            headerArrow.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                            setUserMenuVisible(true);
                        } else {
                            userMenuOpen = false;
                            ImageView headerArrow = (ImageView) headerView.findViewById(R.id.navHeaderArrow);
                            headerArrow.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                            setUserMenuVisible(false);
                        }
                    }
                });
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        String productDataFile = AppHelper.readFile(getApplicationContext(), "produk");
        if(!productDataFile.isEmpty())
        {
            try {

                JSONObject savedData = new JSONObject(productDataFile);
                // "saved" was stored as a number; getString returns its text form, which is parsed
                // back as an int.
                int saved = Integer.parseInt(savedData.getString("saved"));
                long now = System.currentTimeMillis()/1000L;
                // The cache counts as stale when it is older than 7200 seconds: with saved=1000
                // and now=8300 the limit is 1100, so 1000 < 1100 and the data is refetched.
                if(saved < ((int) now - (60 * 60 * 2))) {
                    // A stale cache is dropped and refetched while the overlay stays up; this
                    // branch does not check userData, so with no user the task returns null and
                    // the error toast shows.
                    getApplicationContext().deleteFile("produk.txt");
                    new ProductsTask().execute();
                } else {
                    // A fresh cache is shown at once and no product request is made on this
                    // launch.
                    JSONObject productData = new JSONObject(savedData.getString("data"));
                    showProducts(productData);
                    progressLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        } else {
            try
            {
                // If no user file was read, userData is still null and the login screen starts.
                if(userData != null && !userData.getString("token").isEmpty()) {
                    new ProductsTask().execute();
                } else {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            } catch (Exception e) {}
        }

        // Saved banners are shown with no age check; only when the file is empty is a BannersTask
        // started.
        String bannerDataFile = AppHelper.readFile(getApplicationContext(), "banners");
        if(!bannerDataFile.isEmpty())
        {
            try {
                JSONObject savedData = new JSONObject(bannerDataFile);
                 JSONObject bannerData = new JSONObject(savedData.getString("data"));
                 showBanners(bannerData);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        } else {
            new BannersTask().execute();
        }

        Button btnDeposit = (Button) findViewById(R.id.btnDeposit);
        btnDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent depositData = new Intent(MainActivity.this, DepositActivity.class);
                // The "depositForm" extra separates this button's launch of DepositActivity from
                // the plain drawer entry.
                depositData.putExtra("depositForm", true);
                startActivity(depositData);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Returns true for every item, including ids not matched here, so none reaches the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_faq) {
            startActivity(new Intent(MainActivity.this, FaqActivity.class));
        } else if (id == R.id.action_tos) {
            startActivity(new Intent(MainActivity.this, TosActivity.class));
        } else if (id == R.id.action_contact_us) {
            startActivity(new Intent(MainActivity.this, ContactUsActivity.class));
        }
        return true;
    }
}

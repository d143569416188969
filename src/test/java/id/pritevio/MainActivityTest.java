/*
 * Checks the home screen after sign-in. The balance and name come from the account, the product
 * grid and banner carousel come from the server or from the "produk" and "banners" files, and
 * tapping a tile or banner opens the matching order screen or page. The product cache stores a
 * "saved" time in seconds and is reused only while it is under two hours old; the last test tests
 * both sides of that limit. Without a stored user, home hands over to sign-in.
 */
package id.pritevio;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dapay.app.R;
import com.synnapps.carouselview.CarouselView;

import id.pritevio.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {
    @Test
    public void showsNameBalanceAndProductsAndATileOpensItsOrder() throws Exception {
        signIn();
        MainActivity activity = start(MainActivity.class);

        assertEquals("Rp 250.000", ((TextView) activity.findViewById(R.id.saldo)).getText().toString());
        assertEquals("Budi Santoso", ((TextView) activity.findViewById(R.id.navHeaderName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
        // Once loading ends, the content is shown and the progress bar is taken out of the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        GridView grid = activity.findViewById(R.id.listProduk);
        assertEquals(3, grid.getAdapter().getCount());
        // Builds the second tile straight from the adapter so its text can be read without laying
        // out the grid.
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals("Paket Data", ((TextView) tile.findViewById(R.id.nama)).getText().toString());
        assertTrue(new JSONObject(AppHelper.readFile(app, "produk")).has("saved"));

        // Position 1 is the second product; its id "2" and its name travel to the order screen as
        // string extras.
        grid.performItemClick(tile, 1, 1);
        Intent order = nextStarted();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("2", order.getStringExtra("productID"));
        assertEquals("Paket Data", order.getStringExtra("productName"));
    }

    @Test
    public void withNoStoredUserTheSignInScreenStarts() {
        start(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void showsTheBannersAndATapOpensItsPage() throws Exception {
        signIn();
        MainActivity activity = start(MainActivity.class);

        CarouselView carousel = activity.findViewById(R.id.carouselView);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        // Two banners from the server give two child views in the carousel.
        assertEquals(2, carousel.getChildCount());
        assertTrue(AppHelper.readFile(app, "banners").contains("banner-1.png"));
        // Banner images load off the main thread, so the loop alternates a real sleep with
        // advancing the looper, for up to 20 rounds, until the first image has a drawable.
        for (int i = 0; i < 20 && ((ImageView) carousel.getChildAt(0)).getDrawable() == null; i++) {
            Thread.sleep(50);
            idleFor(250);
        }
        assertNotNull(((ImageView) carousel.getChildAt(0)).getDrawable());

        // The second banner must be the displayed child before its click is delivered; its link is
        // the blog page.
        carousel.setDisplayedChild(1);
        carousel.getChildAt(1).performClick();
        assertEquals(AppHelper.buildUrl("blog"), nextOpened());
    }

    @Test
    public void theProductsAreCachedForTwoHours() throws Exception {
        signIn();
        // Seconds, to match the "saved" value compared at the end.
        long now = System.currentTimeMillis() / 1000;
        JSONObject cached = new JSONObject().put("success", true).put("results", new JSONArray()
                .put(new JSONObject().put("id", "9").put("nama", "Tersimpan").put("image", AppHelper.buildUrl("images/9.png"))));
        // 7100 s is just under the two-hour limit of 7200 s, so the single cached product is shown
        // instead of the server's three.
        AppHelper.writeFile(app, "produk", new JSONObject().put("data", cached.toString()).put("saved", now - 7100).toString());
        GridView grid = start(MainActivity.class).findViewById(R.id.listProduk);
        assertEquals(1, grid.getAdapter().getCount());

        // 7300 s is past the limit, so the list is fetched again and the cache's "saved" time is
        // rewritten to now or later.
        AppHelper.writeFile(app, "produk", new JSONObject().put("data", cached.toString()).put("saved", now - 7300).toString());
        grid = start(MainActivity.class).findViewById(R.id.listProduk);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(new JSONObject(AppHelper.readFile(app, "produk")).getLong("saved") >= now);
    }
}

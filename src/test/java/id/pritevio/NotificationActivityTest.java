/*
 * Checks the notification list against the API. A status extra picks the filter: the tests use 0
 * for unread, 1 for read and 2 for the unfiltered list the screen opens with. The toolbar menu
 * restarts the screen with another filter, and tapping a row marks it read and then opens a
 * transaction detail, a page or nothing. Expected rows and ids are read from the same endpoint
 * while the test runs instead of being written into it. Later pages load on scroll, and an empty
 * later page stops further requests.
 */
package id.pritevio;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dapay.app.R;

import id.pritevio.util.AppHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationActivityTest extends AppTestBase {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Looks an id up in the first page of the unfiltered list and returns its JSON, or null when
     * it is not on that page.
     */
    private JSONObject notification(String id) throws Exception {
        JSONArray all = call("/api/main/get-notifications", "status", "2", "page", "1").getJSONArray("results");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void theMenuFiltersAndATapMarksReadAndOpensTheDetailOrThePage() throws Exception {
        signIn();
        NotificationActivity activity = start(NotificationActivity.class);
        // On the unfiltered list, the third toolbar menu item is disabled.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(2).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_readed);
        Intent readed = nextStarted();
        // The read filter passes status 1; the fallback of 2 would mean the extra was absent.
        assertEquals(1, readed.getIntExtra("status", 2));
        // Choosing a filter finishes the current screen, so the new one replaces it.
        assertTrue(activity.isFinishing());
        NotificationActivity readList = start(NotificationActivity.class, readed);
        assertEquals(6, rows(readList).size());
        assertEquals("Info 6", text(rows(readList).get(0), R.id.tvJudul));

        shadowOf(activity).clickMenuItem(R.id.action_unread);
        NotificationActivity unread = start(NotificationActivity.class, nextStarted());
        List<View> rows = rows(unread);
        assertEquals("Info 12", text(rows.get(0), R.id.tvJudul));
        assertTrue(text(rows.get(1), R.id.tvJudul).startsWith("Transaksi #"));
        // The transaction id is the title's text after the "Transaksi #" prefix.
        String trxID = text(rows.get(1), R.id.tvJudul).substring("Transaksi #".length());
        // Read before the tap, while this notification is still unread; unread result 1 matches
        // row 1 of the screen.
        JSONObject trxNotification = call("/api/main/get-notifications", "status", "0", "page", "1")
                .getJSONArray("results").getJSONObject(1);

        rows.get(1).findViewById(R.id.tvItem).performClick();
        idle();
        Intent detail = nextStarted();
        assertEquals(DetailTransaksiActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(trxID, detail.getStringExtra("trxID"));
        // The tap marked that notification read on the server.
        assertTrue(notification(trxNotification.getString("id")).getBoolean("is_readed"));

        // Read after the tap: only row 1 left the unread list, so unread result 0 is still the
        // notification shown in row 0.
        JSONObject page = call("/api/main/get-notifications", "status", "0", "page", "1").getJSONArray("results").getJSONObject(0);
        rows.get(0).findViewById(R.id.tvItem).performClick();
        idle();
        assertEquals(AppHelper.buildUrl("akun/notifikasi/read/" + page.getString("id")), nextOpened());

        // Info 10 has no link, so its tap opens nothing but still sets its date to the read colour
        // 0xff999999.
        View noLink = rows.get(4);
        assertEquals("Info 10", text(noLink, R.id.tvJudul));
        noLink.findViewById(R.id.tvItem).performClick();
        idle();
        assertNull(nextStarted());
        assertEquals(0xff999999, ((TextView) noLink.findViewById(R.id.tvTanggal)).getCurrentTextColor());
    }

    @Test
    public void todaysRowsShowTheTimeOnly() throws Exception {
        signIn();
        NotificationActivity activity = start(NotificationActivity.class);
        JSONArray results = call("/api/main/get-notifications", "status", "2", "page", "1").getJSONArray("results");

        String today = results.getJSONObject(0).getString("tanggal");
        String older = results.getJSONObject(2).getString("tanggal");
        // A date from today shows only the part after the space, the time; older dates show in
        // full.
        assertEquals(today.split(" ")[1], text(rows(activity).get(0), R.id.tvTanggal));
        assertEquals(older, text(rows(activity).get(2), R.id.tvTanggal));
    }

    @Test
    public void aFailedLaterPageDropsItsLoadingRowAndIsAskedAgain() throws Exception {
        signIn();
        NotificationActivity activity = start(NotificationActivity.class);
        // The expected total is the ten rows of page 1 plus however many rows page 2 holds.
        int all = call("/api/main/get-notifications", "status", "2", "page", "2").getJSONArray("results").length() + 10;

        scrollToEndOnceFailing(activity);
        assertEquals(all, rows(activity).size());
        assertNull(rows(activity).get(all - 1).findViewById(R.id.progressBar));
        assertEquals(2, (int) activity.page);
    }

    @Test
    public void anEmptyLaterPageKeepsTheListAndAsksNoMore() throws Exception {
        signIn();
        NotificationActivity activity = start(NotificationActivity.class, new Intent(app, NotificationActivity.class)
                .putExtra("status", 0));
        assertEquals(10, rows(activity).size());
        // Marking every unread notification from page 2 as read leaves page 2 of the unread filter
        // empty.
        JSONArray unread = call("/api/main/get-notifications", "status", "0", "page", "2").getJSONArray("results");
        for (int i = 0; i < unread.length(); i++) {
            call("/api/main/notifications-mark-read", "id", unread.getJSONObject(i).getString("id"));
        }

        scrollToEnd(activity);
        idleFor(1000);
        assertEquals(10, rows(activity).size());
        // The empty page leaves page at 1 and clears hasMore, so the second scroll adds no loading
        // row and sends no request.
        assertEquals(1, (int) activity.page);
        assertFalse(activity.hasMore);
        scrollToEnd(activity);
        assertEquals(10, rows(activity).size());
    }
}

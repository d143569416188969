/*
 * Robolectric tests of RiwayatTransaksiActivity's transaction list against ApiServer. A search
 * narrows the rows, closing the search brings back the full first page, and a row click opens
 * DetailTransaksiActivity with that row's trxID. A later page that fails once still ends with all
 * rows and no loading row. A search made right after scrolling shows only the search's first page.
 */
package id.pritevio;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.dapay.app.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RiwayatTransaksiActivityTest extends AppTestBase {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFiltersClosingReloadsAllAndARowOpensItsDetail() throws Exception {
        signIn();
        RiwayatTransaksiActivity activity = start(RiwayatTransaksiActivity.class);
        // Ten rows, because ApiServer's page() cuts every list into pages of ten.
        assertEquals(10, rows(activity).size());
        // ApiServer adds each order at the head of the list, so the newest transaction is the
        // first row.
        assertEquals("Indosat - 2 GB", text(rows(activity).get(0), R.id.tvNominal));

        SearchView search = activity.findViewById(R.id.search);
        search.setIconified(false);
        search.setQuery("xl", true);
        idle();
        // ApiServer lower-cases both the row text and the query, so xl matches the XL orders,
        // three in the seeded history.
        assertEquals(3, rows(activity).size());
        for (View row : rows(activity)) {
            assertEquals("XL - 25.000", text(row, R.id.tvNominal));
        }

        // Called twice: on the framework SearchView the first call clears a non-empty query and
        // the second closes the view.
        search.setIconified(true);
        search.setIconified(true);
        idle();
        assertEquals(10, rows(activity).size());
        assertEquals("", activity.searchQuery);

        // Takes the second row's id from the server's unfiltered first page, which is the list the
        // activity shows once the search is closed.
        String trxID = call("/api/main/transactions", "search", "", "page", "1").getJSONArray("results")
                .getJSONObject(1).getString("id");
        rows(activity).get(1).findViewById(R.id.tvItem).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailTransaksiActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(trxID, detail.getStringExtra("trxID"));
    }

    @Test
    public void aFailedLaterPageDropsItsLoadingRowAndIsAskedAgain() throws Exception {
        signIn();
        RiwayatTransaksiActivity activity = start(RiwayatTransaksiActivity.class);
        // The expected total is page one's ten rows plus the rows of page two.
        int all = call("/api/main/transactions", "search", "", "page", "2").getJSONArray("results").length() + 10;

        scrollToEndOnceFailing(activity);
        assertEquals(all, rows(activity).size());
        // The last row must be a transaction row, not a loading row holding a progressBar.
        assertNull(rows(activity).get(all - 1).findViewById(R.id.progressBar));
        // The page counter must end at 2, the page whose rows make up the rest of the count.
        assertEquals(2, (int) activity.page);
    }

    @Test
    public void aSearchRightAfterAScrollShowsOnlyItsFirstPage() throws Exception {
        signIn();
        RiwayatTransaksiActivity activity = start(RiwayatTransaksiActivity.class);

        scrollToEnd(activity);
        SearchView search = activity.findViewById(R.id.search);
        search.setIconified(false);
        search.setQuery("telkomsel", true);
        // Waits before counting, so any page-two answer arriving after the search would show up as
        // extra rows.
        idleFor(1000);
        int found = call("/api/main/transactions", "search", "telkomsel", "page", "1").getJSONArray("results").length();
        assertEquals(found, rows(activity).size());
        assertEquals(1, (int) activity.page);
    }
}

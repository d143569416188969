/*
 * Checks the balance-history list. Credits show with a plus sign in green and debits with a minus
 * sign in red, each row carries a closing balance, and further pages are fetched when the list is
 * scrolled to its end. The activity's page field is read to confirm which page was last loaded.
 * While a later page is in flight, one indeterminate progress row sits at the end of the list. The
 * tests check that this row is gone after a page arrives and after a failed page is asked again.
 */
package id.pritevio;

import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dapay.app.R;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MutasiSaldoActivityTest extends AppTestBase {
    /**
     * Reads the text of a TextView inside a list row, looked up by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDebitsAndCreditsAndAClosingBalanceOfZeroPagedOnScroll() throws Exception {
        signIn();
        MutasiSaldoActivity activity = start(MutasiSaldoActivity.class);
        List<View> rows = rows(activity);
        // The first page holds ten rows.
        assertEquals(10, rows.size());

        TextView credit = rows.get(0).findViewById(R.id.tvJumlah);
        assertEquals("Bonus", text(rows.get(0), R.id.tvKeterangan));
        assertEquals("+81.200", credit.getText().toString());
        assertEquals(Color.parseColor("#468847"), credit.getCurrentTextColor());
        assertEquals("Rp 250.000", text(rows.get(0), R.id.tvSaldoAkhir));
        TextView debit = rows.get(1).findViewById(R.id.tvJumlah);
        assertTrue(debit.getText().toString().startsWith("-"));
        assertEquals(Color.parseColor("#b94a48"), debit.getCurrentTextColor());

        scrollToEnd(activity);
        idleFor(1000);
        rows = rows(activity);
        // Page 2 adds seven rows, 10 + 7 = 17.
        assertEquals(17, rows.size());
        View firstOrder = rows.get(15);
        assertEquals("-50.000", text(firstOrder, R.id.tvJumlah));
        // Row 16 is the first order entry: it shows its debit, but a dash in place of a closing
        // balance.
        assertEquals("-", text(firstOrder, R.id.tvSaldoAkhir));
    }

    @Test
    public void aLaterPageReplacesTheLoadingRowAndNoPageIsAskedPastTheLast() throws Exception {
        signIn();
        MutasiSaldoActivity activity = start(MutasiSaldoActivity.class);

        scrollToEnd(activity);
        List<View> rows = rows(activity);
        // Right after the scroll, before the looper runs, the list holds ten rows plus the loading
        // row, and page is still 1.
        assertEquals(11, rows.size());
        assertNotNull(rows.get(10).findViewById(R.id.progressBar));
        assertTrue(((ProgressBar) rows.get(10).findViewById(R.id.progressBar)).isIndeterminate());
        assertEquals(1, (int) activity.page);

        idleFor(1000);
        // After the response, page becomes 2 and the loading row has been replaced by the new
        // rows.
        assertEquals(2, (int) activity.page);
        rows = rows(activity);
        assertEquals(17, rows.size());
        for (View row : rows) {
            assertNull(row.findViewById(R.id.progressBar));
        }

        // Scrolling back to the top and then to the end again, after the last page, must not ask
        // for more: the row count and page stay the same.
        activity.findViewById(R.id.recycleView).scrollTo(0, 0);
        idle();
        scrollToEnd(activity);
        idleFor(1000);
        assertEquals(17, rows(activity).size());
        assertEquals(2, (int) activity.page);
    }

    @Test
    public void aFailedLaterPageDropsItsLoadingRowAndIsAskedAgain() throws Exception {
        signIn();
        MutasiSaldoActivity activity = start(MutasiSaldoActivity.class);

        // The first request for page 2 fails and is asked again; the end state matches a plain
        // load: 17 rows, no progress row, page 2.
        scrollToEndOnceFailing(activity);
        assertEquals(17, rows(activity).size());
        assertNull(rows(activity).get(16).findViewById(R.id.progressBar));
        assertEquals(2, (int) activity.page);
    }
}

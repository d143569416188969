/*
 * Drives DepositActivity against the test server: the first history page, the deposit form and its
 * refusals, paging after a failed load, and the one-hour cache of the form's terms in the
 * "deposit_payments" file. Each test signs in first, so the activity and the direct call() checks
 * share the stored user. Results are read back through the API and through the activities the
 * screen starts.
 */
package id.pritevio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dapay.app.R;

import id.pritevio.util.AppHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DepositActivityTest extends AppTestBase {
    /**
     * The fab opens the form as an AlertDialog; idling lets the dialog show before it is taken.
     */
    private AlertDialog openForm(DepositActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills the amount and the payment position, then presses the positive button; idling first
     * lets the spinner's selection settle.
     */
    private void send(AlertDialog form, String amount, int payment) {
        ((EditText) form.findViewById(R.id.jumlah)).setText(amount);
        ((Spinner) form.findViewById(R.id.pembayaran)).setSelection(payment);
        idle();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String terms(AlertDialog form) {
        return ((TextView) form.findViewById(R.id.terms)).getText().toString();
    }

    @Test
    public void showsTheHistoryAndSendsADepositFromTheForm() throws Exception {
        signIn();
        DepositActivity activity = start(DepositActivity.class);
        // The first page shows 10 rows.
        assertEquals(10, rows(activity).size());
        assertEquals("160.000", ((TextView) rows(activity).get(0).findViewById(R.id.tvJumlah)).getText().toString());

        AlertDialog form = openForm(activity);
        assertEquals("Minimal 10000, maksimal 5000000 dan harus kelipatan 1000", terms(form));
        assertEquals(3, ((Spinner) form.findViewById(R.id.pembayaran)).getCount());
        // Position 2 is a payment method, since position 0 counts as none; 75000 lies between
        // 10000 and 5000000 and is a multiple of 1000.
        send(form, "75000", 2);

        // The new deposit comes back first in the history, with its amount formatted as "75.000".
        JSONObject deposit = call("/api/main/history-deposit").getJSONArray("results").getJSONObject(0);
        assertEquals("75.000", deposit.getString("jumlah"));
        assertEquals("Transfer Mandiri", deposit.getString("pembayaran"));
        assertEquals("WP", deposit.getString("status"));
        // A successful send opens the deposit's site page, starts DepositActivity again and
        // finishes the old one.
        assertEquals(AppHelper.buildUrl("akun/deposit/view/" + deposit.getString("id")), nextOpened());
        Intent reload = nextStarted();
        assertEquals(DepositActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedLaterPageDropsItsLoadingRowAndIsAskedAgain() throws Exception {
        signIn();
        DepositActivity activity = start(DepositActivity.class);

        scrollToEndOnceFailing(activity);
        // 10 rows from page 1 plus 2 from page 2: the retry loaded the page, and the failed try's
        // loading row is gone.
        assertEquals(12, rows(activity).size());
        assertNull(rows(activity).get(11).findViewById(R.id.progressBar));
        // After one failed and one successful load, page reads 2.
        assertEquals(2, (int) activity.page);
    }

    @Test
    public void aWrongAmountOrNoPaymentMethodIsRefusedWithAToast() throws Exception {
        signIn();
        DepositActivity activity = start(DepositActivity.class);

        // 5000 is under the minimum of 10000; an empty amount gets the same toast.
        send(openForm(activity), "5000", 1);
        assertEquals("Jumlah deposit tidak benar", ShadowToast.getTextOfLatestToast());
        send(openForm(activity), "", 1);
        assertEquals("Jumlah deposit tidak benar", ShadowToast.getTextOfLatestToast());
        // Position 0 means no method was chosen.
        send(openForm(activity), "50000", 0);
        assertEquals("Silakan pilih metode pembayaran", ShadowToast.getTextOfLatestToast());

        assertNull(nextStarted());
        // Page 2 still holds 2 entries, so 2 + 10 = 12 and none of the refused sends made a
        // deposit.
        assertEquals(12, call("/api/main/history-deposit", "page", "2").getJSONArray("results").length() + 10);
    }

    @Test
    public void theTermsAreCachedForAnHour() throws Exception {
        signIn();
        // In seconds, the unit of the cache's "saved" stamp.
        long now = System.currentTimeMillis() / 1000;
        JSONObject cachedTerms = new JSONObject().put("min", 5).put("max", 50).put("multiple", 5)
                .put("payments", new org.json.JSONArray());
        // Saved 3500 seconds ago, under an hour, so the cached terms should be used.
        AppHelper.writeFile(app, "deposit_payments",
                new JSONObject().put("data", cachedTerms).put("saved", now - 3500).toString());
        // The "depositForm" extra makes the form open on start.
        DepositActivity activity = start(DepositActivity.class,
                new Intent(app, DepositActivity.class).putExtra("depositForm", true));
        assertEquals("Minimal 5, maksimal 50 dan harus kelipatan 5", terms(ShadowAlertDialog.getLatestAlertDialog()));

        // Now 3700 seconds old, over an hour, so opening the form fetches the terms again and
        // rewrites the file.
        AppHelper.writeFile(app, "deposit_payments",
                new JSONObject().put("data", cachedTerms).put("saved", now - 3700).toString());
        AlertDialog form = openForm(activity);
        assertEquals("Minimal 10000, maksimal 5000000 dan harus kelipatan 1000", terms(form));
        JSONObject stored = new JSONObject(AppHelper.readFile(app, "deposit_payments"));
        assertEquals(10000, stored.getJSONObject("data").getInt("min"));
        // The rewritten entry carries a stamp at or after the test's start.
        assertTrue(stored.getLong("saved") >= now);
    }
}

/*
 * Checks the order screen opened with a product id and name. The spinner lists that product's
 * vouchers after a placeholder at position 0. A purchase is sent only with a phone number and a
 * chosen voucher, and a successful one opens the transaction detail and lowers the balance on the
 * server. A refusal from the server shows as a toast.
 */
package id.pritevio;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.dapay.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OrderActivityTest extends AppTestBase {
    private OrderActivity open() throws Exception {
        signIn();
        return start(OrderActivity.class, new Intent(app, OrderActivity.class)
                .putExtra("productID", "1").putExtra("productName", "Pulsa"));
    }

    /**
     * Sets the phone and the voucher position, clicks buy, then idles so the response is handled
     * before any assertion.
     */
    private void buy(OrderActivity activity, String phone, int voucher) {
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        ((Spinner) activity.findViewById(R.id.voucher)).setSelection(voucher);
        activity.findViewById(R.id.buttonBeli).performClick();
        idle();
    }

    @Test
    public void aBoughtVoucherOpensItsDetailAndTheBalanceFalls() throws Exception {
        OrderActivity activity = open();
        Spinner vouchers = activity.findViewById(R.id.voucher);
        assertEquals("Pulsa", activity.getActionBar().getTitle());
        // Four entries: the placeholder at 0 plus three vouchers.
        assertEquals(4, vouchers.getCount());
        assertEquals("Telkomsel 10.000 - 10.500", vouchers.getItemAtPosition(1));

        buy(activity, "081298765432", 1);

        Intent detail = nextStarted();
        assertEquals(DetailTransaksiActivity.class.getName(), detail.getComponent().getClassName());
        String trxID = detail.getStringExtra("trxID");
        // 250.000 minus the voucher's 10.500 price gives 239.500.
        assertEquals("Rp 239.500", call("/api/main/account").getJSONObject("results").getString("balance_str"));
        // Searching transactions by the phone number returns the new order first, with the same id
        // that was passed to the detail screen.
        assertEquals(trxID, call("/api/main/transactions", "search", "081298765432")
                .getJSONArray("results").getJSONObject(0).getString("id"));
    }

    @Test
    public void anEmptyPhoneOrNoVoucherIsRefusedOnTheScreen() throws Exception {
        OrderActivity activity = open();
        buy(activity, "", 1);
        assertEquals(activity.getString(R.string.error_field_required),
                ((EditText) activity.findViewById(R.id.phone)).getError().toString());

        // Position 0 is the placeholder, so the screen refuses it with a toast.
        buy(activity, "081298765432", 0);
        assertEquals("Silakan pilih voucher", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // Neither refusal reached the server: the balance is unchanged.
        assertEquals("Rp 250.000", call("/api/main/account").getJSONObject("results").getString("balance_str"));
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        signIn();
        OrderActivity activity = start(OrderActivity.class, new Intent(app, OrderActivity.class)
                .putExtra("productID", "3").putExtra("productName", "Token PLN"));
        // The server refuses this order for lack of balance; its message becomes the toast and no
        // detail screen opens.
        buy(activity, "12345678901", 2);

        assertEquals("Saldo Anda tidak mencukupi", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}

/*
 * Checks that showPaymentDisplay puts a bill on an external presentation display and rewrites it
 * when shown again. It also checks that empty or unparsable data shows nothing and that money is
 * formatted the same under a German default locale. The dialog is held in the static
 * paymentDisplay, so tearDown dismisses it after each test, and every show idles the main looper
 * before views are read.
 */
package vn.valbetia.shopadmin.task.dual_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import vn.valbetia.shopadmin.R;
import vn.valbetia.shopadmin.data.ScreenDataPack;

@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * listItems is itself a JSON array carried as a string, and the quantity 1.4 checks how
     * fractional amounts are shown.
     */
    private static final String ITEMS = "[{\"itemName\":\"Cafe sữa\",\"itemQuantity\":2,\"itemPrice\":25000,\"note\":\"ít đá\"},"
            + "{\"itemName\":\"Bánh mì\",\"itemQuantity\":1.4,\"itemPrice\":15000}]";

    @Before
    public void setUp() {
        // Picasso's content provider is set up by hand before any display is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        vn.valbetia.shopadmin.task.dual_screen.DisplayManager.dismissPaymentDisplay();
    }

    private Display addCustomerDisplay() {
        // The display is external and flagged for presentations; the first test expects the dialog
        // on this display's id.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        Display d = ctx.getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(d).setFlags(Display.FLAG_PRESENTATION);
        return d;
    }

    private static ScreenDataPack pack(String shop, double totalPay, String items) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("shopName", shop);
        o.addProperty("totalPay", totalPay);
        if (items != null) o.addProperty("listItems", items);
        // Only the JSON and the language "vi" are set; the other constructor arguments stay null.
        return new ScreenDataPack(true, o.toString(), null, null, "vi", null);
    }

    private static void show(ScreenDataPack p) {
        vn.valbetia.shopadmin.task.dual_screen.DisplayManager.showPaymentDisplay(
                RuntimeEnvironment.getApplication(), p);
        // Idling the main looper runs any posted work, so the display reflects this show before
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows the list shows: "qty|name|price|note" (note empty when hidden). */
    private static String rows(RecyclerView rv) {
        // Rows exist only after the RecyclerView is measured and laid out, here at the 800x480
        // size of the added display.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 480);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            TextView note = r.findViewById(R.id.tv_item_payment_display_note);
            sb.append(text(r, R.id.tv_item_orded_payment_display_amount)).append('|')
                    .append(text(r, R.id.tv_payment_display_name_product)).append('|')
                    .append(text(r, R.id.tv_payment_display_price)).append('|')
                    .append(note.getVisibility() == View.VISIBLE ? note.getText() : "").append(';');
        }
        return sb.toString();
    }

    @Test
    public void billShowsOnCustomerDisplayUpdatesAndCloses() {
        Display customer = addCustomerDisplay();
        show(pack("Quán Mộc", 65000, ITEMS));

        var pd = vn.valbetia.shopadmin.task.dual_screen.DisplayManager.paymentDisplay;
        assertTrue(pd.isShowing());
        assertEquals(customer.getDisplayId(), pd.getDisplay().getDisplayId());
        View root = pd.getWindow().getDecorView();
        assertEquals("Quán Mộc", text(root, R.id.tv_payment_display_name_shop));
        assertEquals("65,000đ", text(root, R.id.tv_payment_display_total_price));
        // Quantities 2 and 1.4 add up to 3.4, which is shown as 3; the second row likewise shows
        // 1.4 as 1.
        assertEquals("3", text(root, R.id.tv_total_product));
        assertEquals("Tổng tiền: ", text(root, R.id.tv_payment_display_label_total_price));
        RecyclerView rv = root.findViewById(R.id.rv_payment_display_list);
        assertEquals("2|Cafe sữa|25,000đ|ít đá;1|Bánh mì|15,000đ|;", rows(rv));

        show(pack("", 1230000, "[{\"itemName\":\"Trà\",\"itemQuantity\":3,\"itemPrice\":410000}]"));
        // The views read here come from the first show, so the same dialog is expected to be
        // updated in place. An empty shop name falls back to "Posapp", and 1230000 is grouped as
        // 1,230,000đ.
        assertEquals("Posapp", text(root, R.id.tv_payment_display_name_shop));
        assertEquals("1,230,000đ", text(root, R.id.tv_payment_display_total_price));
        assertEquals("3|Trà|410,000đ|;", rows(rv));

        vn.valbetia.shopadmin.task.dual_screen.DisplayManager.dismissPaymentDisplay();
        assertFalse(pd.isShowing());
    }

    @Test
    public void emptyOrBadDataShowNothing() {
        addCustomerDisplay();
        // A null pack, an empty pack and malformed JSON must each leave paymentDisplay null.
        show(null);
        show(new ScreenDataPack());
        show(new ScreenDataPack(true, "{not json", null, null, "vi", null));
        assertNull(vn.valbetia.shopadmin.task.dual_screen.DisplayManager.paymentDisplay);
    }

    @Test
    public void billWithoutItemsThenWithItemsInAnyLocale() {
        Locale saved = Locale.getDefault();
        // The German locale groups with a dot, yet the total is still expected as 50,000đ, so the
        // formatting must not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            addCustomerDisplay();
            show(pack("Quán", 0, null));
            // The first show has no items and a zero total. The replace then changes only the
            // first item's quantity to 2.5, which is shown as 3, while 1.4 still shows as 1.
            show(pack("Quán", 50000, ITEMS.replace("2,", "2.5,")));
            View root = vn.valbetia.shopadmin.task.dual_screen.DisplayManager.paymentDisplay.getWindow().getDecorView();
            assertEquals("50,000đ", text(root, R.id.tv_payment_display_total_price));
            assertEquals("3|Cafe sữa|25,000đ|ít đá;1|Bánh mì|15,000đ|;",
                    rows(root.findViewById(R.id.rv_payment_display_list)));
        } finally {
            // Restores the saved locale so later tests in the same JVM see the original default.
            Locale.setDefault(saved);
        }
    }
}

/*
 * Drives MTFPInAppBilling against products registered with IabHelper. It covers validating a list
 * of ids, purchases that run one at a time, and paid purchases that are consumed and whose
 * receipts stay in the payment_receipts preferences until finished is called. It also checks the
 * payment info the activity logs. Purchase screens are answered by feeding their result back
 * through the activity's onActivityResult, and work posted to the main looper runs when the looper
 * is idled.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import billing.util.IabHelper;
import billing.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private BootActivity activity;
    private MTFPInAppBilling billing;

    @Before
    public void setUp() {
        // Both products exist before any helper is built; a requested id not registered here, such
        // as item.unknown, is treated as unknown.
        IabHelper.addProduct(new SkuDetails("inapp", "item.pack01", "30 Gems", "A pouch of gems", "NT$30"));
        IabHelper.addProduct(new SkuDetails("inapp", "item.pack02", "90 Gems", "A bag of gems", "NT$90"));
        activity = launch().get();
        billing = new MTFPInAppBilling(activity);
        billing.initialize("public-key");
    }

    /**
     * Takes the activity the purchase started and checks that it uses the purchase action under
     * request code 10001. It then hands the result back the way the screen would.
     */
    private void purchaseScreenAnswers(int resultCode) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IabHelper.ACTION_PURCHASE, screen.intent.getAction());
        assertEquals(10001, screen.requestCode);
        activity.onActivityResult(screen.requestCode, resultCode, new Intent());
    }

    @Test
    public void productListHasFourSlotsPerId() {
        // Three ids are requested, so the list holds 3 × 4 = 12 entries in request order: id,
        // title, description and price for each. The unknown id's slot is left as four nulls, and
        // validation still counts as a success.
        billing.addProductId("item.pack01");
        billing.addProductId("item.unknown");
        billing.addProductId("item.pack02");
        billing.validateAddons();

        assertTrue(billing.isValidateAddonSuccess());
        String[] list = (String[]) named("onProductList").get(0).args[0];
        assertEquals(Arrays.asList("item.pack01", "30 Gems", "A pouch of gems", "NT$30",
                null, null, null, null,
                "item.pack02", "90 Gems", "A bag of gems", "NT$90"), Arrays.asList(list));
    }

    @Test
    public void unpaidPurchaseFailsAndReachesNothing() {
        // A paid purchase armed with no purchase made does not reach a later helper.
        IabHelper.payNextPurchase();
        billing = new MTFPInAppBilling(activity);
        billing.initialize("public-key");
        assertTrue(billing.startPurchase("item.pack01"));
        assertTrue(billing.isWorking());
        // While the first purchase is still working, a second one is refused.
        assertFalse(billing.startPurchase("item.pack02"));

        // The screen answers OK, but no payment was armed for this helper. The payment therefore
        // fails, the helper is free again and nothing is reported as purchased.
        purchaseScreenAnswers(Activity.RESULT_OK);
        ShadowLooper.idleMainLooper();
        assertFalse(billing.isPaymentSuccess());
        assertFalse(billing.isWorking());
        assertTrue(named("onPurchased").isEmpty());

        // The helper accepts a new purchase after the failed one, and a cancelled screen marks it
        // as cancelled.
        assertTrue(billing.startPurchase("item.pack01"));
        purchaseScreenAnswers(Activity.RESULT_CANCELED);
        assertTrue(billing.isCancelled());

        // Nothing incomplete is found: there is nothing to consume, and billing stays free.
        assertTrue(billing.startGetIncomplete());
        ShadowLooper.idleMainLooper();
        assertFalse(billing.startConsume());
        assertTrue(billing.startGetIncomplete());
    }

    @Test
    public void paidPurchaseIsConsumedAndItsReceiptKeptUntilFinished() {
        IabHelper.payNextPurchase();
        // Payment success is set as soon as the screen answers. Purchase success comes only after
        // the main looper runs the consume.
        assertTrue(billing.startPurchase("item.pack02"));
        purchaseScreenAnswers(Activity.RESULT_OK);
        assertTrue(billing.isPaymentSuccess());
        ShadowLooper.idleMainLooper();

        assertTrue(billing.isPurchaseSuccess());
        // onPurchased carries the receipt JSON, its signature, the product id and "true". The
        // receipt is stored with the signature as its key.
        Object[] purchased = named("onPurchased").get(0).args;
        assertEquals("item.pack02", purchased[2]);
        assertEquals("true", purchased[3]);
        assertTrue(((String) purchased[0]).contains("\"productId\":\"item.pack02\""));
        String signature = (String) purchased[1];
        assertEquals(purchased[0], activity.getSharedPreferences("payment_receipts", Context.MODE_PRIVATE).getString(signature, null));

        // A stored receipt is replayed by the next inventory query, until finished removes it.
        assertTrue(billing.startGetIncomplete());
        ShadowLooper.idleMainLooper();
        // The replay carries the same receipt and signature, but empty strings as its last two
        // arguments.
        assertEquals(Arrays.asList(purchased[0], signature, "", ""), Arrays.asList(named("onPurchased").get(1).args));
        billing.finished(signature);
        assertFalse(activity.getSharedPreferences("payment_receipts", Context.MODE_PRIVATE).contains(signature));
    }

    @Test
    public void adjustPaymentInfoLogsThePriceAndTokenOfTheProductsSuffix() {
        // Leaving master mode lets the activity log. The finally block restores master so later
        // tests see the default.
        MtBuildMode.setBuildMaster(false);
        try {
            activity.sendAdjustPaymentInfo("tw.store.item.pack11", "game-7");
            activity.sendAdjustPaymentInfo("tw.store.item.pack99", "game-8");
        } finally {
            MtBuildMode.setBuildMaster(true);
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MTFPActivity")) {
            if (item.msg.startsWith("BUY")) {
                logged.add(item.msg);
            }
        }
        // Only the item.pack11 call logs BUY lines: its token, its price and the game id, in that
        // order. The item.pack99 call logs none.
        assertEquals(Arrays.asList("BUY token = tok11", "BUY price = 4990", "BUY game_id = game-7"), logged);
    }
}

// Stand-in for the in-app billing helper and the store's billing service behind it (not rebuilt).
// The store's catalogue and owned items start empty and a purchase answers unpaid; only a test's
// own call adds a product (addProduct) or makes the next purchase paid (payNextPurchase); a new
// helper starts unarmed.
package billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ACTION_PURCHASE = "billing.util.PURCHASE";

    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static boolean payNext = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private String debugTag = "IabHelper";
    private int requestCode;
    private String purchasingSku;
    private String developerPayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public static synchronized void addProduct(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * The key is ignored here; the real helper keeps it to check each purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        synchronized (IabHelper.class) {
            payNext = false;
        }
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }

    /**
     * Answers success at once on the caller's thread, where the real helper first binds to the
     * store's billing service and reports when connected.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            inv.purchaseMap.putAll(owned);
            if (querySkuDetails) {
                for (String sku : owned.keySet()) {
                    if (catalogue.containsKey(sku)) {
                        inv.skuMap.put(sku, catalogue.get(sku));
                    }
                }
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (catalogue.containsKey(sku)) {
                            inv.skuMap.put(sku, catalogue.get(sku));
                        }
                    }
                }
            }
        }
        return inv;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        queryInventory(true, null));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        this.requestCode = requestCode;
        this.purchasingSku = sku;
        this.developerPayload = extraData;
        this.purchaseListener = listener;
        // Starts a plain activity with ACTION_PURCHASE, where the real helper launches the buy
        // intent from the billing service.
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            // No signature check takes place: a purchase is paid only when payNextPurchase was
            // armed and the activity answered RESULT_OK.
            if (payNext && resultCode == Activity.RESULT_OK) {
                payNext = false;
                purchase = new Purchase(context.getPackageName(), purchasingSku, developerPayload);
                owned.put(purchasingSku, purchase);
            }
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment not completed."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean consumed;
                synchronized (IabHelper.class) {
                    consumed = owned.remove(purchase.getSku()) != null;
                }
                listener.onConsumeFinished(purchase, consumed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public void dispose() {
        logDebug("Disposing.");
        purchaseListener = null;
    }
}

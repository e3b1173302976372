/*
 * Wraps an IabHelper billing session for a native game layer: it connects to the billing service,
 * reports product details to native code, runs one purchase at a time, consumes bought items and
 * hands each receipt to native code. Call the constructor and then initialize first. Setup
 * finishes asynchronously and sets serviceConnected, and every start method refuses to run until
 * then or while the working flag is set. Results come back through listeners that fill the shared
 * purchases list, store receipts in the "payment_receipts" preferences and call the native
 * onPurchased. Native code later calls finished with the signature to drop the stored receipt.
 */
package tw.com.melvinor.android.mhxr.mycard;

import billing.util.IabHelper;
import billing.util.IabResult;
import billing.util.Inventory;
import billing.util.Purchase;
import billing.util.SkuDetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MTFPInAppBilling {

    /**
     * Set by the constructor, so it holds the most recently constructed instance.
     */
    public static  MTFPInAppBilling mInstance;
    public String mPublicKey = null;
    
    protected Context context = null;
    /**
     * Null until initialize or clearProductIds creates the list, so addProductId must come after
     * one of them.
     */
    protected ArrayList<String> productIds = null;
    /**
     * Holds four slots per product id; formatAddons fills it and onProductList receives it.
     */
    protected String[] addonEntries = null;
    protected IabHelper billingHelper = null;

    protected IabHelper.QueryInventoryFinishedListener inventoryListener = null; //當查詢結束時會觸發
    protected IabHelper.OnConsumeFinishedListener consumeListener = null; //當送出結算請求，iab服務結束處理請求，將回傳結果
    /**
     * Purchases still to be consumed. startPurchase and startGetIncomplete replace it with an
     * empty list, and each consume success removes the matching entry.
     */
    protected ArrayList<Purchase> purchases = null;    //當購買結束時會將結果放進裡面，等待結算

    protected boolean serviceConnected = false; //服務是否連線中，建立服務成功時會設定
    /**
     * Prevents overlapping operations. beginWorking, startPurchase and validateAddons set it;
     * endWorking or the end of validateAddons clears it.
     */
    protected boolean working = false;  //是否正在運作中

    //交易結果
    protected boolean paymentSuccess = false;   //iab服務通知的交易結果
    protected boolean cancelled = false;        //是否在對話框中取消交易
    protected boolean consumeSuccess = false;   //通知消耗是否完成
    protected boolean validateAddonSuccess = false; //附加道具驗證是否成功
    /**
     * Response code of the last purchase flow, reset to 0 when a purchase starts.
     */
    protected int purchaseResponse = 0;

    /**
     * Lays out block i*4 as id, title, description and price at offsets 0 to 3; with three ids,
     * the second one fills slots 4 to 7. An id with no details leaves its four slots null, so the
     * array length always equals four times the id count.
     */
    private void formatAddons(Inventory inventory)
    {
        addonEntries = new String[productIds.size() * 4];

        //取得附加道具資訊
        log("_formatAddon");

        //使用產品id來查詢資料
        for( int i=0; i<productIds.size(); ++i)
        {
            String productId = productIds.get(i);
            SkuDetails skudetails = inventory.getSkuDetails(productId);

            // inventory.getSkuDetails() will be null if the productId does not exists.
            if (skudetails != null)
            {
                //填入附加道具資料
                int index = i*4;

                //id
                log("===============================");
                log("productId:"+productId);
                addonEntries[index] = productId;

                //name
                log("name:"+skudetails.getTitle());
                addonEntries[index+1] = skudetails.getTitle();

                //info
                log("info:"+skudetails.getDescription());
                addonEntries[index+2] = skudetails.getDescription();

                //price
                log("price:"+skudetails.getPrice());
                addonEntries[index+3] = skudetails.getPrice();
                log("===============================");
            }
        }
    }

    /**
     * Matches by SKU rather than by identity and removes only the first match, so a duplicated SKU
     * loses one entry per call; a SKU not in the list leaves it unchanged.
     */
    private void removePurchase(Purchase purchase) {
        String productId = purchase.getSku();
        for( int i=0; i<purchases.size(); ++i) {
            if ( purchases.get(i).getSku().equals( productId ) ) {
                purchases.remove(i);
                return;
            }
        }
    }

    /**
     * The cast requires context to be an Activity; consume and inventory calls go through here so
     * they run on the UI thread.
     */
    private void runOnUiThread2(Runnable runnable)
    {
        ((Activity)context).runOnUiThread(runnable);
    }

    /**
     * Stores the receipt JSON under its signature, and a null signature stores nothing. commit
     * writes synchronously, so the receipt is on disk before onPurchased is called.
     */
    private void saveReceipt(String receiptData, String receiptSign)
    {
        if (receiptSign == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("payment_receipts", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(receiptSign, receiptData);
        edit.commit();
    }

    private boolean reportError(int errCode, int pIndex)
    {
        return true;
    }

    /**
     * Native receivers for the product-detail array and for each receipt. A receipt arrives as
     * JSON, signature, SKU and "true" after a fresh consume, or as JSON, signature and two empty
     * strings when replayed.
     */
    private native void onProductList( String[] data );
    private native void onPurchased( String data , String param1,String param2,String param3 );

    private static void log( String msg )
    {
        Log.d("MTFPInAppBilling", msg);
    }

    /**
     * Builds the listener for startGetIncomplete. It first replays every stored receipt, then on
     * success adds each owned item that has details and type "inapp" to purchases. It ends the
     * working state whether or not the query failed, and it does not start consuming by itself.
     */
    private void createInventoryListener()
    {
        inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                loadReceipts();

                log("onQueryInventoryFinished result="+result.getResponse()+":"+result.getMessage());

                //取得目前有尚未發貨的項目id
                if ( !result.isFailure() )
                {
                    List<String> skuList = inv.getAllOwnedSkus();
                    for( int i=0; i<skuList.size(); ++i)
                    {
                        if ( inv.hasDetails( skuList.get(i) ) )
                        {
                            SkuDetails skuDetails = inv.getSkuDetails( skuList.get(i) );
                            log("onQueryInventoryFinished i="+i+" type="+skuDetails.getType());
                            if ( skuDetails.getType().equals("inapp") ) //一般購買項目
                            {
                                Purchase purchase = inv.getPurchase(skuList.get(i));
                                purchases.add(purchase);
                            }
                        }
                    }
                }
                endWorking();
            }
        };
    }

    private void removeReceipt(String receiptSign)
    {
        if (receiptSign == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("payment_receipts", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(receiptSign);
        edit.commit();
    }

    /**
     * Each consumed purchase is saved, dropped from the list and sent to native code.
     * consumeSuccess and the end of the working state wait until the list is empty, so with three
     * purchases only the third success ends the work. A failure sets consumeSuccess false and ends
     * the working state at once, leaving that purchase in the list.
     */
    private void createConsumeListener()
    {
        consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {

                log("onConsumeFinished");

                if (result.isSuccess()) {
                    String data = purchase.getOriginalJson();
                    String sign = purchase.getSignature();

                    log("productId="+purchase.getSku());
                    log("receipt="+data);
                    log("signature="+sign);

                    // Saving comes before the native call so the receipt survives until finished
                    // removes it; loadReceipts replays it on the next inventory query if finished
                    // is never called for it.
                    saveReceipt(data, sign);

                    // Must come before the isAllConsumed check, which counts what is left in the
                    // list.
                    removePurchase(purchase);

                    onPurchased(data,sign,purchase.getSku(),"true");

                    // still waiting for other purchases to be consumed
                    if ( !isAllConsumed() ) {
                        return;
                    }
                    consumeSuccess = true;
                }
                else {
                    log("onConsumeFinished.failed");
                    reportError(101,0);
                    consumeSuccess = false;
                }

                endWorking();
            }
        };
    }

    /**
     * A failure with no purchase and response -1005 sets cancelled; any other failure only leaves
     * paymentSuccess false.
     */
    private IabHelper.OnIabPurchaseFinishedListener createPurchaseListener()
    {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
                purchaseResponse = result.getResponse();

                if ( result.isFailure() )
                {
                    //failed.
                    paymentSuccess = false;

                    //判斷是否是在對話框取消的
                    if ( purchase==null && result.getResponse()==-1005 ) {
                        cancelled = true;
                    }

                    log( "Purchase Failed result:"+result.getMessage() );
                }
                else
                {
                    //succeed.
                    log( "Purchase Successed!" );

                    //支付成功
                    paymentSuccess = true;

                    purchases.add( purchase );
                }

                // The working flag is cleared before startConsume because beginWorking refuses
                // while it is set; in the reverse order consumption would never begin.
                endWorking();

                //start consume.
                if ( getCurrentPurchaseCount() > 0 ) {
                    // startPurchase emptied the list, so it is non-empty here only when this flow
                    // added a purchase.
                    startConsume();
                }
            }
        };
    }

    private void resetPurchases() {
        purchases = new ArrayList<>();
    }

    /**
     * Sends every stored receipt to native code, with the preferences key as the signature and the
     * value as the receipt JSON. Entries stay until finished removes them, so a receipt is resent
     * on each query until then.
     */
    private void loadReceipts() {
        SharedPreferences pref = context.getSharedPreferences("payment_receipts", 0);
        Map<String,String> map = (Map<String, String>) pref.getAll();
        for(Map.Entry<String,String> entry : map.entrySet()) {
            log("load receiptData: "+entry.getValue()+", "+entry.getKey());
            onPurchased(entry.getValue(), entry.getKey(),"","");
        }
    }

    public MTFPInAppBilling(Context context)
    {
        log("created");
        this.context = context;
        mInstance = this;
    }

    /**
     * Returns true and takes the working flag only when idle and connected; callers skip their
     * work on false.
     */
    protected boolean beginWorking()
    {
        if ( !isWorking() && isServiceConnected() ) {
            working = true;
            return true;
        }
        log( "beginWorking failed. iab helper is busy?" );
        return false;
    }

    public void addProductId(String productId)
    {
        log("product_id:"+productId);
        productIds.add(productId);
    }

    protected void endWorking()
    {
        log("end working.");
        working = false;
    }

    /**
     * Besides initialize, this is the only place that creates the product id list.
     */
    public void clearProductIds()
    {
    	log("clear product ids");
        productIds = new ArrayList<>();
    }

    /**
     * Called with the signature of a receipt that native code has handled; a null signature
     * removes nothing.
     */
    public void finished(String signature)
    {
        log("finished!!! sign="+signature);
        removeReceipt(signature);
    }

    public int getCurrentPurchaseCount()
    {
        if(purchases == null) {
            return 0;
        }
        return purchases.size();
    }

    public int getPurchaseResponse()
    {
        return purchaseResponse;
    }

    /**
     * A second call returns at once, so the helper, listeners and product list from the first call
     * stay. Setup is asynchronous, and serviceConnected becomes true only when its listener
     * reports success.
     */
    public void initialize(String mPublickey)
    {
        if (billingHelper != null) {
            log("iab helper is already initialized");
            return;
        }

        log("initialize iab helper");

        billingHelper = new IabHelper(context, mPublickey);

        createInventoryListener();
        createConsumeListener();

        productIds = new ArrayList();

        //enable debug logging.
        boolean isTest = true;
        billingHelper.enableDebugLogging(isTest, "MTFPInAppBilling_helper");

        //start setup.
        resume();
    }

    public boolean isAllConsumed()
    {
        if ( purchases == null ) {
            return true;
        }

        if ( purchases.size() == 0) {
            return true;
        }

        return false;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public boolean isConsumeSuccess()
    {
        return consumeSuccess;
    }

    public boolean isPaymentSuccess()
    {
        return paymentSuccess;
    }

    /**
     * True only when the payment went through and every purchase was then consumed.
     */
    public boolean isPurchaseSuccess()
    {
        log("isPurchaseSuccess? consume:"+consumeSuccess+" payment:"+paymentSuccess);
        return consumeSuccess && paymentSuccess;
    }

    public boolean isServiceConnected()
    {
        return serviceConnected;
    }

    public boolean isValidateAddonSuccess()
    {
        return validateAddonSuccess;
    }

    public boolean isWorking()
    {
        log("is working? "+ working);
        return working;
    }

    /**
     * Returns false without handling when not connected, so the caller must then process the
     * result itself. Otherwise the helper gets the result, which lets it finish the flow started
     * with request code 10001.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("activity result handle. request="+requestCode+" result="+resultCode);

        if ( !isServiceConnected() ) {
            log("service not connected...");
            return false;
        }

        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when already connected. A failed setup leaves serviceConnected false, so a
     * later resume tries again.
     */
    public void resume()
    {
        if ( isServiceConnected() ) {
            log("already setuped");
            return;
        }

        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                log("startSetupFinished");
                if (result.isSuccess()) {
                    log("setup succeed.");
                    serviceConnected = true;
                }
                else {
                    log("setup failed.");
                }
            }
        });
    }

    /**
     * Takes the working flag once for the whole batch and posts one asynchronous consume per
     * purchase to the UI thread; the consume listener releases the flag. Returns false on an empty
     * list or when busy.
     */
    public boolean startConsume()
    {
        if(purchases == null || purchases.isEmpty()) {
            log("current purchase is nothing.");
            return false;
        }
        if(beginWorking()) {
            consumeSuccess = false;
            for (int i = 0; i < purchases.size(); i++) {
                // Each Runnable captures its own purchase object rather than an index, because the
                // list shrinks as consumes finish.
                final Purchase purchase = purchases.get(i);
                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        billingHelper.consumeAsync(purchase, consumeListener);
                    }
                });
            }
            return true;
        }

        log("startConsume:iab is busy");
        return false;
    }

    /**
     * Empties purchases, then queries owned items asynchronously. The inventory listener refills
     * the list and releases the working flag, after which startConsume can consume the items.
     */
    public boolean startGetIncomplete()
    {
        if (!beginWorking()) {
            log("getIncomplete::iab is busy! skipped...");
            return false;
        }

        resetPurchases();
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                billingHelper.queryInventoryAsync(inventoryListener);
            }
        });

        return true;
    }

    /**
     * Checks the same conditions as beginWorking but sets the flag itself. It resets the payment,
     * consume and cancel flags and purchaseResponse, so the getters describe only this purchase. A
     * fresh random UUID string is passed as the extra data of each flow.
     */
    public boolean startPurchase(String productId)
    {
        if ( isWorking() || !isServiceConnected() ) {
            log("startPurchase::iab is busy! skipped...");
            return false;
        }

        // product_id, instance , request_code, listener, extra_data
        resetPurchases();
        working = true;
        paymentSuccess = false;
        consumeSuccess = false;
        cancelled = false;
        purchaseResponse = 0;

        //call back
        IabHelper.OnIabPurchaseFinishedListener callback = createPurchaseListener();

        //make random
        String extra_data = UUID.randomUUID().toString();

        //start
        billingHelper.launchPurchaseFlow(
                (Activity)context,
                productId,
                10001,
                callback,
                extra_data
        );

        return true;
    }



    /**
     * Disposes the helper and marks the service disconnected, so every start method refuses until
     * a setup succeeds again.
     */
    public void suspend()
    {
        log("service disconnect.");
        billingHelper.dispose();
        this.serviceConnected = false;
    }

    /**
     * Runs on the calling thread: the inventory comes back from queryInventory itself, so
     * onProductList is called before this method returns. Any exception clears working and leaves
     * validateAddonSuccess false.
     */
    public void validateAddons()
    {
        validateAddonSuccess = false;
        if ( isWorking() || !isServiceConnected() ) {
            log("validateAddons::iab is busy! skipped...");
            return;
        }

        log("start validate addons...");

        working = true;

        try
        {
            // The true argument asks for product details of the listed ids, which formatAddons
            // reads.
            Inventory inventory = billingHelper.queryInventory( true, productIds );
            formatAddons(inventory);
            // The second number is the product count, since each product takes four entries.
            log("addon count all="+addonEntries.length+" div="+(addonEntries.length/4) );
            onProductList( addonEntries );
            working = false;
            validateAddonSuccess = true;
            log("validate addon: finished");
        }
        catch( Exception e)
        {
            log("validateAddons::exception > "+e.getMessage());
            working = false;
        }
    }
}

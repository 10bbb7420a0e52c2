// Stand-in for the Play billing helper (IabHelper): a store held in memory that answers unpaid. It holds no product
// and no purchase until a test adds them (addProduct, addPurchase). A purchase flow starts the store's buy screen
// (ACTION_BUY) for a result; with no buy screen installed it ends as cancelled. The result reaches
// handleActivityResult: RESULT_OK with RESPONSE_CODE 0, INAPP_PURCHASE_DATA (purchase JSON) and INAPP_DATA_SIGNATURE
// makes the purchase owned; anything else ends the flow unpaid. Listeners are called on the main thread.
package iab.billing.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.e1c.mobile.IabInventory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ACTION_BUY = "iab.billing.helper.BUY";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, IabInventory inv);
    }

    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IabResult result, List<IabInventory.Purchase> purchases);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, String itemId, IabInventory.Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<IabInventory.Purchase> purchases, List<IabResult> results);
    }

    /** The store: products (SKU details) on sale and the purchases the user owns. */
    private static final IabInventory store = new IabInventory();

    public static synchronized void addProduct(String itemType, String skuDetailsJson) throws JSONException {
        store.addSkuDetails(new IabInventory.SkuDetails(itemType, skuDetailsJson));
    }

    public static synchronized void addPurchase(String itemType, String purchaseJson, String signature) throws JSONException {
        store.addPurchase(new IabInventory.Purchase(itemType, purchaseJson, signature));
    }

    public static synchronized void clearStore() {
        store.skuDetailsMap.clear();
        store.purchaseMap.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;
    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchaseType;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * The activity is ignored; the library's helper keeps a context so it can bind Play's billing
     * service.
     */
    public IabHelper(Activity activity) {
    }

    /**
     * Reports success whenever the helper is not disposed, without connecting to Play as the
     * library does.
     */
    public boolean startSetup(final OnSetupFinishedListener listener) {
        if (disposed)
            return false;
        handler.post(() -> listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
        return true;
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) {
        final IabInventory inv = new IabInventory();
        synchronized (IabHelper.class) {
            for (IabInventory.Purchase p : store.getPurchaseList())
                inv.addPurchase(p);
            List<String> skus = new ArrayList<>();
            if (querySkuDetails && moreItemSkus != null)
                skus.addAll(moreItemSkus);
            if (querySkuDetails && moreSubsSkus != null)
                skus.addAll(moreSubsSkus);
            for (String sku : skus)
                if (store.getSkuDetailsMap().containsKey(sku))
                    inv.addSkuDetails(store.getSkuDetailsMap().get(sku));
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv));
    }

    public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
        final List<IabInventory.Purchase> purchases;
        synchronized (IabHelper.class) {
            purchases = store.getPurchaseList();
        }
        handler.post(() -> listener.onQueryPurchasesFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases refresh successful."), purchases));
    }

    public void launchPurchaseFlow(Activity act, final String sku, String itemType, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        int response = BILLING_RESPONSE_RESULT_OK;
        synchronized (IabHelper.class) {
            // Availability and ownership come from the in-memory store, not from a buy intent that
            // Play returns.
            if (!store.getSkuDetailsMap().containsKey(sku))
                response = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
            else if (store.purchaseMap.containsKey(sku))
                response = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            final IabResult result = new IabResult(response, "Unable to buy item");
            handler.post(() -> listener.onPurchaseFinished(result, sku, null));
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseType = itemType;
        purchaseListener = listener;
        Intent buy = new Intent(ACTION_BUY)
                .putExtra("ITEM_ID", sku)
                .putExtra("ITEM_TYPE", itemType)
                .putExtra("DEVELOPER_PAYLOAD", extraData);
        if (act.getPackageManager().resolveActivity(buy, 0) != null)
            act.startActivityForResult(buy, requestCode);
        else
            handler.post(() -> handleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode)
            return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String json = data != null ? data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) : null;
        String signature = data != null ? data.getStringExtra(RESPONSE_INAPP_SIGNATURE) : null;
        // Null data and a failing response code both end as IABHELPER_USER_CANCELLED; the
        // library's helper reports null data as IABHELPER_BAD_RESPONSE and passes a failing code
        // through.
        int response = data != null ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), purchaseSku, null);
            return true;
        }
        IabInventory.Purchase purchase = null;
        try {
            // The signature only has to be present; the library's helper verifies it against the
            // app's public key.
            if (json != null && signature != null)
                purchase = new IabInventory.Purchase(purchaseType, json, signature);
        } catch (JSONException ignored) {
        }
        if (purchase == null || !purchaseSku.equals(purchase.getProductId())) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), purchaseSku, null);
            return true;
        }
        synchronized (IabHelper.class) {
            store.addPurchase(purchase);
        }
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchaseSku, purchase);
        return true;
    }

    public void consumeAsync(final List<IabInventory.Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<IabResult> results = new ArrayList<>();
        synchronized (IabHelper.class) {
            for (IabInventory.Purchase p : purchases) {
                // A subscription is answered with ITEM_NOT_OWNED; the library's helper refuses it
                // with IABHELPER_INVALID_CONSUMPTION.
                if (p != null && !"subs".equals(p.getItemType()) && store.purchaseMap.remove(p.getProductId()) != null)
                    results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getProductId()));
                else
                    results.add(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku"));
            }
        }
        handler.post(() -> listener.onConsumeMultiFinished(purchases, results));
    }
}

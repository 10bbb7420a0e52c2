/*
 * Connects a native in-app purchase manager, identified by nativeHandle, to the IabHelper billing
 * client. getInstance creates the manager and starts setup. onSetupFinished then opens two
 * SharedPreferences stores: one maps product ids to listing JSON, the other maps owned product ids
 * to serialized purchases. Each asynchronous request is answered by one of the listener fields,
 * which updates the stores and reports back through a static native callback that carries
 * nativeHandle. purchasesList caches the store's purchases for receipt validation and is reset to
 * null whenever owned purchases change. Setup must succeed before any method that reads the stores
 * is called.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;

import iab.billing.helper.IabHelper;
import iab.billing.helper.IabResult;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class InAppPurchaseManagerImpl implements IabHelper.OnSetupFinishedListener
{
    /**
     * Digits then lowercase letters, 36 characters in all, built once by the static block below.
     */
    public static char[] ALPHANUMERIC_CHARS;
    public long nativeHandle;
    public IabHelper billingHelper;
    public String developerPayload;
    public boolean supported = false;
    public SharedPreferences purchasesPrefs;
    public SharedPreferences ownedPurchasesPrefs;
    public final Random  random  = new SecureRandom();
    /**
     * Receipt most recently passed to validatePurchaseReceipt; null if that receipt could not be
     * parsed.
     */
    public IabInventory.Purchase pendingReceipt;
    /**
     * Purchases from the last successful purchase query, read by matchesPendingReceipt. Null means
     * the next validation must query the store again.
     */
    public List<IabInventory.Purchase> purchasesList;

    static
    {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            tmp.append(ch);
        ALPHANUMERIC_CHARS = tmp.toString().toCharArray();
    }
    
    public static native void NativeTaskFinish(long nativeInAppPurchaseManager);
    public static native void NativeQueryPurchases(long nativeInAppPurchaseManager,
    		IabInventory.SkuDetails[] skuDetails);
    public static native void NativeReceiptValidationFinish(long nativeInAppPurchaseManager, boolean PurchaseByed);
    public static native void NativeFinishPurchase(long nativeInAppPurchaseManager, boolean result, String productId,
        String receiptData, String[] purchaseInfo);
    public static native void NativeFinishConsume(long nativeInAppPurchaseManager, boolean result);

    /**
     * The manager created last; app.graphics.ActivityResultHandler hands it the purchase flow's
     * activity result (request code 3000).
     */
    public static InAppPurchaseManagerImpl sInstance;

    /**
     * Also becomes sInstance, even when getInstance later discards this manager because setup
     * could not start.
     */
    public InAppPurchaseManagerImpl(long nativeHandle, IabHelper billingImpl)
    {
        this.nativeHandle = nativeHandle;
        this.billingHelper = billingImpl;
        sInstance = this;
    }

    @Override
    public void onSetupFinished(IabResult result) {
        if (App.sActivity != null) {
            if (result.isSuccess() && this.billingHelper != null) {
                this.supported = true;
                this.purchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_purchasesInfo", Context.MODE_PRIVATE);
                this.ownedPurchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_ownedPurchasesInfo", Context.MODE_PRIVATE);
            } else {
                this.supported = false;
            }
            NativeTaskFinish(nativeHandle);
        }
        else
            dispose();
    }

    /**
     * Writes each returned listing's JSON under its product id; entries from earlier queries are
     * not cleared. Native is told the task finished whether or not the query succeeded.
     */
    public IabHelper.QueryInventoryFinishedListener skuDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
            if (result.isSuccess() && inv != null) {
                Collection<IabInventory.SkuDetails> details = inv.getSkuDetailsMap().values();
                SharedPreferences.Editor editor = purchasesPrefs.edit();
                for (IabInventory.SkuDetails d: details) {
                    editor.putString(d.getSku(), d.getOriginalJson());
                }
                editor.commit();
            }
            NativeTaskFinish(nativeHandle);
        }
    };

    public IabHelper.QueryInventoryFinishedListener ownedPurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, IabInventory inv) {

            // Dropping the cached list makes the next receipt validation query the store again.
            InAppPurchaseManagerImpl.this.purchasesList = null;
            List<IabInventory.Purchase> purchasesList = inv.getPurchaseList();
            SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
            // Clearing first makes the store mirror exactly the purchases in this inventory, so
            // products that are no longer owned disappear.
            editor.clear();
            for (IabInventory.Purchase p: purchasesList) {
                editor.putString(p.getProductId(), p.toString());
            }
            editor.commit();
            NativeTaskFinish(nativeHandle);
        }
    };

    /**
     * On success, records the purchase in the owned store and reports it to native. The receipt
     * string is the original JSON plus the signature, the same form that fromReceiptString reads.
     */
    public IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, String itemId, IabInventory.Purchase purchase) {
            if (result.isSuccess()) {
                InAppPurchaseManagerImpl.this.purchasesList = null;
                SharedPreferences.Editor editor =
                    ownedPurchasesPrefs.edit();
                editor.putString(purchase.getProductId(), purchase.toString());
                editor.commit();
                
                // Alternating name and value entries, six pairs and twelve strings in all; only
                // ProductId carries a value.
                ArrayList<String> fields = new ArrayList<String>();

                fields.add("TransactionId");
                fields.add("");

                fields.add("ProductId");
                fields.add(itemId);

                fields.add("LocalizedTitle");
                fields.add("");
                
                fields.add("CurrencyCode");
                fields.add("");
                
                fields.add("ProductPrice");
                fields.add("");
                
                fields.add("PaymentQuantity");
                fields.add("");

                NativeFinishPurchase(nativeHandle, true, itemId, purchase.getOriginalJson() + purchase.getSignature(),
                    fields.toArray(new String[0]));
            } else {
                // On failure, the result message goes where the receipt would be, and the field
                // array is empty.
                NativeFinishPurchase(nativeHandle, false, itemId, result.getMessage(), new String[0]);
            }
        }
    };

    public IabHelper.OnConsumeMultiFinishedListener consumeListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<IabInventory.Purchase> _purchase, List<IabResult> _result) {
            SharedPreferences.Editor editor =
                ownedPurchasesPrefs.edit();
            boolean result = false;
            int index = 0;
            for (IabResult r: _result) {
                if (r.isSuccess()) {
                    result = true;
                    editor.remove(_purchase.get(index).getProductId());
                }
                index++;
            }
            editor.commit();
            NativeFinishConsume(nativeHandle, result);
        }
    };

    public IabHelper.QueryPurchasesFinishedListener receiptValidationListener = new IabHelper.QueryPurchasesFinishedListener() {
        @Override
        public void onQueryPurchasesFinished(IabResult result, List<IabInventory.Purchase> purchase) {
            // A failed query keeps any earlier cached list, and the comparison runs on whatever is
            // cached.
            if (result.isSuccess() && purchase != null) 
                InAppPurchaseManagerImpl.this.purchasesList = purchase;
            NativeReceiptValidationFinish(nativeHandle, matchesPendingReceipt());
        }

    };    

    /**
     * Each character is drawn independently and uniformly from the 36 characters; e.g. length 10
     * gives a 10-character string.
     */
    public String randomString(int length) {
        final char[] buf = new char[length];
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = ALPHANUMERIC_CHARS[this.random.nextInt(ALPHANUMERIC_CHARS.length)];
        return new String(buf);
    }

    @Keep
    public static InAppPurchaseManagerImpl getInstance(long nativeHandle)
    {
        InAppPurchaseManagerImpl result = null;
        // 0 is ConnectionResult.SUCCESS. Any other value returns null without creating a helper.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.sActivity) == 0)
        {
        	
            IabHelper billingImpl = new IabHelper(App.sActivity);
            
            result = new InAppPurchaseManagerImpl(nativeHandle, billingImpl);
            // A false return from startSetup discards the new manager, and the method returns
            // null.
            if (!billingImpl.startSetup(result))
                result = null;
        }
        return result;
    }

    @Keep
    public boolean connectedToInternet()
    {
        ConnectivityManager conMgr = (ConnectivityManager)App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();  
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        return false;
    }
    
    /**
     * Cuts the title just before the character that precedes its last opening parenthesis. E.g. in
     * Gold Coins (My App) the parenthesis is at index 11, so characters 0 to 9 give Gold Coins. No
     * parenthesis, or one at index 0 or 1, leaves the title unchanged.
     */
    public final String stripTitleSuffix(String OriginalTitle)
    {
        final int stripIndex = OriginalTitle.lastIndexOf("(") - 1;
        if (stripIndex > 0)
            return OriginalTitle.substring(0, stripIndex);
        return OriginalTitle;
    }

    @Keep
    public void dispose()
    {
        if (this.billingHelper != null)
        {
        	this.billingHelper.dispose();
        	this.billingHelper = null;
        }
        // After this, native callbacks made by any listener still running receive 0 as the handle.
        this.nativeHandle = 0;
    }
    
    
    /**
     * Looks for a cached purchase that equals the pending receipt in product id, purchase time,
     * token and developer payload; order id and signature are not compared. Returns false if
     * either the cache or the receipt is missing.
     */
    public boolean matchesPendingReceipt() {
      
        if (this.purchasesList != null && this.pendingReceipt != null) {
            for (IabInventory.Purchase p: this.purchasesList) {
                if (p.getProductId().equals(this.pendingReceipt.getProductId()) &&
                    p.getPurchaseTime() == this.pendingReceipt.getPurchaseTime() &&
                    p.getPurchaseToken().equals(this.pendingReceipt.getPurchaseToken()) &&
                    p.getDeveloperPayload().equals(this.pendingReceipt.getDeveloperPayload())) {
                    return true;
                }
            }
        }
        return false;
    }           

    @Keep
    public boolean purchasesSupported()
    {
        return this.supported;
    }

    @Keep
    public void validatePurchaseReceipt(String data) 
    {
        // An unparseable receipt leaves pendingReceipt null, so the result is false.
        this.pendingReceipt = IabInventory.Purchase.fromReceiptString(data);
        // Queries the store only when no list is cached. Otherwise native gets the answer
        // synchronously, within this call.
        if (this.purchasesList == null) {
            billingHelper.queryPurchasesAsync(this.receiptValidationListener);
        } else {
            NativeReceiptValidationFinish(nativeHandle, matchesPendingReceipt());
        }
    }    

    @Keep
    public void queryPurchasesList(String[] arr)
    {
        List<String> productsList = new ArrayList<String>(Arrays.asList(arr));    
        // Listing details arrive in skuDetailsListener, which caches them and signals native.
        this.billingHelper.queryInventoryAsync(
            true, productsList, productsList, this.skuDetailsListener);
    }
    
    @Keep
    public void queryOwnedPurchasesList()
    {
        this.billingHelper.queryInventoryAsync(
            false, null, null, this.ownedPurchasesListener);
    }    
    
    /**
     * Builds listings only from the cached details store, with no network call. With needFilter,
     * products found in the owned store are skipped; without it, unowned stays true. Ids with no
     * cached JSON or bad JSON are skipped, and titles lose their parenthesized suffix. Native
     * receives the array, possibly empty, synchronously.
     */
    @Keep
    public void getPurchasesList(boolean needFilter, String[] arr)
    {
        List<IabInventory.SkuDetails> products = new ArrayList<IabInventory.SkuDetails>();
        boolean unowned = true;
        for (String s: arr) {
            String detailsJson = this.purchasesPrefs.getString(s,"");
            if (needFilter) {
                unowned = this.ownedPurchasesPrefs.getString(s,"").equals("");
            }
            if (!detailsJson.equals("") && unowned) {
                try {
                    IabInventory.SkuDetails details = new IabInventory.SkuDetails(detailsJson);
                    details.setTitle(this.stripTitleSuffix(details.getTitle()));
                    products.add(details);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }        
        IabInventory.SkuDetails[] sdetails = products.toArray(new IabInventory.SkuDetails[products.size()]);
        NativeQueryPurchases(nativeHandle, sdetails);
    }
    
    
    
    @Keep
    public boolean queryPurchaseProcess(String productId)
    {
        // A fresh 10-character payload for each attempt, kept in this field and passed to the
        // purchase flow.
        this.developerPayload = randomString(10);        
        String prodInfo = this.purchasesPrefs.getString(productId,"");
        if (!prodInfo.equals("")) {
            IabInventory.SkuDetails details = null;
            try {
                details = new IabInventory.SkuDetails(prodInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The flow type comes from the cached listing's type, and request code 3000 is the one
            // routed back to sInstance. Any other type launches nothing but still returns true.
            if (details.getType().equals("inapp")) {
                this.billingHelper.launchPurchaseFlow(App.sActivity, productId, 
                    "inapp", 3000, this.purchaseFinishedListener, this.developerPayload);
            } else if (details.getType().equals("subs")) {
                this.billingHelper.launchPurchaseFlow(App.sActivity, productId,
                    "subs", 3000, this.purchaseFinishedListener, this.developerPayload);
            }
            return true;
        } else {
            // An unknown product is reported through the same listener with a synthetic result and
            // a null purchase, so native still gets NativeFinishPurchase.
            IabResult result = new IabResult(-1000, "Unknown SKU");
            this.purchaseFinishedListener.onPurchaseFinished(result, productId, null);            
        }
        return false;
    }
    
    @Keep
    public boolean purchaseIsByed(String productId)
    {
        // True when the owned store has any entry for the id. Owned-purchase queries, purchases
        // and consumptions all update that store.
        return !this.ownedPurchasesPrefs.getString(productId,"").equals("");
    }

    @Keep
    public boolean queryConsumeProcess(String productId)
    {
        // Rebuilds the stored purchase from its serialized wrapper and consumes it;
        // consumeListener removes it from the store on success. When the product is not owned,
        // returns false without calling native.
        String strPurchase = this.ownedPurchasesPrefs.getString(productId,"");
        if (!strPurchase.equals("")) {
            List<IabInventory.Purchase> arr = new ArrayList<IabInventory.Purchase>();
            arr.add(IabInventory.Purchase.fromSerializedReceipt(strPurchase));
            billingHelper.consumeAsync(arr, this.consumeListener);
            return true;
        }
        return false;
    }
    
    @Keep
    public IabInventory.Purchase getReceiptData(String data) {       
        return IabInventory.Purchase.fromReceiptString(data);
    }    

    @Keep
    public String getPurchaseReceipt(String productId)
    {
        // Returns the original JSON plus the signature for an owned product. When nothing is
        // stored, parsing the empty default fails, p is null, and the result stays empty.
        String result = "";
        IabInventory.Purchase p = IabInventory.Purchase.fromSerializedReceipt(
            this.ownedPurchasesPrefs.getString(productId,""));
        if (p != null) {
            result = p.getOriginalJson() + p.getSignature();
        }
        return result;
    }
}

// Stand-in for the native engine's in-app purchase object: it records each task's end, the catalogue, purchases,
// consumes and receipt validations it is handed.
package engine;

import com.e1c.mobile.IabInventory;
import com.e1c.mobile.InAppPurchaseManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppPurchaseManagerImpl.class)
public class ShadowInAppPurchaseManagerImpl {
    @Implementation
    protected static void NativeTaskFinish(long handle) {
        Engine.record("InAppPurchaseManagerImpl.NativeTaskFinish", handle);
    }

    @Implementation
    protected static void NativeQueryPurchases(long handle, IabInventory.SkuDetails[] skuDetails) {
        Engine.record("InAppPurchaseManagerImpl.NativeQueryPurchases", handle, skuDetails);
    }

    @Implementation
    protected static void NativeReceiptValidationFinish(long handle, boolean purchaseByed) {
        Engine.record("InAppPurchaseManagerImpl.NativeReceiptValidationFinish", handle, purchaseByed);
    }

    @Implementation
    protected static void NativeFinishPurchase(long handle, boolean result, String productId, String receiptData,
                                               String[] purchaseInfo) {
        Engine.record("InAppPurchaseManagerImpl.NativeFinishPurchase", handle, result, productId, receiptData, purchaseInfo);
    }

    @Implementation
    protected static void NativeFinishConsume(long handle, boolean result) {
        Engine.record("InAppPurchaseManagerImpl.NativeFinishConsume", handle, result);
    }
}

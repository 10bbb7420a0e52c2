package app.graphics;

import android.content.Intent;

import com.e1c.mobile.InAppPurchaseManagerImpl;
import com.e1c.mobile.Utils;

/**
 * Receives the activity results that App passes on (request code 3000, the purchase flow) and
 * hands them to the live billing helper.
 */
public class ActivityResultHandler
{
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        InAppPurchaseManagerImpl manager = InAppPurchaseManagerImpl.sInstance;
        // After dispose the manager has no helper, and the result is dropped.
        if (manager == null || manager.billingHelper == null)
            return;
        if (!manager.billingHelper.handleActivityResult(requestCode, resultCode, data))
            Utils.logQuietly("ActivityResultHandler.onActivityResult: result " + requestCode + " not handled");
    }
}

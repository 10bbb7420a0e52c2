/*
 * Exercises InAppPurchaseManagerImpl against the IabHelper test store. setUp empties the store,
 * lists one product and launches the app; each test then queries, buys, validates or consumes and
 * compares, in order, the billing callbacks the engine got with an expected list. Work the manager
 * posts to the main looper runs only when a test idles the looper, so each asynchronous step is
 * followed by ShadowLooper.idleMainLooper before the next step or assert. The buy screen is
 * answered by feeding a result back to the app activity, as the store's activity would.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.Start;
import iab.billing.helper.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * The one product on sale; silver is asked for in the tests but never added, so the store does
     * not know it.
     */
    private static final String GOLD = "{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$0.99\","
            + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gold (Game)\",\"description\":\"Coins\"}";

    private App app;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        IabHelper.clearStore();
        IabHelper.addProduct("inapp", GOLD);
        app = Start.launch(null);
    }

    /**
     * Purchase JSON as the store returns it. The token tells purchases apart, and the payload must
     * be the one the buy intent carried. The manager's receipt is this JSON followed directly by
     * the signature.
     */
    private static String purchase(String token, String payload) {
        return "{\"orderId\":\"o1\",\"packageName\":\"com.e1c.mobile\",\"productId\":\"gold\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    /** The billing calls the engine received, without the class name. */
    private static String billingEvents() {
        List<String> events = new ArrayList<>();
        for (String line : Engine.journal) {
            if (line.startsWith("InAppPurchaseManagerImpl.")) {
                // Cuts the whole "InAppPurchaseManagerImpl.Native" prefix, so a journaled
                // "InAppPurchaseManagerImpl.NativeTaskFinish(5)" becomes "TaskFinish(5)".
                events.add(line.substring("InAppPurchaseManagerImpl.Native".length()));
            }
        }
        return events.toString();
    }

    /** The manager as the engine makes it, set up, with the catalogue queried. */
    private static InAppPurchaseManagerImpl manager() {
        // 5 is the handle every expected event carries. The looper is idled after creating and
        // after querying, and each expected list begins with the two TaskFinish(5) events seen
        // once these steps have run.
        InAppPurchaseManagerImpl manager = InAppPurchaseManagerImpl.getInstance(5);
        ShadowLooper.idleMainLooper();
        manager.queryPurchasesList(new String[]{"gold", "silver"});
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /** Starts the purchase flow and returns the buy screen's intent, the store's buy screen being installed. */
    private ShadowActivity.IntentForResult buyScreen(InAppPurchaseManagerImpl manager) {
        // Registers an activity that answers ACTION_BUY, so the buy intent started below resolves
        // to it.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName store = new ComponentName("com.android.vending", "Buy");
        pm.addActivityIfNotPresent(store);
        pm.addIntentFilterForActivity(store, new IntentFilter(IabHelper.ACTION_BUY));
        assertTrue(manager.queryPurchaseProcess("gold"));
        return shadowOf(app).getNextStartedActivityForResult();
    }

    @Test
    public void aProductIsListedBoughtValidatedAndConsumed() throws Exception {
        InAppPurchaseManagerImpl manager = manager();
        assertTrue(manager.purchasesSupported());
        manager.getPurchasesList(false, new String[]{"gold", "silver"});
        // The catalogue is the second argument of the first QueryPurchases call; of gold and
        // silver, only gold comes back.
        IabInventory.SkuDetails[] catalogue = (IabInventory.SkuDetails[]) Engine.calls("InAppPurchaseManagerImpl.NativeQueryPurchases").get(0)[1];
        assertEquals(1, catalogue.length);
        // The store's title is "Gold (Game)", but the expected title is only "Gold".
        assertEquals("Gold", catalogue[0].getTitle());

        ShadowActivity.IntentForResult buy = buyScreen(manager);
        // The result must be delivered with this request code for the manager to take it.
        assertEquals(3000, buy.requestCode);
        // The purchase carries the payload read from the buy intent, so it matches what the
        // manager sent.
        String bought = purchase("t1", buy.intent.getStringExtra("DEVELOPER_PAYLOAD"));
        shadowOf(app).receiveResult(buy.intent, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, bought).putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "c2ln"));
        assertTrue(manager.purchaseIsByed("gold"));
        String receipt = manager.getPurchaseReceipt("gold");
        assertEquals(bought + "c2ln", receipt);
        // Asked with true, the list gives the empty QueryPurchases(5, []) seen in the expected
        // events.
        manager.getPurchasesList(true, new String[]{"gold"});
        manager.validatePurchaseReceipt(receipt);
        ShadowLooper.idleMainLooper();
        assertTrue(manager.queryConsumeProcess("gold"));
        ShadowLooper.idleMainLooper();
        manager.queryOwnedPurchasesList();
        ShadowLooper.idleMainLooper();

        // FinishPurchase carries success, the gold id, the receipt and name/value pairs whose
        // values are all empty here.
        assertEquals("[TaskFinish(5), TaskFinish(5), QueryPurchases(5, [SkuDetails:" + GOLD + "]),"
                + " FinishPurchase(5, true, \"gold\", \"" + receipt + "\", [TransactionId, , ProductId,"
                + " gold, LocalizedTitle, , CurrencyCode, , ProductPrice, , PaymentQuantity, ]),"
                + " QueryPurchases(5, []), ReceiptValidationFinish(5, true), FinishConsume(5, true), TaskFinish(5)]",
                billingEvents());
        // Consumed, it is owned no more, in the app and in the store.
        assertFalse(manager.purchaseIsByed("gold"));
        assertFalse(manager.queryConsumeProcess("gold"));
    }

    @Test
    public void aCancelledOrUnknownPurchaseEndsUnpaid() throws Exception {
        InAppPurchaseManagerImpl manager = manager();
        // Cancelling the buy screen ends gold with "User canceled."; silver is refused at once as
        // an unknown SKU, and queryPurchaseProcess returns false.
        shadowOf(app).receiveResult(buyScreen(manager).intent, Activity.RESULT_CANCELED, null);
        assertFalse(manager.queryPurchaseProcess("silver"));

        assertEquals("[TaskFinish(5), TaskFinish(5), FinishPurchase(5, false, \"gold\", \"User canceled.\", []),"
                + " FinishPurchase(5, false, \"silver\", \"Unknown SKU\", [])]", billingEvents());
        assertFalse(manager.purchaseIsByed("gold"));
    }

    @Test
    public void unpaidNothingIsOwnedAndOnlyTheOwnedReceiptValidates() throws Exception {
        InAppPurchaseManagerImpl manager = manager();
        manager.queryOwnedPurchasesList();
        ShadowLooper.idleMainLooper();
        assertFalse(manager.purchaseIsByed("gold"));
        // With nothing owned, the receipt is an empty string.
        assertEquals("", manager.getPurchaseReceipt("gold"));
        assertFalse(manager.queryConsumeProcess("gold"));
        // With the store empty, even a well-formed receipt fails validation.
        manager.validatePurchaseReceipt(purchase("t1", "p") + "c2ln");
        ShadowLooper.idleMainLooper();

        // A purchase the test sets in the store: only a receipt that matches it validates.
        IabHelper.addPurchase("inapp", purchase("t1", "p"), "c2ln");
        manager.queryOwnedPurchasesList();
        ShadowLooper.idleMainLooper();
        assertTrue(manager.purchaseIsByed("gold"));
        // Same product and signature but token t2 fails; only the exact t1 receipt below passes.
        manager.validatePurchaseReceipt(purchase("t2", "p") + "c2ln");
        ShadowLooper.idleMainLooper();
        manager.validatePurchaseReceipt(purchase("t1", "p") + "c2ln");
        ShadowLooper.idleMainLooper();

        assertEquals("[TaskFinish(5), TaskFinish(5), TaskFinish(5), ReceiptValidationFinish(5, false), TaskFinish(5),"
                + " ReceiptValidationFinish(5, false), ReceiptValidationFinish(5, true)]", billingEvents());
    }
}

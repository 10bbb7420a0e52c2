/*
 * Holds the results of a billing inventory query and turns store JSON into two value types.
 * SkuDetails reads a product listing's JSON into title, description, price and currency fields.
 * Purchase reads a purchase's JSON, plus a separately supplied signature, into order, token and
 * time fields. The inventory keys both maps by product id, so adding a second entry for the same
 * id replaces the first. Purchase can also write itself as a wrapper JSON that
 * fromSerializedReceipt reads back. fromReceiptString reads the joined form, which is the original
 * JSON followed directly by the signature.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabInventory {
    /**
     * Listing details keyed by the JSON productId; filled through addSkuDetails.
     */
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Purchases keyed by product id; a later purchase of the same id overwrites the earlier one.
     */
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * Scans all purchases and collects the product ids whose item type equals itemType exactly.
     * Order follows the HashMap and is not stable. Returns an empty list when nothing matches.
     */
    public ArrayList<String> listProductIdsByType(String itemType) {
        ArrayList<String> productIds = new ArrayList<String>();
        for (Purchase p : this.purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                productIds.add(p.getProductId());
            }
        }
        return productIds;
    }

    public List<Purchase> getPurchaseList() {
        // Copies the values into a new list, so callers can add to or remove from it without
        // touching the map.
        return new ArrayList<Purchase>(this.purchaseMap.values());
    }

    public void addPurchase(Purchase p) {
        this.purchaseMap.put(p.getProductId(), p);
    }

    public void addSkuDetails(SkuDetails d) {
        this.skuDetailsMap.put(d.getSku(), d);
    }

    public Map<String, SkuDetails> getSkuDetailsMap(){
        // Returns the live map, not a copy, so changes made through it alter this inventory.
        return skuDetailsMap;
    }

    /**
     * Represents an in-app product's listing details.
     */

    public static class SkuDetails {
        public String sku;
        public String type;
        public String title;
        public String description;
        /**
         * Price as a decimal amount, derived from price_amount_micros rather than from the
         * formatted price string.
         */
        public double currency;
        public String currencyCode;
        public String originalJson;
        public int purchaseType;

        public SkuDetails(String jsonSkuDetails) throws JSONException {
            this("inapp", jsonSkuDetails);
        }

        public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
            // Keeps the raw JSON so that callers can store it and parse it again later.
            this.originalJson = jsonSkuDetails;
            JSONObject o = new JSONObject(this.originalJson);
            // optString yields an empty string for any missing text field, so only the micros
            // price below can make this constructor throw after the JSON parses.
            this.sku = o.optString("productId");
            this.type = o.optString("type");
            o.optString("price");
            this.title = o.optString("title");
            this.description = o.optString("description");
            // getDouble throws JSONException when the key is absent. Dividing by one million
            // converts micros to whole units, e.g. 1990000 becomes 1.99.
            this.currency = o.getDouble("price_amount_micros") / 1000000;
            this.currencyCode = o.optString("price_currency_code");
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Keep
        public double getCurrency(){
            return this.currency;
        }

        @Keep
        public String getCurrencyCode(){
            return this.currencyCode;
        }
        @Keep
        public String getDescription() {
            return description;
        }

        @Keep
        public String getOriginalJson() {
            return originalJson;
        }

        @Keep
        public int getPurchaseType() { return this.purchaseType; }

        @Keep
        public String getSku() {
            return sku;
        }

        @Keep
        public String getTitle() {
            return title;
        }

        @Keep
        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "SkuDetails:" + originalJson;
        }
    }

    /**
     * Represents an in-app billing purchase.
     */
    public static class Purchase {
        public String itemType;
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public String purchaseToken;
        public String signature;
        public int purchaseState;
        public String developerPayload;
        public boolean autoRenewing;
        public String originalJson;

        /**
         * The signature is kept as given, not read from the JSON. Missing text fields become empty
         * strings, missing time and state become 0, and autoRenewing defaults to false.
         */
        public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
            this.itemType = itemType;
            this.originalJson = jsonPurchaseInfo;
            JSONObject o = new JSONObject(this.originalJson);
            this.orderId = o.optString("orderId");
            this.packageName = o.optString("packageName");
            this.productId = o.optString("productId");
            this.purchaseTime = o.optLong("purchaseTime");
            this.purchaseState = o.optInt("purchaseState");
            this.developerPayload = o.optString("developerPayload");
            // Prefers the token key and falls back to purchaseToken, so both JSON layouts fill the
            // same field. If neither key exists, the token is empty.
            this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
            this.autoRenewing = o.optBoolean("autoRenewing", false);
            this.signature = signature;
        }

        /**
         * Rebuilds a purchase from the wrapper written by toString, which holds itemType,
         * signature and a nested originalJson object. Returns null when the text is not JSON or
         * has no originalJson object.
         */
        public static Purchase fromSerializedReceipt(String data) {

            Purchase result = null;
            
            try {
                JSONObject o = new JSONObject(data);
                String itemType = o.optString("itemType");
                String signature = o.optString("signature");
                JSONObject originalJson = o.getJSONObject("originalJson");

                result = new Purchase(itemType, originalJson.toString(), signature);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        
        /**
         * Reads a receipt made of the purchase JSON text followed directly by the signature, the
         * form getOriginalJson() + getSignature() produces. The parser reads only the leading
         * object. The signature is everything after the first n characters, where n is the length
         * of that object written out again. Item type is left empty, and the method returns null
         * on unparseable input.
         */
        public static Purchase fromReceiptString(String data) {

            Purchase result = null;
            
            try {
                JSONObject originalJson = new JSONObject(data);
                String signature = data.substring(originalJson.toString().length());
                result = new Purchase("", originalJson.toString(), signature);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Keep
        public String getOrderId() { return orderId; }

        @Keep
        public String getPackageName() { return packageName; }

        @Keep
        public String getProductId() { return productId; }

        @Keep
        public long getPurchaseTime() { return purchaseTime; }

        @Keep
        public int getPurchaseState() { return purchaseState; }

        @Keep
        public String getDeveloperPayload() { return developerPayload; }

        @Keep
        public String getPurchaseToken() { return purchaseToken; }

        @Keep
        public String getSignature() { return signature; }

        @Keep
        public String getOriginalJson() { return originalJson; }

        @Keep
        public boolean getAutoRenewing() { return autoRenewing;}

        @Keep
        public String getItemType() { return itemType;}

        @Override
        public String toString() {
            // Builds the wrapper that fromSerializedReceipt parses, with the original JSON nested
            // as an object rather than a string. If the stored JSON cannot be parsed, an empty or
            // partly filled object is returned.
            JSONObject result = new JSONObject();
            try {
                JSONObject o = new JSONObject(this.originalJson);
                result.put("itemType", this.itemType);
                result.put("signature", this.signature);
                result.put("originalJson", o);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result.toString();
        }
    }
}

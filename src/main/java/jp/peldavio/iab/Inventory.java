package jp.peldavio.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned (bought and not yet consumed), by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Returns the owned purchase of the given SKU, or null if there is none. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}

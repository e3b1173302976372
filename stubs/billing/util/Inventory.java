// Stand-in for the in-app billing helper's Inventory (the store's billing service is not rebuilt).
package billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return skuMap.get(sku); }
    public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }
    public boolean hasDetails(String sku) { return skuMap.containsKey(sku); }
    public List<String> getAllOwnedSkus() { return new ArrayList<>(purchaseMap.keySet()); }
}

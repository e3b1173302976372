// Stand-in for the in-app billing helper's Purchase (the store's billing service is not rebuilt):
// the receipt is the purchase's JSON, and the signature a digest of it.
package billing.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Purchase {
    private final String sku;
    private final String originalJson;
    private final String signature;

    /**
     * Builds its own receipt with a random order id and token, where the real class parses the
     * JSON and signature the store hands back.
     */
    Purchase(String packageName, String sku, String developerPayload) {
        this.sku = sku;
        try {
            this.originalJson = new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            this.signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() { return sku; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
}

// Stand-in for the in-app billing helper's SkuDetails (the store's billing service is not rebuilt):
// one product of the store's catalogue.
package billing.util;

public class SkuDetails {
    private final String type, sku, title, description, price;

    /**
     * Built from fields; the library's SkuDetails parses the store's JSON.
     */
    public SkuDetails(String type, String sku, String title, String description, String price) {
        this.type = type;
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
}

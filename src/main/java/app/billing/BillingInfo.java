/*
 * Holds one purchase record: type, SKU, token and purchase time are fixed at construction, while
 * only sendTime can be reassigned later. toString prints every field after the class's simple
 * name.
 */
package app.billing;

public class BillingInfo {
    public final ProductType type;
    public final String sku;
    public final String purchaseToken;
    public final long purchaseTime;
    /**
     * Unlike the other fields this one is not final, so code holding the object can update it
     * after construction.
     */
    public long sendTime;

    public BillingInfo(ProductType t, String sku, String token, long pt, long st) {
        this.type = t;
        this.sku = sku;
        this.purchaseToken = token;
        this.purchaseTime = pt;
        this.sendTime = st;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(BillingInfo.class.getSimpleName());
        sb.append("{type=").append(type);
        sb.append("sku='").append(sku).append('\'');
        sb.append("purchaseToken='").append(purchaseToken).append('\'');
        sb.append("purchaseTime=").append(purchaseTime);
        sb.append("sendTime=").append(sendTime);
        sb.append("}");
        return sb.toString();
    }
}

/*
 * Builds one sellable item by joining the billing server's JSON entry with the market's
 * ProductDetails. Identifiers and grouping come from the JSON, and name and note fall back to the
 * market's name and description. Price, micros and currency always come from the market. A
 * subscription reads them from the first offer's last pricing phase and also gets a
 * SkuSubscription filled from all phases; any other product reads its one-time offer.
 */
package net.zalvovan.m.billing.raven.refer;

import com.android.billingclient.api.ProductDetails;

import java.util.Currency;
import java.util.List;

import net.zalvovan.m.billing.raven.helper.Utility;

import org.json.JSONObject;

/** A sellable item: the billing server's item joined with the market's product (price, subscription terms). */
public class IAPSku {
    private final String itemId, productId, dispName, dispNote, source, kindType, itemGroupId, productGroupId;
    private final String amount, currencyCd, currencySymbol, dispAmount;
    private final long amountMicros;
    /**
     * Not final because it is set only on the subscription branch, so it stays null for one-time
     * products.
     */
    private SkuSubscription skuSubscription;

    /**
     * A product with no subscription offers must have one-time offer details, because the else
     * branch reads them directly.
     */
    IAPSku(JSONObject item, ProductDetails d) {
        itemId = item.optString("itemId");
        productId = d.getProductId();
        dispName = item.optString("itemName", d.getName());
        dispNote = item.optString("itemNote", d.getDescription());
        source = item.optString("source");
        kindType = item.optString("kindType");
        itemGroupId = item.optString("itemGroupId");
        productGroupId = item.optString("productGroupId");
        String price, currency;
        long micros;
        if (d.getSubscriptionOfferDetails() != null) {
            List<ProductDetails.PricingPhase> phases = d.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
            // Earlier phases can be trial or introductory prices, so the last phase is taken as
            // the recurring price that the item shows.
            ProductDetails.PricingPhase last = phases.get(phases.size() - 1);
            price = last.getFormattedPrice();
            micros = last.getPriceAmountMicros();
            currency = last.getPriceCurrencyCode();
            // Both target types default to "PID" when the server entry omits them.
            skuSubscription = new SkuSubscription(item.optString("targetType", "PID"), item.optString("discountTargetType", "PID"));
            skuSubscription.setSkuSubscriptionFromMarket(phases);
        } else {
            ProductDetails.OneTimePurchaseOfferDetails o = d.getOneTimePurchaseOfferDetails();
            price = o.getFormattedPrice();
            micros = o.getPriceAmountMicros();
            currency = o.getPriceCurrencyCode();
        }
        // dispAmount keeps the market's formatted text. amount is what Utility.getDigit extracts
        // from that same text.
        dispAmount = price;
        amount = Utility.getDigit(price);
        amountMicros = micros;
        currencyCd = currency;
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency, which would abort construction.
        currencySymbol = Currency.getInstance(currency).getSymbol();
    }

    public String getItemId() { return itemId; }
    public String getProductId() { return productId; }
    public String getAmount() { return amount; }
    public long getAmountMicros() { return amountMicros; }
    public String getCurrencyCd() { return currencyCd; }
    public String getCurrencySymbol() { return currencySymbol; }
    public String getDispAmount() { return dispAmount; }
    public String getDispName() { return dispName; }
    public String getDispNote() { return dispNote; }
    public String getSource() { return source; }
    public String getKindType() { return kindType; }
    public String getItemGroupId() { return itemGroupId; }
    public String getProductGroupId() { return productGroupId; }
    /** Null unless the item is a subscription. */
    public SkuSubscription getSkuSubscription() { return skuSubscription; }
}

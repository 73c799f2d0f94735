/*
 * Holds the introductory price phase of a subscription, filled field by field by
 * SkuSubscription.setSkuSubscriptionFromMarket, and turns it into a JSON object with upper-case
 * keys. Enum fields are written as their int values, so discountType and periodUnit must be set
 * before toJsonObject is called.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuSubscriptionDiscount {
    public String                  amount;
    public long                  amountMicros;
    public String                  displayAmount;
    public SkuSubscription.DiscountType discountType;
    public String period;
    public int                     periodCount;
    public SkuSubscription.PeriodUnit periodUnit;
    public int priceCycles;
    public String         currencyCd;
    public String         currencySymbol;

    public JSONObject toJsonObject()
    {
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("AMOUNT",              amount);
            // AMOUNT_MICROS is the price in millionths of the currency unit, as Play Billing
            // reports it, for example 4990000 for 4.99.
            json_obj.put("AMOUNT_MICROS",       amountMicros);
            json_obj.put("DISP_AMOUNT",         displayAmount);
            json_obj.put("DISCOUNT_TYPE",       discountType.value);
            json_obj.put("PERIOD",              period);
            json_obj.put("PERIOD_COUNT",        periodCount);
            json_obj.put("PERIOD_UNIT",         periodUnit.value);
            json_obj.put("PRICE_CYCLES",        priceCycles);
            json_obj.put("CURRENCY_CD",         currencyCd);
            json_obj.put("CURRENCY_SYMBOL",     currencySymbol);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_obj;
    }
}

/*
 * Describes a subscription product's renewal period and, when there is one, its introductory
 * discount, for output as JSON. The two-string constructor sets which target each period is
 * consumed by, mapping the codes "PID", "CID" and "WID" to SubTargetType.
 * setSkuSubscriptionFromMarket fills the period fields from Play Billing pricing phases, using
 * getPeriodCount and getPeriodUnit to read ISO 8601 duration strings such as "P1M". toJsonObject
 * reads periodUnit, targetType and discountTargetType through their value fields, so these must be
 * set before it is called.
 */
package net.zalvovan.m.billing.raven.refer;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import net.zalvovan.m.billing.raven.helper.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuSubscription {
    public String                 period;
    public int                    periodCount;
    public PeriodUnit             periodUnit;
    public SubTargetType          targetType        = SubTargetType.PLAYER_ID; // 단위기간 소모 대상
    public String                 targetTypeString  = "PID";       // 단위기간 소모 대상
    public SkuSubscriptionDiscount skuSubscriptionDiscount;
    public SubTargetType          discountTargetType = SubTargetType.PLAYER_ID;       // 할인기간 소모 대상
    public String                 discountTargetTypeString = "PID";       // 할인기간 소모 대상

    public SkuSubscription(){
    }

    /**
     * Neither argument may be null, because getSkuSubscriptionTargetType switches on the string
     * and a switch on a null String throws NullPointerException. An unrecognised code gives
     * UNKNOWN, but the raw string is still kept.
     */
    public SkuSubscription(String targetTypeString,String discountTargetTypeString){
        this.targetTypeString = targetTypeString;
        this.targetType = getSkuSubscriptionTargetType(this.targetTypeString);

        this.discountTargetTypeString = discountTargetTypeString;
        this.discountTargetType = getSkuSubscriptionTargetType(this.discountTargetTypeString);
    }

    public void setSkuSubscriptionFromMarket(List<ProductDetails.PricingPhase> pricingPhaseList) {
        // An empty list changes nothing, so a fresh object keeps a null period and periodUnit.
        if(!pricingPhaseList.isEmpty()) {
                // 마지막 PricingPhase는 구독정보를 가지고 있음
                ProductDetails.PricingPhase recurrenceInfo = pricingPhaseList.get(pricingPhaseList.size()-1);

                period      = recurrenceInfo.getBillingPeriod();
                periodCount = getPeriodCount(period);
                periodUnit  = getPeriodUnit(period);

                // With three or more phases, only the first and last are read and the middle ones
                // are ignored.
                if(pricingPhaseList.size() > 1) { // 구독할인 있는 제품 - PricingPhase 갯수 2개이상
                    // 첫번째 PricingPhase 는 할인정보를 가지고 있음
                    ProductDetails.PricingPhase discountInfo = pricingPhaseList.get(0);

                    skuSubscriptionDiscount               = new SkuSubscriptionDiscount();
                    skuSubscriptionDiscount.displayAmount = discountInfo.getFormattedPrice();

                    skuSubscriptionDiscount.amount      = Utility.getDigit(discountInfo.getFormattedPrice());
                    skuSubscriptionDiscount.amountMicros= discountInfo.getPriceAmountMicros();
                    skuSubscriptionDiscount.period      = discountInfo.getBillingPeriod();
                    skuSubscriptionDiscount.periodCount = getPeriodCount(skuSubscriptionDiscount.period);
                    skuSubscriptionDiscount.periodUnit  = getPeriodUnit(skuSubscriptionDiscount.period);
                    skuSubscriptionDiscount.priceCycles = discountInfo.getBillingCycleCount();
                    // A first phase priced at zero micros counts as a free trial, and any other
                    // price as a paid discount.
                    skuSubscriptionDiscount.discountType = discountInfo.getPriceAmountMicros() == 0 ? DiscountType.FREE_TRIAL:DiscountType.DISCOUNT;
                    skuSubscriptionDiscount.currencyCd  = discountInfo.getPriceCurrencyCode();

                    skuSubscriptionDiscount.currencySymbol = getPriceSymbol(discountInfo.getFormattedPrice(),
                            discountInfo.getPriceCurrencyCode(),
                            skuSubscriptionDiscount.discountType);
                } else {
                    // Without a discount phase the discount target is cleared. Because put with a
                    // null value removes the key in org.json, DISCOUNT_TARGET_TYPE_STRING is then
                    // left out of the output.
                    discountTargetType = SubTargetType.NONE;
                    discountTargetTypeString = null;
                }
        }
    }

    public JSONObject toJsonObject()
    {
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("PERIOD"                   ,period);
            json_obj.put("PERIOD_UNIT"              ,periodUnit.value);
            json_obj.put("PERIOD_COUNT"             ,periodCount);
            json_obj.put("TARGET_TYPE"              ,targetType.value);
            json_obj.put("TARGET_TYPE_STRING"       ,targetTypeString);
            json_obj.put("DISCOUNT_TARGET_TYPE"     ,	discountTargetType.value); // 할인기간 소모 대상 타입값
            json_obj.put("DISCOUNT_TARGET_TYPE_STRING"   ,	discountTargetTypeString);
            // DISCOUNT is written only when a discount phase was found, so readers must treat it
            // as optional.
            if(skuSubscriptionDiscount!=null)
                json_obj.put("DISCOUNT"             ,skuSubscriptionDiscount.toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_obj;
    }

    private int getPeriodCount(String period){
        // Strings shorter than three characters, such as "P1", return -1 without being parsed.
        if(period==null || period.isEmpty() || period.length()<3){
            return -1;
        }
        int periodCount = -1;
        try{
            // Every non-digit is stripped, so "P3M" becomes "3" and returns 3. A string with no
            // digits leaves an empty string, whose NumberFormatException is caught, so -1 is
            // returned.
            String numberOnly= period.replaceAll("[^0-9]", "");
            periodCount = Integer.parseInt(numberOnly);
        }catch (Exception e){
            e.printStackTrace();
        }

        return periodCount;
    }

    private   PeriodUnit getPeriodUnit(String period){
        // MINUTE is the fallback for null, empty or too-short strings and for any final character
        // other than D, W, M or Y, so this method never returns HOUR.
        PeriodUnit periodUnit = PeriodUnit.MINUTE;
        if(period!=null && !period.isEmpty()){  // P1W  P1M  P1Y
            if(period.length()<3) return periodUnit;
            // Only the last character decides the unit, so "P1W" gives WEEK and "P12M" gives
            // MONTH.
            char lastChar = period.charAt(period.length()-1);
            switch(Character.isAlphabetic(lastChar)?Character.toString(lastChar):""){
                case "D":   periodUnit = PeriodUnit.DAY; break;
                case "W":   periodUnit = PeriodUnit.WEEK; break;
                case "M":   periodUnit = PeriodUnit.MONTH; break;
                case "Y":   periodUnit = PeriodUnit.YEAR; break;
            }
        }
        return periodUnit;
    }

    private String getPriceSymbol(String price,String currency ,DiscountType discountType){
        // 프리트라이얼은 기호는 없이
        if(discountType==DiscountType.FREE_TRIAL) return "";

        // falls back to the currency code when no symbol can be taken from the price
        String currencySymbol = currency;
        if(price!=null && price.length()>0) {
            String trimmedPrice = price.trim();
            try{
                int firstDigitIdx = Utility.indexOfDigit(trimmedPrice);
                int lastDigitIdx  = Utility.indexOfLastDigit(trimmedPrice);
                // A first digit after index 0 means the symbol comes before the number. With the
                // first digit at index 1, as in "$4.99", the symbol is "$".
                if(firstDigitIdx > 0) { // 통화기호 뒤에 가격 표기
                    currencySymbol = trimmedPrice.substring(0,firstDigitIdx);
                } else if(firstDigitIdx == 0 && lastDigitIdx > 0 && ++lastDigitIdx != trimmedPrice.length()) { // 가격 뒤에 통화기호 표기
                    currencySymbol = trimmedPrice.substring(lastDigitIdx);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return Utility.trimAdvanced(currencySymbol);
    }

    private SubTargetType getSkuSubscriptionTargetType(String targetTypeString) {
        SubTargetType subTargetType = SubTargetType.UNKNOWN;
        switch (targetTypeString) {
            case "PID":
                subTargetType = SubTargetType.PLAYER_ID;
                break;
            case "CID":
                subTargetType = SubTargetType.CHARACTER_ID;
                break;
            case "WID":
                subTargetType = SubTargetType.WORLD_ID;
                break;
        }
        return subTargetType;
    }

    public enum PeriodUnit{
        MINUTE(0) ,HOUR(1), DAY(2), WEEK(3), MONTH(4), YEAR(5);
        final int value;
        PeriodUnit(int value){
            this.value = value;
        }
    }

    public enum DiscountType{
        FREE_TRIAL(0), DISCOUNT(1);
        final int value;
        DiscountType(int value){
            this.value = value;
        }
    }

    /**
     * UNKNOWN marks an unrecognised code, and NONE marks a product with no discount phase. MIN and
     * MAX are set to the lowest and highest constants by value, -1 and 3.
     */
    public enum SubTargetType{
        UNKNOWN(-1), NONE(0), PLAYER_ID(1), CHARACTER_ID(2), WORLD_ID(3);
        final int value;

        static public SubTargetType MIN   = UNKNOWN;
        static public SubTargetType MAX   = WORLD_ID;

        SubTargetType(int value){ this.value = value; }
    }
}

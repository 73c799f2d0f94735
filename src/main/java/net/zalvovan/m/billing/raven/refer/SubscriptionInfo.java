/*
 * Parses a server response that lists a player's subscriptions, and can write it back as JSON. The
 * constructor rejects a null or empty response, then reads everything from the nested "resultData"
 * object and builds one Subscription per array entry. Each Subscription in turn collects
 * DuplicatedSubsInfo entries for duplicated purchases and benefits. Most missing keys fall back to
 * the opt getters' defaults instead of failing. toJsonObject writes playerId, gameCode and
 * subscriptions at the top level, without the resultData wrapper, so its output is not in the
 * shape the constructor reads.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfo {
    public String playerId = "";
    public String gameCode = "";
    public ArrayList<Subscription> subscriptions = new ArrayList<>();

    public SubscriptionInfo(JSONObject responseJsonObj) throws JSONException {
        // An object with no keys is also refused, so callers must catch JSONException for both
        // null and {}.
        if (responseJsonObj == null || responseJsonObj.length() == 0) {
            throw new JSONException("responseJsonObj is null or empty.");
        }
        JSONObject resultData = responseJsonObj.optJSONObject("resultData");
        // A response without resultData is accepted and leaves playerId and gameCode empty and the
        // list empty.
        if (resultData != null) {
            playerId = resultData.optString("playerId");
            gameCode = resultData.optString("gameCode");

            ArrayList<Subscription> subscriptionArrayList = new ArrayList<>();
            JSONArray subscriptionsJsonArray = resultData.optJSONArray("subscriptions");
            if (subscriptionsJsonArray != null) {
                for (int i = 0; i < subscriptionsJsonArray.length(); ++i) {
                    // getJSONObject throws JSONException when an entry is not an object, so one
                    // such entry fails the whole constructor. The duplicate lists in Subscription
                    // work differently and skip such entries.
                    JSONObject subscriptionsJsonObj = subscriptionsJsonArray.getJSONObject(i);
                    if(subscriptionsJsonObj != null)
                        subscriptionArrayList.add(new Subscription(subscriptionsJsonObj));
                }
            }
            subscriptions.addAll(subscriptionArrayList);
        }
    }

    public JSONObject toJsonObject()
    {
        JSONObject json_obj = new JSONObject();
        try {
            JSONArray subscriptions_json_array = new JSONArray();

            for(Subscription subscription : subscriptions){
                subscriptions_json_array.put(subscription.toJsonObject());
            }

            json_obj.put("playerId", playerId);
            json_obj.put("gameCode", gameCode);
            json_obj.put("subscriptions", subscriptions_json_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_obj;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    /**
     * One subscription record. status is stored as an enum and the times as longs, and absent
     * string fields become empty strings through optString.
     */
    public static class Subscription {
        public String productGroupId;
        public String productCode;
        public SubscriptionInfoStatus status;
        public long startTime;
        public long endTime;
        public String worldId;
        public String characterId;
        public String marketCode;
        public String marketOrderId;
        public boolean autoRenew;
        public ArrayList<DuplicatedSubsInfo> duplicatedPurchases = new ArrayList<>();
        public ArrayList<DuplicatedSubsInfo> duplicatedBenefits = new ArrayList<>();

        public Subscription(JSONObject subscriptionJsonObj) {
            this.productGroupId = subscriptionJsonObj.optString("productGroupId");
            this.productCode = subscriptionJsonObj.optString("productCode");
            this.status = getStatus(subscriptionJsonObj.optString("status"));
            // A missing or non-numeric time reads as 0, and a missing autoRenew reads as false.
            this.startTime = subscriptionJsonObj.optLong("startTime");
            this.endTime = subscriptionJsonObj.optLong("endTime");
            this.worldId = subscriptionJsonObj.optString("worldId");
            this.characterId = subscriptionJsonObj.optString("characterId");
            this.marketCode = subscriptionJsonObj.optString("marketCode");
            this.marketOrderId = subscriptionJsonObj.optString("marketOrderId");
            this.autoRenew = subscriptionJsonObj.optBoolean("autoRenew");

            JSONArray duplicatedPurchases = subscriptionJsonObj.optJSONArray("duplicatedPurchases");
            if(duplicatedPurchases != null){
                for(int i=0 ; i<duplicatedPurchases.length() ; i++){
                    // optJSONObject returns null for an entry that is not an object, so that entry
                    // is skipped instead of ending the parse.
                    JSONObject duplicatedPurchase = duplicatedPurchases.optJSONObject(i);
                    if(duplicatedPurchase != null){
                        this.duplicatedPurchases.add(new DuplicatedSubsInfo(duplicatedPurchase));
                    }
                }
            }
            JSONArray duplicatedBenefits = subscriptionJsonObj.optJSONArray("duplicatedBenefits");
            if(duplicatedBenefits != null){
                for(int i=0 ; i<duplicatedBenefits.length() ; i++){
                    JSONObject duplicatedBenefit = duplicatedBenefits.optJSONObject(i);
                    if(duplicatedBenefit != null){
                        this.duplicatedBenefits.add(new DuplicatedSubsInfo(duplicatedBenefit));
                    }
                }
            }
        }

        public JSONObject toJsonObject()
        {
            JSONObject json_obj = new JSONObject();
            try {
                json_obj.put("productGroupId", productGroupId);
                json_obj.put("productCode", productCode);
                // status is written as its int code, so the name is lost in JSON. status must be
                // non-null here, which getStatus ensures for constructed objects.
                json_obj.put("status", status.value);
                json_obj.put("startTime", startTime);
                json_obj.put("endTime", endTime);
                json_obj.put("worldId", worldId);
                json_obj.put("characterId", characterId);
                json_obj.put("marketCode", marketCode);
                json_obj.put("marketOrderId", marketOrderId);
                json_obj.put("autoRenew", autoRenew);

                // Both arrays are written even when there are no duplicates, so readers can rely
                // on the keys being present.
                JSONArray jsonArrayDuplicatedPurchases = new JSONArray();
                if(duplicatedPurchases!= null){
                    for (DuplicatedSubsInfo duplicatedSubsInfo : duplicatedPurchases){
                        jsonArrayDuplicatedPurchases.put(duplicatedSubsInfo.toJsonObject());
                    }
                }
                json_obj.put("duplicatedPurchases", jsonArrayDuplicatedPurchases);

                JSONArray jsonArrayDuplicatedBenefits = new JSONArray();
                if(duplicatedBenefits!= null){
                    for (DuplicatedSubsInfo duplicatedSubsInfo : duplicatedBenefits){
                        jsonArrayDuplicatedBenefits.put(duplicatedSubsInfo.toJsonObject());
                    }
                }
                json_obj.put("duplicatedBenefits", jsonArrayDuplicatedBenefits);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json_obj;
        }

        /**
         * Matching ignores case, so "expired" and "EXPIRED" both give EXPIRED. Any other text,
         * including the empty string from a missing key, maps to ACTIVE.
         */
        private SubscriptionInfoStatus getStatus(String status){
            if(status.equalsIgnoreCase(SubscriptionInfoStatus.CANCELED.name())){
                return SubscriptionInfoStatus.CANCELED;
            }else if(status.equalsIgnoreCase(SubscriptionInfoStatus.EXPIRED.name())){
                return SubscriptionInfoStatus.EXPIRED;
            }else if(status.equalsIgnoreCase(SubscriptionInfoStatus.REFUNDED.name())){
                return SubscriptionInfoStatus.REFUNDED;
            }else if(status.equalsIgnoreCase(SubscriptionInfoStatus.GRACE.name())){
                return SubscriptionInfoStatus.GRACE;
            }else if(status.equalsIgnoreCase(SubscriptionInfoStatus.HOLD.name())){
                return SubscriptionInfoStatus.HOLD;
            }else if(status.equalsIgnoreCase(SubscriptionInfoStatus.PID_CHANGED.name())){
                return SubscriptionInfoStatus.PID_CHANGED;
            }
            return SubscriptionInfoStatus.ACTIVE;
        }
    }

    /**
     * A pair of market order and product code listed under a subscription's duplicatedPurchases or
     * duplicatedBenefits. Missing keys become empty strings.
     */
    public static class DuplicatedSubsInfo{
        public String marketCode;
        public String marketOrderId;
        public String productCode;

        public DuplicatedSubsInfo(JSONObject jsonObject){
            this.marketCode = jsonObject.optString("marketCode");
            this.marketOrderId = jsonObject.optString("marketOrderId");
            this.productCode = jsonObject.optString("productCode");
        }

        public JSONObject toJsonObject()
        {
            JSONObject json_obj = new JSONObject();
            try {
                json_obj.put("marketCode", marketCode);
                json_obj.put("marketOrderId", marketOrderId);
                json_obj.put("productCode", productCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json_obj;
        }
    }

    /**
     * The int values are what toJsonObject writes under status, and ACTIVE is also the fallback
     * for unrecognised strings.
     */
    public enum SubscriptionInfoStatus{
        ACTIVE(0), CANCELED(1), EXPIRED(2), REFUNDED(3), GRACE(4), HOLD(5), PID_CHANGED(6);

        final int value;
        SubscriptionInfoStatus(int value) {this.value = value;}
    }
}

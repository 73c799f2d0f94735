package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONObject;

/** The market side of a web store session: runs IAP's flows and drops their answers once the page has gone. */
class PayTransaction {
    /**
     * Once set by finalize, IAP's answers are dropped.
     */
    private boolean finished;

    static PayTransaction newInstance() {
        return new PayTransaction();
    }

    /** Reports the purchases still open for the player; the result text is their transaction ids. */
    void startRemainFlow(Activity activity, TransactionData data, char remainPrefix, final OnPayCallback cb) {
        IAP.getRemainTransactions((IAPResult r, List<Purchase> list) -> {
            StringBuilder ids = new StringBuilder();
            // Ids are comma-joined, e.g. "12,34"; empty when there are none or on failure.
            if (list != null) for (Purchase p : list) ids.append(ids.length() > 0 ? "," : "").append(p.getTransactionId());
            answer(cb, r, ids.toString());
        });
    }

    /** Buys data's item at the market; the result text is the purchase's transaction id. */
    void startPayFlow(Activity activity, TransactionData data, char remainPrefix, final OnPayCallback cb) {
        JSONObject params = new JSONObject();
        try {
            // A null fraudTid leaves the key out of the JSON.
            params.put("itemId", data.getItemId()).put("fraudTid", data.getParam("fraudTid"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        IAP.purchaseOnMarket(new PurchaseData(params.toString()),
                (IAPResult r, Purchase p) -> answer(cb, r, p == null ? null : Long.toString(p.getTransactionId())));
    }

    private void answer(OnPayCallback cb, IAPResult r, String result) {
        // The numeric code is passed beside the result so the page need not read IAPResult.
        if (!finished) cb.onPay(r, r.getResponse(), result);
    }

    @Override
    public void finalize() {
        finished = true;
    }
}

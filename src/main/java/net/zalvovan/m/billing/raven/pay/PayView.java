/*
 * Hosts a web payment page in its own activity and reports the outcome to a caller-supplied
 * callback. startSelfPay checks the transaction data and parks the callback in a static map under
 * a generated id. It copies the caller's system-bar and cutout state into the launch Intent.
 * onCreate rebuilds that state, sets up a WvHelper whose page reaches back through the "IAP"
 * JavaScript bridge, and runs the remain flow before loading the front URL. A purchase requested
 * by the page runs through PayTransaction, and a short result code is pushed back into the page.
 * Closing through finishedActivity hands the callback its result; closeApp instead tears down the
 * caller and the process.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PayView extends Activity {

    private static final String TAG = "PayView";

    /**
     * Filled from the "remain" extra, with '0' when the extra is absent. It is handed unchanged to
     * both startRemainFlow and startPayFlow.
     */
    private char mRemainPrefix = '0';

    /**
     * The map is static because an Intent cannot carry the callback object, so the launched
     * instance finds it again by the id passed in the "id" extra. Of the shown code, only
     * finishedActivity removes an entry.
     */
    private static Map<Long, OnPayCallback> vPayCallbacks = new HashMap<>();

    private PayEnvironment mEnvironment;
    private WvHelper mHelper;

    private PayTransaction mPayTransaction;
    private TransactionData mTransactionData;

    /**
     * Holds the activity passed to the latest startSelfPay call; finishedApp finishes it along
     * with this view.
     */
    private static Activity mActivity = null;

    /**
     * Key into vPayCallbacks, read from the "id" extra; it stays 0 if checkingIntentData fails
     * before reading it.
     */
    private long mIdentifer = 0;

    /**
     * Lets onPaymentFinish add the web view only once, even when it fires for several page loads.
     */
    private boolean isLaunched = false;
    /**
     * Set only by finishedActivity, so onDestroy can tell a reported close from any other
     * teardown.
     */
    private boolean isNormalClose = false;

    /**
     * Snapshot of the caller's bars: the flag int is used below API 30 (R), and the two booleans
     * from R upward.
     */
    private int systemUiVisibility = 0;
    private boolean statusBarVisibility = false;
    private boolean navigationBarVisibility = false;

    public static void startSelfPay(Activity activity, PayEnvironment pEnv, TransactionData data, char remain, OnPayCallback callback) {
        // The id is registered before validation, so the invalid-data return below still leaves an
        // entry for it in the map.
        long identifier = Utility.generateTransactionId(9);

        vPayCallbacks.put(identifier, callback);

        mActivity = activity;

        try {

            // All four fields must be non-empty. A null or "" value reports PARAMETER_INVALIDATE
            // and starts no activity.
            if (TextUtils.isEmpty(data.getStoreType()) || TextUtils.isEmpty(data.getGameCode()) ||
                    TextUtils.isEmpty(data.getPlatformId()) || TextUtils.isEmpty(data.getPlatformCode())) {
                if (callback != null) {
                    callback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);

                    Log.d(TAG, "transactionData parameter error.");
                }
                return;
            }

            Intent intent = new Intent(activity, PayView.class);
            // The transaction data travels as a JSON string and is rebuilt by
            // TransactionData.getObject in checkingIntentData. env is read back with
            // getSerializable.
            intent.putExtra("tdata", data.toJSONString());
            intent.putExtra("env", pEnv);
            intent.putExtra("id", identifier);

            intent.putExtra("remain", remain);

            Window window = activity.getWindow();

            if (window != null) {
                // Any throw while reading the window state, such as from null root insets, lands
                // in the catch below and reports INITIALIZE_FAIL.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    intent.putExtra("systemUiVisibility", window.getDecorView().getSystemUiVisibility());
                } else {
                    intent.putExtra("statusBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
                    intent.putExtra("navigationBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars()));
                }

                // If this extra is missing, onCreate's getInt yields 0, which is the default
                // cutout mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    intent.putExtra("cutout", window.getAttributes().layoutInDisplayCutoutMode);
                }
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            if (callback != null)
                callback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), null);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(TAG, "PayView onCreate");
        super.onCreate(bundle);

        Bundle extras = getIntent().getExtras();

        // Missing extras or a failed check close at once with PARAMETER_INVALIDATE, reported under
        // whatever mIdentifer holds by then.
        if (extras != null && checkingIntentData(extras)) {

            initBackPressed();

            // The bar state must be read before prepareActivty, which applies it to this window.
            systemUiVisibility = extras.getInt("systemUiVisibility");
            statusBarVisibility = extras.getBoolean("statusBar");
            navigationBarVisibility = extras.getBoolean("navigationBar");

            // prepareActivty creates mHelper and mPayTransaction, and launchPayFlow and
            // launchPayView rely on both, so it must run first.
            prepareActivty(extras.getInt("cutout"));

            launchPayFlow();
        } else {
            finishedActivity(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());
        }
    }

    private void initBackPressed() {
        // From API 33, back gestures come through this callback at overlay priority. Older
        // releases reach the same onBackInvoked through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    Log.d(TAG, "onBackInvoked");
                    PayView.this.onBackInvoked();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus comes back, the caller's bar visibility is applied again, the same way
        // prepareActivty applied it.
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                } else {
                    window.setDecorFitsSystemWindows(false);
                    WindowInsetsController windowInsetsController = window.getDecorView().getWindowInsetsController();
                    if (windowInsetsController != null) {
                        if (statusBarVisibility) {
                            windowInsetsController.show(WindowInsets.Type.statusBars());
                        } else  {
                            windowInsetsController.hide(WindowInsets.Type.statusBars());
                        }

                        if (navigationBarVisibility) {
                            windowInsetsController.show(WindowInsets.Type.navigationBars());
                        } else {
                            windowInsetsController.hide(WindowInsets.Type.navigationBars());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null)
            mHelper.dismissDialog();

        // The transaction is released and the field cleared, so a second teardown path does not
        // reuse it.
        if (mPayTransaction != null)
            mPayTransaction.finalize();
        mPayTransaction = null;

        // a non-closable view that went away without a normal close takes the process down
        if (mEnvironment != null && !mEnvironment.isClosable() && !isNormalClose)
            System.exit(0);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        onBackInvoked();
    }

    private void onBackInvoked() {
        // A non-closable environment ignores back. It can end only through the page's closeView or
        // closeApp, or through an error path.
        if (!mEnvironment.isClosable()) {
            Log.d(TAG, "enviroment not closable");
            return;
        }

        // On a closable view, back counts as a user cancel.
        finishedActivity(IAPResult.IAPResponse.PURCHASE_CANCELD.getResponse());
    }

    private boolean checkingIntentData(Bundle extras) {
        try {

            // The check needs a non-empty "tdata" and a non-null "env". Any exception, such as bad
            // JSON or an env of the wrong type, makes it return false.
            String transactionJson = extras.getString("tdata");

            if (transactionJson != null && transactionJson.length() > 0) {

                mTransactionData = TransactionData.getObject(transactionJson);

                mEnvironment = (PayEnvironment)extras.getSerializable("env");

                if (mEnvironment == null)
                    return false;

                mRemainPrefix = extras.getChar("remain", '0');

                mIdentifer = extras.getLong("id");

                return true;
            }
        } catch (Exception e) {}

        return false;
    }

    private void prepareActivty(int cutout) {
        try {
            mPayTransaction = PayTransaction.newInstance();

            mHelper = new WvHelper(this);
            PaymentBridge bridge = new PaymentBridge(this);
            HelperListener listener = new HelperListener();

            // The helper and bridge must exist before the window and layout are set up. Under the
            // name "IAP", the page calls requestPay, closeView and closeApp.
            mHelper.init(this, listener, false, true);
            mHelper.enableJavascriptInterface(bridge, "IAP");

            Window window = getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                } else {
                    window.setDecorFitsSystemWindows(false);
                    WindowInsetsController windowInsetsController = window.getDecorView().getWindowInsetsController();
                    if (windowInsetsController != null) {
                        if (statusBarVisibility)
                            windowInsetsController.show(WindowInsets.Type.statusBars());
                        else
                            windowInsetsController.hide(WindowInsets.Type.statusBars());

                        if (navigationBarVisibility)
                            windowInsetsController.show(WindowInsets.Type.navigationBars());
                        else
                            windowInsetsController.hide(WindowInsets.Type.navigationBars());
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // Applies the cutout mode copied from the caller, so this view lays out around
                    // the notch the same way.
                    layoutParams.layoutInDisplayCutoutMode = cutout;
                    window.setAttributes(layoutParams);
                }
            }

            // Starts with an empty full-screen layout; the web view is added only after its first
            // page finishes loading.
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(layout);
        } catch (Exception e) {
            e.printStackTrace();
            // A setup failure closes the view and reports EXCEPTION_OCCURE.
            finishedActivity(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
        }
    }

    private void finishedActivity(int iapResponse) {
        // The result is delivered once and the entry removed, so a second close finds no callback.
        // The message comes from IAPResult.IAPResponse.getMessage for that code.
        if (vPayCallbacks.get(mIdentifer) != null) {
            IAPResult iapResult = new IAPResult(iapResponse, IAPResult.IAPResponse.getMessage(iapResponse));
            vPayCallbacks.get(mIdentifer).onPay(iapResult, iapResult.getResponse(), null);
            vPayCallbacks.remove(mIdentifer);
        }

        // Marking the close as normal stops onDestroy from exiting the process for a non-closable
        // environment.
        isNormalClose = true;
        finish();
    }

    /**
     * The callback is not notified here, and isNormalClose stays false.
     */
    private void finishedApp() {
        finish();

        if (mActivity != null) {
            Log.d(TAG, "Finish App... " + mActivity);

            mActivity.finish();
        }

        // Sends the user to the home screen as a new task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // A background thread waits 300 ms, keeping the UI thread free meanwhile, and then kills
        // this process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Process.killProcess(Process.myPid());
            }
        }).start();
    }

    private void launchPayFlow() {
        // The remain flow's outcome is only logged; the payment page loads whether it succeeded or
        // not.
        mPayTransaction.startRemainFlow(this, mTransactionData, mRemainPrefix, new OnPayCallback() {
            @Override
            public void onPay(final IAPResult iapResult, int iapResponse, String result) {
                Log.d(TAG, "remain : " + iapResult.getMessage());

                launchPayView();
            }
        });
    }

    private void launchPayView() {
        Map<String, String> params = new HashMap<>();

        params.put("gameCd", mTransactionData.getGameCode());
        params.put("userAccount", mTransactionData.getPlatformId());
        params.put("storeType", mTransactionData.getStoreType());
        params.put("osCd", "AOS");
        // Locale.toString gives values such as "en_US".
        params.put("languageCd", Locale.getDefault().toString());

        // Only an exact SCREEN_ORIENTATION_LANDSCAPE request sends "L"; sensor landscape or an
        // unspecified orientation sends "P".
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            params.put("orientaion", "L");
        } else {
            params.put("orientaion", "P");
        }

        // Loads the front URL with these values as GET parameters through the helper.
        mHelper.purchaseWithGetData(mEnvironment.getFrontUrl(), params);
    }

    private void purchase(String itemId, String fraudTid) {
        // The fraud id is kept among the transaction params so that responsePay can hand it back
        // to the page.
        mTransactionData.addParam("fraudTid", fraudTid);
        mTransactionData.setItemId(itemId);


        mPayTransaction.startPayFlow(this, mTransactionData, mRemainPrefix, new OnPayCallback() {

            @Override
            public void onPay(final IAPResult iapResult, int iapResponse, String result) {
                Log.d(TAG, "pay : " + iapResult.getMessage());

                // Maps the outcome to a page code: success gives SDK.PS, pending gives SDK.PP, a
                // bill-verify error gives SDK.PF_01, and anything else gives SDK.PF.
                if (iapResult.isSuccess())
                    PayView.this.responsePay("SDK.PS");
                else if (iapResult.getResponse() == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse())
                    PayView.this.responsePay("SDK.PP");
                else if (iapResult.getResponse() == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse())
                    PayView.this.responsePay("SDK.PF_01");
                else
                    PayView.this.responsePay("SDK.PF");
            }
        });
    }

    private void responsePay(final String result) {
        try {
            String fraudTid = mTransactionData.getParam("fraudTid");

            // Calls the page's responsePay(result, fraudTid), passing "" when no fraud id was
            // stored. Exceptions are printed and dropped, so the page may receive nothing.
            mHelper.execJavaScript("responsePay", result, fraudTid == null ? "" : fraudTid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the web helper's lifecycle events. onPaymentError closes the view with
     * EXCEPTION_OCCURE, and onPaymentFinish reveals the web view.
     */
    private class HelperListener implements WvHelperListener {
        @Override
        public void onInitialize(WvHelperResponse response, String url) {
            Log.d(TAG, "Payment init " + response.getResponse() + "|" + response.getMessage());
        }

        @Override
        public void onPaymentError(WvHelperResponse response, String url) {
            Log.d(TAG, "Payment Error " + response.getResponse() + "|" + response.getMessage());
            finishedActivity(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
        }

        @Override
        public void onPaymentFinish(WvHelperResponse response, String url) {
            Log.d(TAG, "Payment finish : " + url);

            if (!isLaunched) {
                // The web view goes on top of the empty layout the first time a page finishes, so
                // nothing is shown before the page loads.
                addContentView(mHelper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                isLaunched = true;
            }
        }

        @Override
        public void onPaymentComplete(WvHelperResponse response, String url) {

        }
    }

    public class PaymentBridge {
        private Context mContext;
        /**
         * The handler is built on the constructing thread's looper, here the one running onCreate,
         * falling back to the main looper. JavaScript interface calls arrive on another thread, so
         * each method posts its work to this handler.
         */
        private final Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());

        PaymentBridge(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public void requestPay(final String itemId, final String fraudTids) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    purchase(itemId, fraudTids);
                }
            });
        }

        @JavascriptInterface
        public void closeView() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "closeView form javascript");
                    // A close from the page is reported as RESPONSE_OK, whatever the purchase
                    // outcome was.
                    finishedActivity(IAPResult.IAPResponse.RESPONSE_OK.getResponse());
                }
            });
        }

        @JavascriptInterface
        public void closeApp() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "closeApp form javascript");
                    finishedApp();
                }
            });
        }
    }
}

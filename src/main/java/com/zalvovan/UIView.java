package com.zalvovan;

import com.zalvovan.core.UIViewManager;

/**
 * Shows the SDK's UI views by index; each plug-in registers its index range with UIViewManager.
 */
public class UIView {
    public interface UIViewListener {
        void onOpened();
        void onClosed();
        void onFailed();
        void onRewarded();
    }

    /**
     * location is the view index; it is logged before UIViewManager picks the plug-in for it.
     */
    public static void show(int location, UIViewListener listener) {
        Log.APICalled("void UIView.show(int, UIViewListener)", "location : " + location);
        UIViewManager.getInstance().show(location, listener);
    }
}

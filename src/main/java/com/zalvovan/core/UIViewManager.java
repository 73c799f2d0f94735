/*
 * Maps integer UI view indexes to IUIView handlers by inclusive index ranges, and lets show
 * forward a request to the handler whose range covers the index. addUIView records each range in a
 * sorted map keyed by its lower bound. A single shared instance is reached through getInstance.
 */
package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.plugin.IUIView;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

@Deprecated
public class UIViewManager {
    private static final String TAG = UIViewManager.class.getName();

    private class UIViewRange {
        public int upper;
        public IUIView iUIView;
    }

    // Keyed by the lower bound of each registered index range
    private NavigableMap<Integer, UIViewRange> uiViewMap = new TreeMap<>();

    public void show(int uiViewIndex, UIView.UIViewListener uiViewListener) {
        IUIView iUIView = findUIView(uiViewIndex);
        // A listener is optional: with a null listener an unsupported index returns quietly,
        // without logging or reporting failure.
        if (iUIView == null) {
            if (uiViewListener != null) {
                Log.e(TAG, "Not Supported UIView: " + uiViewIndex);
                uiViewListener.onFailed();
            }
            return;
        }

        iUIView.show(uiViewIndex, uiViewListener);
    }

    // Finds the range with the greatest lower bound not above the index and checks its upper bound
    private IUIView findUIView(int uiViewIndex) {
        Map.Entry<Integer, UIViewRange> uiViewRangeEntry = uiViewMap.floorEntry(uiViewIndex);
        if (uiViewRangeEntry != null) {
            // With one range 100..199, index 150 finds lower bound 100 and matches, 250 finds 100
            // but exceeds 199, and 50 has no floor entry, so both give null.
            if (uiViewIndex <= uiViewRangeEntry.getValue().upper) {
                return uiViewRangeEntry.getValue().iUIView;
            }
        }
        return null;
    }

    void addUIView(int lowerUIViewIndex, int upperUIViewIndex, IUIView iUIView) {
        UIViewRange uiViewRange = new UIViewRange();
        uiViewRange.upper = upperUIViewIndex;
        uiViewRange.iUIView = iUIView;
        // A later registration with the same lower bound replaces the earlier range and handler.
        uiViewMap.put(lowerUIViewIndex, uiViewRange);
    }

    private UIViewManager() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates the instance exactly once.
     */
    private static class UIViewManagerHolder {
        static final UIViewManager instance = new UIViewManager();
    }

    public static UIViewManager getInstance() {
        return UIViewManagerHolder.instance;
    }
}

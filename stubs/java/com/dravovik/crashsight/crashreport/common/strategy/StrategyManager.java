// Stand-in for the CrashSight crash library's Java layer (no registry serves it).
package com.dravovik.crashsight.crashreport.common.strategy;

public class StrategyManager {
    public static class Strategy {
        public boolean enableCrashReport = true;
    }

    private static final Strategy DEFAULT = new Strategy();
    /** The remote strategy, null until one was received. */
    public Strategy remote;

    public boolean hasStrategy() { return remote != null; }

    /** The remote strategy or the default one; never null. */
    public Strategy getStrategy() { return remote != null ? remote : DEFAULT; }
}

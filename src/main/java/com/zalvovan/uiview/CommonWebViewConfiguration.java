/*
 * Read-only view settings produced by Builder. The configuration keeps its own copy of the
 * builder's fields, while the immutable ControllerBarConfiguration object is shared by reference.
 * The stroke color comes from the session's "strokeColor" value when a Builder is created, with a
 * fixed default otherwise.
 */
package com.zalvovan.uiview;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

/**
 * The look of a CommonWebView dialog; the twin of {@link CouponViewConfiguration}.
 */
public class CommonWebViewConfiguration {
    public enum ImmersiveMode { NONE, USE, NOT_USE }

    /**
     * The no-argument constructor turns every button on; the fields are final, so one instance can
     * be shared by several configurations.
     */
    public static class ControllerBarConfiguration {
        private final boolean useBack, useForward, useRefresh, useBrowser, useShare;

        public ControllerBarConfiguration() { this(true, true, true, true, true); }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack; this.useForward = useForward; this.useRefresh = useRefresh;
            this.useBrowser = useBrowser; this.useShare = useShare;
        }

        public boolean isUseBack() { return useBack; }
        public boolean isUseForward() { return useForward; }
        public boolean isUseRefresh() { return useRefresh; }
        public boolean isUseBrowser() { return useBrowser; }
        public boolean isUseShare() { return useShare; }
    }

    private final Builder builder;

    /**
     * copy() runs the Builder constructor again, which re-reads the session's strokeColor before
     * this builder's value overwrites it.
     */
    private CommonWebViewConfiguration(Builder builder) { this.builder = builder.copy(); }

    public boolean isUseTitleBar() { return builder.useTitleBar; }
    public String getStrokeColor() { return builder.strokeColor; }
    public boolean isUseDim() { return builder.useDim; }
    public boolean isUseFloatingBackButton() { return builder.useFloatingBackButton; }
    public boolean isUseControllerBar() { return builder.useControllerBar; }
    public ControllerBarConfiguration getControllerBarConfiguration() { return builder.controllerBarConfiguration; }
    public boolean isUseProgressBar() { return builder.useProgressBar; }
    public boolean isUseNotShowToday() { return builder.useNotShowToday; }
    public boolean isUseLocalData() { return builder.useLocalData; }
    public ImmersiveMode getUseImmersiveSticky() { return builder.useImmersiveSticky; }

    @Override
    public String toString() {
        // The controller bar's button settings are left out of this text.
        return "{titleBar=" + builder.useTitleBar + ", stroke=" + builder.strokeColor + ", dim=" + builder.useDim + ", floatingBack=" + builder.useFloatingBackButton
                + ", controllerBar=" + builder.useControllerBar + ", progressBar=" + builder.useProgressBar + ", notShowToday=" + builder.useNotShowToday
                + ", localData=" + builder.useLocalData + ", immersive=" + builder.useImmersiveSticky + "}";
    }

    public static class Builder {
        /**
         * Title bar, floating back button and progress bar start on; dim, controller bar, "not
         * show today" and local data start off.
         */
        private boolean useTitleBar = true, useDim, useFloatingBackButton = true, useControllerBar, useProgressBar = true, useNotShowToday, useLocalData;
        private String strokeColor;
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder() {
            String color = SessionImpl.getInstance().getUrl("strokeColor");
            // A missing or empty session value gives "#FFCC00".
            strokeColor = TextUtils.isEmpty(color) ? "#FFCC00" : color;
        }

        private Builder copy() {
            Builder copy = new Builder();
            copy.useTitleBar = useTitleBar; copy.strokeColor = strokeColor; copy.useDim = useDim; copy.useFloatingBackButton = useFloatingBackButton;
            copy.useControllerBar = useControllerBar; copy.controllerBarConfiguration = controllerBarConfiguration; copy.useProgressBar = useProgressBar;
            copy.useNotShowToday = useNotShowToday; copy.useLocalData = useLocalData; copy.useImmersiveSticky = useImmersiveSticky;
            return copy;
        }

        public CommonWebViewConfiguration build() { return new CommonWebViewConfiguration(this); }
    }
}

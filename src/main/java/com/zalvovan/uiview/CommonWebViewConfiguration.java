package com.zalvovan.uiview;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

/**
 * The look of a CommonWebView dialog; the twin of {@link CouponViewConfiguration}.
 */
public class CommonWebViewConfiguration {
    public enum ImmersiveMode { NONE, USE, NOT_USE }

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

    private final Builder b;

    private CommonWebViewConfiguration(Builder builder) { b = builder.copy(); }

    public boolean isUseTitleBar() { return b.useTitleBar; }
    public String getStrokeColor() { return b.strokeColor; }
    public boolean isUseDim() { return b.useDim; }
    public boolean isUseFloatingBackButton() { return b.useFloatingBackButton; }
    public boolean isUseControllerBar() { return b.useControllerBar; }
    public ControllerBarConfiguration getControllerBarConfiguration() { return b.controllerBarConfiguration; }
    public boolean isUseProgressBar() { return b.useProgressBar; }
    public boolean isUseNotShowToday() { return b.useNotShowToday; }
    public boolean isUseLocalData() { return b.useLocalData; }
    public ImmersiveMode getUseImmersiveSticky() { return b.useImmersiveSticky; }

    @Override
    public String toString() {
        return "{titleBar=" + b.useTitleBar + ", stroke=" + b.strokeColor + ", dim=" + b.useDim + ", floatingBack=" + b.useFloatingBackButton
                + ", controllerBar=" + b.useControllerBar + ", progressBar=" + b.useProgressBar + ", notShowToday=" + b.useNotShowToday
                + ", localData=" + b.useLocalData + ", immersive=" + b.useImmersiveSticky + "}";
    }

    public static class Builder {
        private boolean useTitleBar = true, useDim, useFloatingBackButton = true, useControllerBar, useProgressBar = true, useNotShowToday, useLocalData;
        private String strokeColor;
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder() {
            String color = SessionImpl.getInstance().getUrl("strokeColor");
            strokeColor = TextUtils.isEmpty(color) ? "#FFCC00" : color;
        }

        private Builder copy() {
            Builder c = new Builder();
            c.useTitleBar = useTitleBar; c.strokeColor = strokeColor; c.useDim = useDim; c.useFloatingBackButton = useFloatingBackButton;
            c.useControllerBar = useControllerBar; c.controllerBarConfiguration = controllerBarConfiguration; c.useProgressBar = useProgressBar;
            c.useNotShowToday = useNotShowToday; c.useLocalData = useLocalData; c.useImmersiveSticky = useImmersiveSticky;
            return c;
        }

        public CommonWebViewConfiguration build() { return new CommonWebViewConfiguration(this); }
    }
}

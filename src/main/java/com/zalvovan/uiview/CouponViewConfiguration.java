package com.zalvovan.uiview;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 쿠폰 {@link IUIView} 객체를 표시하는데 사용하는 Configuration 정보.
 *
 */
public class CouponViewConfiguration
{
    private boolean useTitleBar;
    private String strokeColor;
    private boolean useDim;

    private boolean useFloatingBackButton;
    private boolean useControllerBar;
    private ControllerBarConfiguration controllerBarConfiguration;

    private boolean useRotation;
    private boolean useProgressBar;

    private boolean useNotShowToday;
    private boolean useLocalData;
    private ImmersiveMode useImmersiveSticky;

    /**
     * @ingroup UIVIEW
     */
    public enum ImmersiveMode
    {
        /**
         * The numeric values 0, 1 and 2 are what toJSONObject writes, so they must stay stable.
         */
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value = 0;

        ImmersiveMode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * ControllerBar에 대해 설정하는 Configuration Builder.
     *
     */
    public static class ControllerBarConfiguration
    {
        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        /**
         * 생성자
         */
        public ControllerBarConfiguration()
        {
            this.useBack = true;
            this.useForward = true;
            this.useRefresh = true;
            this.useBrowser = true;
            this.useShare = true;
        }

        /**
         * 생성자
         *
         * @param useBack     Back Button 사용 유/무 (true: 사용, false: 미사용).
         * @param useForward  Forward Button 사용 유/무 (true: 사용, false: 미사용).
         * @param useRefresh  Refresh Button 사용 유/무 (true: 사용, false: 미사용).
         * @param useBrowser  Open Browser Button 사용 유/무 (true: 사용, false: 미사용).
         * @param useShare    Share Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare)
        {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        /**
         * @return Back Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public boolean isUseBack()
        {
            return useBack;
        }

        /**
         * Back Button 사용 유/무를 지정한다.
         *
         * @param useBack Back Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public void setUseBack(boolean useBack)
        {
            this.useBack = useBack;
        }

        /**
         * @return Forward Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public boolean isUseForward()
        {
            return useForward;
        }

        /**
         * Forward Button 사용 유/무를 지정한다.
         *
         * @param useForward Forward Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public void setUseForward(boolean useForward)
        {
            this.useForward = useForward;
        }

        /**
         * @return Refresh Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public boolean isUseRefresh()
        {
            return useRefresh;
        }

        /**
         * Refresh Button 사용 유/무를 지정한다.
         *
         * @param useRefresh Refresh Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public void setUseRefresh(boolean useRefresh)
        {
            this.useRefresh = useRefresh;
        }

        /**
         * @return Open Browser Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public boolean isUseBrowser()
        {
            return useBrowser;
        }

        /**
         * Open Browser Button 사용 유/무를 지정한다.
         *
         * @param useBrowser Open Browser Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public void setUseBrowser(boolean useBrowser)
        {
            this.useBrowser = useBrowser;
        }

        /**
         * @return Share Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public boolean isUseShare()
        {
            return useShare;
        }

        /**
         * Share Button 사용 유/무를 지정한다.
         *
         * @param useShare Share Button 사용 유/무 (true: 사용, false: 미사용).
         */
        public void setUseShare(boolean useShare)
        {
            this.useShare = useShare;
        }

        /**
         * This builds a flat JSON object of the five button flags. It returns a partial object if
         * put fails.
         */
        public JSONObject toJSONObject()
        {
            JSONObject jsonObj = new JSONObject();
            try
            {
                jsonObj.put("useBack", useBack);
                jsonObj.put("useForward", useForward);
                jsonObj.put("useRefresh", useRefresh);
                jsonObj.put("useBrowser", useBrowser);
                jsonObj.put("useShare", useShare);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonObj;
        }
    }

    /**
     * 생성자.
     *
     * @param builder {@link CouponViewConfiguration.Builder} 객체
     */
    private CouponViewConfiguration(final Builder builder)
    {
        this.useTitleBar = builder.useTitleBar;

        this.useDim = builder.useDim;
        this.strokeColor = builder.strokeColor;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation = builder.useRotation;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    /**
     * @return 쿠폰 {@link UIView} 타이틀바 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseTitleBar()
    {
        return useTitleBar;
    }

    /**
     * @return 쿠폰 {@link UIView} 외곽 선의 색
     */
    public String getStrokeColor()
    {
        return strokeColor;
    }

    /**
     * @return 쿠폰 {@link UIView} 외곽 선 Dim 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseDim()
    {
        return useDim;
    }

    /**
     * @return 쿠폰 {@link UIView} 뒤로가기 버튼 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseFloatingBackButton()
    {
        return useFloatingBackButton;
    }

    /**
     * @return 쿠폰 {@link UIView} ControllerBar 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseControllerBar()
    {
        return useControllerBar;
    }

    /**
     * @return 쿠폰 {@link UIView} ControllerBarConfiguration
     */
    public ControllerBarConfiguration getControllerBarConfiguration()
    {
        return controllerBarConfiguration;
    }

    /**
     * @return 쿠폰 {@link UIView} Rotation 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseRotation()
    {
        return useRotation;
    }

    /**
     * @return 쿠폰 {@link UIView} ProgressBar 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseProgressBar()
    {
        return useProgressBar;
    }

    /**
     * @return 쿠폰 {@link UIView} IsUseNotShowToday 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseNotShowToday()
    {
        return useNotShowToday;
    }

    /**
     * @return 쿠폰 {@link UIView} isUseLocalData 사용 유/무 (true: 사용, false: 미사용)
     */
    public boolean isUseLocalData()
    {
        return useLocalData;
    }

    /**
     * @return 쿠폰 {@link UIView} isUseImmersiveMode 사용 유/무 (true: USE, false: NOT_USE, none: anything)
     */
    public ImmersiveMode getUseImmersiveSticky()
    {
        return this.useImmersiveSticky;
    }

    /**
     * 쿠폰 {@link UIView} 생성 시 설정된 Configuration 정보를 JSONObject 형식으로 반환한다.
     *
     * @return JSONObject 객체
     */
    public JSONObject toJSONObject()
    {
        // Any JSONException is logged, and whatever was filled in so far is returned.
        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("useTitleBar", useTitleBar);
            jsonObj.put("strokeColor", strokeColor);
            jsonObj.put("useDim", useDim);
            jsonObj.put("useFloatingBackButton", useFloatingBackButton);
            jsonObj.put("useControllerBar", useControllerBar);
            // This throws a NullPointerException if setControllerBarConfiguration was given null.
            // Likewise, useImmersiveSticky must not be null when getValue is called below.
            jsonObj.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObj.put("useRotation", useRotation);
            jsonObj.put("useProgressBar", useProgressBar);
            jsonObj.put("useNotShowToday", useNotShowToday);
            jsonObj.put("useLocalData", useLocalData);
            jsonObj.put("useImmersiveSticky", useImmersiveSticky.getValue());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * {@link CouponViewConfiguration} 객체를 생성하기 위한 Builder
     *
     */
    public static class Builder
    {
        private boolean useTitleBar;
        private String strokeColor;
        private boolean useDim;
        private boolean useFloatingBackButton;
        private boolean useControllerBar;
        private ControllerBarConfiguration controllerBarConfiguration;
        private boolean useRotation;
        private boolean useProgressBar;
        private boolean useNotShowToday;
        private boolean useLocalData;
        private ImmersiveMode useImmersiveSticky;

        /**
         * {@link CouponViewConfiguration.Builder} 객체를 생성한다.
         */
        public Builder()
        {
            this.useTitleBar = true;
            this.useDim = false;

            // The session value "strokeColor" overrides the built-in default "#FFCC00" when it is
            // not empty.
            String strokeColor = SessionImpl.getInstance().getUrl("strokeColor");
            if(TextUtils.isEmpty(strokeColor)) {
                this.strokeColor = "#FFCC00";
            }
            else {
                this.strokeColor = strokeColor;
            }

            // The floating back button is on unless the session value is exactly "false", compared
            // case-insensitively. A missing or other value keeps it on.
            String couponFloatingBackButton = SessionImpl.getInstance().getUrl("couponFloatingBackButton");
            if(!TextUtils.isEmpty(couponFloatingBackButton) && couponFloatingBackButton.equalsIgnoreCase("false")) {
                this.useFloatingBackButton = false;
            }
            else {
                this.useFloatingBackButton = true;
            }

            this.useControllerBar = false;
            // A fresh ControllerBarConfiguration starts with every button enabled.
            this.controllerBarConfiguration = new ControllerBarConfiguration();

            // Rotation follows the same rule: it is disabled only by a session value of "false",
            // case-insensitive.
            String couponRotation = SessionImpl.getInstance().getUrl("couponRotation");
            if(!TextUtils.isEmpty(couponRotation) && couponRotation.equalsIgnoreCase("false")) {
                this.useRotation = false;
            }
            else {
                this.useRotation = true;
            }

            this.useProgressBar = true;

            this.useNotShowToday = false;
            this.useLocalData = false;

            // NONE leaves immersive handling undecided, while USE and NOT_USE force it on or off.
            useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * 쿠폰 {@link UIView} 타이틀바 사용 유/무를 지정한다.
         *
         * @param useTitleBar 쿠폰 {@link UIView} 타이틀바 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseTitleBar(boolean useTitleBar)
        {
            this.useTitleBar = useTitleBar;
            return this;
        }

        /**
         * 쿠폰 {@link UIView} 외곽 선의 색을 지정한다
         *         ex> 레드: 색이름>#FF0000
         *
         * @param strokeColor 쿠폰 {@link UIView} 외곽 선의 색
         * @return Builder 자체를 리턴한다.
         */
        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        /**
         * 쿠폰 {@link UIView} 외곽 선에 Dim 적용 유/무를 지정한다.
         *
         * @param useDim 쿠폰 {@link UIView} 외곽 선의 Dim 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseDim(boolean useDim)
        {
            this.useDim = useDim;
            return this;
        }

        /**
         * 쿠폰 {@link UIView} 뒤로가기 버튼 사용 유/무를 지정한다.
         *
         * @param useFloatingBackButton 쿠폰 {@link UIView} 뒤로가기 버튼 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton)
        {
            this.useFloatingBackButton = useFloatingBackButton;
            return this;
        }

        /**
         * 쿠폰 {@link UIView} 컨트롤러 바 사용 유/무를 지정한다.
         *
         * @param useControllerBar 쿠폰 {@link UIView} 컨트롤러 바 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseControllerBar(boolean useControllerBar)
        {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * 쿠폰 {@link UIView} 컨트롤러 바의 설정을 지정한다.
         *
         * @param controllerBarConfiguration {@link ControllerBarConfiguration} 객체
         * @return Builder 자체를 리턴한다.
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration)
        {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * Rotation 사용 유/무를 지정한다.
         *
         * @param useRotation 쿠폰 {@link UIView} Rotation 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseRotation(boolean useRotation)
        {
            this.useRotation = useRotation;
            return this;
        }

        /**
         * ProgressBar 사용 유/무를 지정한다.
         *
         * @param useProgressBar 쿠폰 {@link UIView} ProgressBar 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseProgressBar(boolean useProgressBar)
        {
            this.useProgressBar = useProgressBar;
            return this;
        }

        /**
         * 오늘 하루 보지 않기 버튼 사용 유/무를 지정한다
         *
         * @param useNotShowToday 쿠폰 {@link UIView} 오늘 하루 보지 않기 버튼 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseNotShowToday(boolean useNotShowToday)
        {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        /**
         * LocalData 사용 유/무를 지정한다.
         *
         * @param useLocalData 쿠폰 {@link UIView} LocalData 사용 유/무 (true: 사용, false: 미사용)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseLocalData(boolean useLocalData)
        {
            this.useLocalData = useLocalData;
            return this;
        }

        /**
         * Immersive Mode 사용 유/무를 지정한다.
         *
         * @param useImmersiveSticky 쿠폰 {@link UIView} Immersive Mode 사용 유/무 (true: USE, false: NOT_USE, none: anything)
         * @return Builder 자체를 리턴한다.
         */
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky)
        {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Configuration 정보를 갖는 {@link CouponViewConfiguration} 객체를 반환한다.
         *
         * @return {@link CouponViewConfiguration} 객체
         */
        public CouponViewConfiguration build()
        {
            return new CouponViewConfiguration(this);
        }
    }
}

/*
 * Shows the texts passed to the setters. adjustLayout inflates the reward layout, found by name
 * through Utils, and fills the title, description and button from the stored fields. Texts set
 * after creation appear only when the layout is rebuilt on a configuration change.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * Tells the user that the review reward was given; its one button closes it.
 */
public class RewardReviewDialog extends ZalvovanDialog {
    private final Activity activity;
    /**
     * Each field stays null until its setter runs, and a null text shows as empty.
     */
    private String rewardTitle, rewardDesc, buttonClose;

    public RewardReviewDialog(Activity activity) {
        super(activity, 0);
        this.activity = activity;
    }

    public void setRewardTitle(String rewardTitle) { this.rewardTitle = rewardTitle; }
    public void setRewardDesc(String rewardDesc) { this.rewardDesc = rewardDesc; }
    public void setButtonClose(String buttonClose) { this.buttonClose = buttonClose; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustLayout();
    }

    private void adjustLayout() {
        setContentView(Utils.getLayoutId(activity, "nm_customersupport_reward_review"));
        ((TextView) findViewById(Utils.getViewId(activity, "dialog_title"))).setText(rewardTitle);
        ((TextView) findViewById(Utils.getViewId(activity, "dialog_description"))).setText(rewardDesc);
        Button close = (Button) findViewById(Utils.getViewId(activity, "dialog_confirm"));
        close.setText(buttonClose);
        close.setOnClickListener(v -> dismiss());
    }

    /**
     * The layout is inflated again on a configuration change, so the stored texts and the click
     * listener are applied to the new views.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        adjustLayout();
    }
}

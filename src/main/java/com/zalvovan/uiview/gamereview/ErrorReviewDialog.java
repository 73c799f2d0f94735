/*
 * Shows a review error dialog whose only button closes it. The layout is chosen by the current
 * orientation and chosen again on every configuration change. The activity reference is used to
 * look up resources and is cleared on dismiss.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

public class ErrorReviewDialog extends ZalvovanDialog {

    private Activity activity;

    public ErrorReviewDialog(Activity activity)
    {
        super(activity, 0);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The ColorDrawable has a zero alpha byte, so the window background is fully transparent
        // and only the inflated layout shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

        adjustLayout();
    }

    private void adjustLayout()
    {
        // portrait layout 설정
        int currentOrientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
        int layout_portrait = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_customersupport_reward_review_error_portrait");
        int layout_landscape = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_customersupport_reward_review_error_landscape");

        // Any orientation other than portrait uses the landscape layout.
        if (Configuration.ORIENTATION_PORTRAIT == currentOrientation)
        {
            setContentView(layout_portrait);

        }
        else
        {
            setContentView(layout_landscape);
        }

        Button cancelButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "dialog_confirm"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 종료만
                cancel();
                // cancel() notifies any cancel listener and closes the dialog. dismiss() then runs
                // this class's override, which clears activity.
                dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // The layout is re-inflated and the button listener reattached for the new orientation.
        adjustLayout();
    }

    @Override
    public void dismiss() {
        // The activity reference is dropped so the dialog does not keep it after closing.
        activity = null;
        super.dismiss();
    }

}

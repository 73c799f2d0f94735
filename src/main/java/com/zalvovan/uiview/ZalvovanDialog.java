package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.zalvovan.Configuration;

/**
 * Base of the SDK's dialogs: no title, a transparent window, and the owner activity's system-UI flags
 * (immersive mode) so that showing the dialog does not bring the system bars back. Theme 0 means
 * Configuration.UIVIEW_DEFAULT_THEME.
 */
public class ZalvovanDialog extends Dialog {
    private final Activity owner;

    public ZalvovanDialog(Activity activity, int theme) {
        super(activity, theme == 0 ? Configuration.UIVIEW_DEFAULT_THEME : theme);
        owner = activity;
        setOwnerActivity(activity);
        // requestWindowFeature must be called before any content is set, so it has to stay in the
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        applySystemUiVisibility();
    }

    /** Called by the owner on a configuration change; subclasses re-lay themselves out. */
    public void onConfigurationChanged() {
    }

    /** Called by the owner when it resumes: re-applies its system-UI flags. */
    public void onResume() {
        applySystemUiVisibility();
    }

    @SuppressWarnings("deprecation")
    private void applySystemUiVisibility() {
        // Either window can be null, for example before it is attached; in that case no flags are
        // copied.
        if (getWindow() == null || owner.getWindow() == null) return;
        // The dialog copies the owner's flags rather than setting its own, so it follows whatever
        // mode the activity is in at that moment.
        getWindow().getDecorView().setSystemUiVisibility(owner.getWindow().getDecorView().getSystemUiVisibility());
    }
}

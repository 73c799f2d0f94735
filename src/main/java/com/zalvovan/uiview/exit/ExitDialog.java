/*
 * A dialog shown when the user tries to leave the game. It fills an orientation-specific layout
 * with a promoted game image and close, cancel and exit buttons. The constructor parses the item
 * JSON into imageUrl, link and seq and copies the activity's system UI flags. onCreate then calls
 * adjustLayout, which inflates the layout, sizes the image view to the screen and attaches the
 * click handlers. The image comes from a file in the app's files directory named after the last
 * segment of imageUrl, the name ExitNetwork saves downloads under. If that file is absent, a
 * bundled drawable is used. Each button passes its own code to ExitLog.
 */
package com.zalvovan.uiview.exit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for exit game
 *
 */
public class ExitDialog extends Dialog {
    private static final String TAG 		= ExitDialog.class.getName();
    /**
     * null, or an empty value, makes setExitImage fall back to the bundled drawable.
     */
    private String  imageUrl  		        = null;										// Exit game information
    /**
     * An empty link makes a click on the game image do nothing.
     */
    private String  link      		        = ""; // Linked when image clicked on exitview
    /**
     * Sent to ExitLog when the view is shown and when the image is clicked. The close, exit and
     * cancel buttons send -3, -2 and -1 instead.
     */
    private int 	seq 			        = 0; // link seq

    /**
     * Assigned in onCreate and used by setDefaultExitImage to look up drawables by name.
     */
    private String currentPackageName;

    //UI
    private View.OnClickListener  closeGameListener;
    private TextView defaultTextView;
    private ImageView   gameButton;
    private Button      closeButton;
    private Button      cancelButton;
    private Button      exitButton;

    /**
     * The activity's decor flags, reapplied to the dialog whenever it regains focus so the dialog
     * keeps the activity's system bar state.
     */
    private int systemUiVisibility;
    private String gameUrl;

    private Activity activity = null;

    public ExitDialog(Activity activity, View.OnClickListener onClickListener, int theme, String jsonItemsData, String gameUrl) {
        super(activity, theme);
        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before any content is set, so it is done here rather than
            // in onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_exit_background_color"));
        }
        this.activity = activity;
        this.closeGameListener = onClickListener;
        this.gameUrl = gameUrl;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
        setExitDialogInformation(jsonItemsData);
    }

    private void setExitDialogInformation(String jsonItemsData) {

        // With null, malformed JSON or no "game" object, the fields keep their defaults: no image
        // URL, an empty link and seq 0.
        if(jsonItemsData == null) return;

        JSONObject json;
        JSONObject gameInfo;

        try {
            json = new JSONObject(jsonItemsData);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if((gameInfo = json.optJSONObject("game")) == null) return;

        // The explicit null fallback keeps a missing imgUrl as null. optString("link") yields an
        // empty string and optInt yields 0 when the key is absent.
        imageUrl  = gameInfo.optString("imgUrl", null);
        link      = gameInfo.optString("link");
        seq		  = gameInfo.optInt("seq");
    }

    private void loadLayout(Context context, boolean isPortrait) {
        String layoutName = "marblepop_exitview_landscape";
        if (isPortrait) {
            layoutName = "marblepop_exitview_portrait";
        }

        int layoutResource = Utils.getResourceId(context, "layout", layoutName);

        // Replaces the whole content, so it is safe to call again from adjustLayout on a
        // configuration change. The view fields are looked up again below.
        setContentView(layoutResource);

        gameButton = (ImageView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_gamebutton"));
        closeButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_closebutton"));
        cancelButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_cancelbutton"));
        exitButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_exitbutton"));
        defaultTextView = (TextView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_default_text"));
    }

    /**
     * Returns {width, height} of the image area. It also fixes the main column to that width with
     * weight 0, so the layout no longer divides the space by weight. The left and right blank
     * views and the main view are assumed to be children of a LinearLayout.
     */
    private float[] adjustImageViewSize(Context context, float imgWidth, float imgHeight) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int id = Utils.getResourceId(context, "id", "marblepop_exitview_left_blank");
        View leftBlankView = findViewById(id);
        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftBlankView.getLayoutParams();

        id = Utils.getResourceId(context, "id", "marblepop_exitview_right_blank");
        View rightBlankView = findViewById(id);
        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightBlankView.getLayoutParams();

        id = Utils.getResourceId(context, "id", "marblepop_exitview_mainview");
        LinearLayout mainLayout = (LinearLayout) findViewById(id);
        LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();

        float mainWeight = mainParams.weight;

        // Gives the main column its share of the screen width by weight. Example: display 1080
        // with weights left 1, main 8 and right 1 gives 1080 × 8 / 10 = 864.
        float mainViewWidth = display.getWidth() * mainWeight / (leftParams.weight + rightParams.weight + mainWeight);
        // Keeps the image's aspect ratio. A 600×400 image at width 864 gives 864 / 600 × 400 =
        // 576.
        float imageViewHeight = mainViewWidth / imgWidth * imgHeight;

        RelativeLayout.LayoutParams imgParam = (RelativeLayout.LayoutParams) gameButton.getLayoutParams();
        // The height is capped at 70% of the display height. On a display 1920 tall the cap is
        // 1344, so the 576 from the example stays unchanged.
        if(imageViewHeight > display.getHeight() * 0.7f) {
            imageViewHeight = display.getHeight() * 0.7f;
        }

        imgParam.height = (int) imageViewHeight;
        gameButton.setLayoutParams(imgParam);

        mainParams.width = (int) mainViewWidth;
        mainParams.weight = 0f;
        mainLayout.setLayoutParams(mainParams);

        Log.d(TAG, "imageWidth: " + imgWidth + ", imageHeight: " + imgHeight);
        Log.d(TAG, "mainViewWidth: " + mainViewWidth + ", mainViewHeight: " + imageViewHeight);

        return new float[]{mainViewWidth, imageViewHeight};
    }

    /**
     * Returns the largest power of two that keeps the decoded image at least as large as the
     * requested size. options must already hold outWidth and outHeight from a bounds-only decode.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images no larger than the request are decoded at full size, with sample size 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.d(TAG, "image SampleSize: " + inSampleSize);
        return inSampleSize;
    }

    private void setExitImage(String imageUrl, boolean isPortrait) {
        Context context = activity.getApplicationContext();

        if (TextUtils.isEmpty(imageUrl)) {
            Log.d(TAG, "imageUrl is empty. use default image");
            setDefaultExitImage(isPortrait);
            // The image area is sized from the bundled drawable's intrinsic size.
            adjustImageViewSize(context, gameButton.getDrawable().getIntrinsicWidth(), gameButton.getDrawable().getIntrinsicHeight());
            return;
        }

        int index = imageUrl.lastIndexOf('/');
        // The file name is the part after the last '/'. "a/b/c.jpg" gives "c.jpg", and a URL with
        // no '/' is used whole. This matches the name ExitNetwork.saveBitmapToFile writes to.
        String fileName = imageUrl.substring(index+1);

        File file = new File(context.getFilesDir(), fileName);
        if(file.exists()) {
            //Set the image file that is stored at local file system
            Log.d(TAG, "use saved image");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight without allocating pixels. Those
            // values size the view and choose the sample size before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(context.getFilesDir()+ "/" + fileName, options);
            float[] imageSize = adjustImageViewSize(context, options.outWidth, options.outHeight);
            options.inSampleSize = calculateInSampleSize(options, imageSize[0], imageSize[1]);

            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName, options);
            // The default text is hidden only when a downloaded image is shown, not when a bundled
            // drawable is used.
            defaultTextView.setVisibility(View.INVISIBLE);
            gameButton.setImageBitmap(bitmap);

        } else {
            Log.d(TAG, "image was not saved. use default image");
            //Set the image file that is integrated in the App.
            setDefaultExitImage(isPortrait);
            adjustImageViewSize(context, gameButton.getDrawable().getIntrinsicWidth(), gameButton.getDrawable().getIntrinsicHeight());
        }
    }

    private void setDefaultExitImage(boolean isPortrait) {
        String drawableName = "marblepop_exit_default_game_landscape";
        if (isPortrait) {
            drawableName = "marblepop_exit_default_game_portrait";
        }
        // currentPackageName is set in onCreate, so this lookup works only once onCreate has run.
        int drawableId = activity.getResources().getIdentifier(drawableName, "drawable", currentPackageName);
        Drawable drawable = activity.getResources().getDrawable(drawableId);
        gameButton.setImageDrawable(drawable);
    }

    /**
     * Dialog create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before adjustLayout, because the default image lookup in setDefaultExitImage
        // depends on it.
        currentPackageName = activity.getPackageName();

        adjustLayout();

        ExitLog.showExitView(seq);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Window window = getWindow();
            if(window != null) {
                View decorView = window.getDecorView();
                if(decorView != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Reapplies the activity's flags on focus regain, since the system can
                        // clear them while the dialog is shown.
                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            }
        }
    }

    private void adjustLayout() {
        int orientation = activity.getResources().getConfiguration().orientation;
        // Orientations other than portrait, including undefined, get the landscape layout and
        // image.
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        loadLayout(activity.getApplicationContext(), isPortrait);
        // Has to follow loadLayout, because setExitImage uses the gameButton and defaultTextView
        // fields that loadLayout fills.
        setExitImage(imageUrl, isPortrait);

        // Set x button event
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExitLog.clickExitView(-3);
                ExitDialog.this.cancel();
            }
        });

        // Exit Game button
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "User clicked : close game");
                ExitLog.exitGame(-2);
                // The exit action itself is left to the listener given to the constructor; the
                // dialog does not dismiss itself here.
                closeGameListener.onClick(v);
            }
        });

        // Game Image
        gameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "User clicked : game button");

                if (TextUtils.isEmpty(link)) {
                    return;
                }

                ExitLog.clickExitView(seq);

                if (link.contains("http://[run]")) {
                    String scheme = link.substring(12);
                    DialogUtility.showRunorInstallGame(activity, gameUrl, scheme, 0, null);
                } else {
                    //Otherwise open the link with a view intent.
                    try{
                        // startActivity throws if no app handles the URI. The exception is caught
                        // and printed, and the dialog stays open.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        activity.startActivity(intent);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });

        // Cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "User clicked : cancel button");
                ExitLog.clickExitView(-1);
                ExitDialog.this.cancel();
            }
        });

    }

    /**
     * Rebuilds the layout for the current orientation. setContentView replaces the views, and
     * adjustLayout attaches all listeners again.
     */
    public void onConfigurationChanged() {
        adjustLayout();
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        // Turns a null link into an empty string, so a later click on the image sees no link.
        if(link == null) {
            link = "";
        }
    }

    @Override
    public void show() {
        Log.d(TAG, "exitView opend");
        super.show();
    }

    @Override
    public void dismiss() {
        Log.d(TAG, "exitView closed");
        super.dismiss();
    }
}

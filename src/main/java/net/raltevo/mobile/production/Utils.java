package net.raltevo.mobile.production;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.raltevo.mobile.settings.AppCompatPreferenceActivity;

/**
 * Static helpers shared by activities for system UI, action bar setup and dp-to-pixel conversion.
 */
public class Utils {

    /**
     * Works on the window's decor view, so the flags cover the whole window rather than one child
     * view.
     */
    public static void makeFullScreen(Activity activity) {
        
        View view = activity.getWindow().getDecorView();
        makeFullScreen(view);
        
    }

    public static void makeFullScreen(View view) {
        
        // Sticky immersive mode hides the navigation bar; a swipe from the screen edge shows it
        // only briefly before it hides again.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        view.setSystemUiVisibility(uiOptions);

    }

    public static void hideUi(Activity activity) {

        View view = activity.getWindow().getDecorView();
        hideUi(view);
        
    }

    public static void hideUi(View view) {
        
        // Only the sticky flag is set, so this call hides no bar by itself; it replaces any flags
        // set earlier, including those from makeFullScreen.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        view.setSystemUiVisibility(uiOptions);

    }

    /**
     * Set up the {@link ActionBar}, if the API is available.
     */
    public static void setupActionBar(AppCompatActivity activity) {
        
        ActionBar actionBar = activity.getSupportActionBar();
        setupActionBar(actionBar);
        
    }
    
    public static void setupActionBar(AppCompatPreferenceActivity activity) {

        ActionBar actionBar = activity.getSupportActionBar();
        setupActionBar(actionBar);

    }
    
    /**
     * The action bar is null when the activity's theme has none, and then nothing is changed.
     */
    public static void setupActionBar(ActionBar actionBar) {
        
        // Show the Up button in the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
    }
    
    /**
     * This method converts dp unit to equivalent pixels using context.
     * 
     * @param dp      A value in dp (density independent pixels) unit which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density where one dp equals one pixel; for example, 10 dp at 480
        // dpi gives 10 * 3 = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
}

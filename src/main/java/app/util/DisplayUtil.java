/*
 * Static display helpers that read from the Context and WindowManager stored by init, which must
 * run before any method that uses them. They convert between dp and pixels via display density,
 * look up the status bar height from a system dimension resource, and measure the screen and
 * views. The screen size getters share cachedWidth and cachedHeight, which hold portrait values
 * with the shorter side as width. A cached 0 means not yet filled, and forceRefresh bypasses the
 * cache and returns the raw current size without storing it.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class DisplayUtil {
    static Context appContext;
    static WindowManager windowManager;
    static int  cachedWidth;
    static int  cachedHeight;

    public static void init(Context context ) {
        appContext = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static int PixelFromDP( float dp ) {
        final float scale = appContext.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: 10dp at density 1.5 gives 15, and 10.5dp gives 15.75,
        // cut to 15.
        return (int)(dp * scale);
    }

    public static float DPFromPixel( int px ) {
        final float scale = appContext.getResources().getDisplayMetrics().density;
        // Float division: 15px at density 1.5 gives 10.0.
        return px / scale;
    }

    public static boolean isKorean( final Context context ) {
        // Locale.KOREAN prints as "ko", so only the language code is compared and the country is
        // ignored.
        return (Locale.KOREAN.toString().equals(context.getResources().getConfiguration().locale.getLanguage()) );
    }

    public static boolean isAboveKikat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // The platform dimension is looked up by name; if it is absent the identifier is 0 and the
        // result stays 0.
        int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // getStatusBarHeight()와 같지만, 안드로이드 4.4 이전 버젼에서는 항상 0을 돌려줍니다.
    public static int getPopupThemePaddingTop() {
    	int result = 0;

    	// 안드로이드 4.4 이전 버젼은, 바로 return 합니다.
    	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
            return result;

        int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getDisplayWidth( boolean forceRefresh ) {
        // A cached 0 counts as unset, so the display is queried again.
        if( forceRefresh == false && cachedWidth != 0 )
            return cachedWidth;

        Point screenSize = new Point();
        Display display = windowManager.getDefaultDisplay();
        try {
            // Display.getSize exists from API 13; on older systems the call fails and the older
            // getWidth/getHeight values are used instead.
            display.getSize(screenSize);
        }
        catch( Throwable ex ){
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }

        if( forceRefresh == false ) {
            // In landscape, for example 1920x1080, the shorter side 1080 is cached and returned as
            // the width.
            if( screenSize.x > screenSize.y ) {
                cachedWidth = screenSize.y;
                return screenSize.y;
            }
            cachedWidth = screenSize.x;
        }
        return screenSize.x;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getDisplayHeight( boolean forceRefresh ) {
        if( forceRefresh == false && cachedHeight != 0 )
            return cachedHeight;

        Point screenSize = new Point();
        Display display = windowManager.getDefaultDisplay();
        try {
            display.getSize(screenSize);
        }
        catch( Throwable ex ){
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        if( forceRefresh == false ) {
            // In landscape, for example 1920x1080, the longer side 1920 is used as the height,
            // matching the width getter's portrait rule.
            if( screenSize.x > screenSize.y ) {
                cachedHeight = screenSize.x;
                return screenSize.x;
            }
            cachedHeight = screenSize.y;
        }
        return screenSize.y;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getDisplaySize( boolean forceRefresh ) {
        Point screenSize = new Point();
        // Both caches must be set; a new Point is returned each time, so callers may change it
        // freely.
        if( forceRefresh == false && cachedWidth != 0 && cachedHeight != 0 ) {
            screenSize.x = cachedWidth;
            screenSize.y = cachedHeight;
            return screenSize;
        }

        Display display = windowManager.getDefaultDisplay();
        try {
            display.getSize(screenSize);
        }
        catch( Throwable ex ){
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        if( forceRefresh == false ) {
            // Swaps a landscape reading into portrait order before caching, so 1920x1080 is stored
            // and returned as 1080x1920.
            if( screenSize.x > screenSize.y ) {
                int temp = screenSize.x;
                screenSize.x = screenSize.y;
                screenSize.y = temp;
            }
            cachedWidth = screenSize.x;
            cachedHeight = screenSize.y;
        }
        return screenSize;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void getDisplaySize( Point pt ) {
        Display display = windowManager.getDefaultDisplay();
        try {
            display.getSize(pt);
        }
        catch( Throwable ex ){
            pt.x = display.getWidth();
            pt.y = display.getHeight();
        }
    }

    // 최대 100000 픽셀 범위 안에서 View 를 측정한 크기를 돌려준다.
    public static Point getViewSize(View view)
    {
        // AT_MOST lets the view size itself up to the bound in both directions.
        final int maxSize = View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST);

        view.measure(maxSize, maxSize);

        return new Point( view.getMeasuredWidth(), view.getMeasuredHeight() );
    }
}

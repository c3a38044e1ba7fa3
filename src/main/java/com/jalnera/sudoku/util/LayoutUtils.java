/*
 * Decides from the screen size which full-screen modes the game uses and writes the answers into
 * static flags on MainActivity. updateLayoutFlags measures the display and sets the flags from
 * pixel and dp thresholds. Only while the in-game flag is false does it run needsFullScreen, which
 * models the board as nine cells plus padding after taking off the action bar, navigation bar,
 * side margin and a 25 dp strip. The helpers read bar heights and margins from resources and theme
 * and fall back to 0 or a default when a lookup fails.
 */
package com.jalnera.sudoku.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.jalnera.sudoku.R;
import com.jalnera.sudoku.ui.MainActivity;

public final class LayoutUtils {
	public static void updateLayoutFlags(Activity activity, boolean isSubPuzzle, boolean isMenu, boolean showBottomBanner) {
		final WindowManager wm = activity.getWindowManager();
		if(wm == null) {
			return;
		}
    	final Display display = wm.getDefaultDisplay();
    	if(display == null) {
    		return;
    	}
		final int height = display.getHeight();
		final int width = display.getWidth();
		// w is the longer display side and h the shorter, so the tests below do not depend on
		// orientation.
		final int w = Math.max(width, height);
		final int h = Math.min(width, height);
		final float scale = activity.getResources().getDisplayMetrics().density;
		// Example: a 480x800 pixel screen at density 1.5 gives dipw 533.3, so fullScreen and the
		// width test for fullScreenInGame are both false and the board check decides.
		MainActivity.fullScreenOverride = (h <= 240);
		final float dipw = w / scale;
		MainActivity.fullScreen = (dipw < 480f);
		// fullScreenInGame is only raised here and never cleared in this method, so once true it
		// stays true across later calls.
		if(!MainActivity.fullScreenInGame) {
			MainActivity.fullScreenInGame = (dipw <= 520f);
			MainActivity.fullScreenInGame = MainActivity.fullScreenInGame || needsFullScreen(scale, activity, height, width, isSubPuzzle, isMenu, showBottomBanner);
		}
	}
	
	private static boolean isLargeScreen(final Context context) {
    	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	private static int getNavigationBarHeight(final Context c) {
		try {
		    Resources resources = c.getResources();
		    boolean hasNavigationBar = false;
		    // The system bool config_showNavigationBar is used when present; otherwise a bar is
		    // assumed whenever the device lacks a hardware back or home key.
		    final int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		    if (id > 0) {
		        hasNavigationBar = resources.getBoolean(id);
		    } else {
		        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		        hasNavigationBar = !hasBackKey || !hasHomeKey;
		    }
		    if(hasNavigationBar) {
		        int orientation = resources.getConfiguration().orientation;
		        // In landscape, large screens read navigation_bar_height_landscape and smaller
		        // ones navigation_bar_width; a dimension that does not exist yields 0.
		        int resourceId = isLargeScreen(c) ? (resources.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT) ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android")) : (resources.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT) ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android"));
		        return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
		    } else {
		        return 0;
		    }
		} catch(Throwable t) {}
		return 0;
	}
	
	private static int getActionBarHeight(final Context c) {
		try {
			final TypedValue tv = new TypedValue();
			// The attribute is resolved through the theme and converted to pixels with the display
			// metrics; an unresolved attribute or any error gives 0.
			if(c.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				return TypedValue.complexToDimensionPixelSize(tv.data, c.getResources().getDisplayMetrics());
			}
		} catch(Throwable t) {
			
		}
		return 0;
	}

    private static boolean needsFullScreen(final float scale, final Activity activity, int height, int width,
                                           boolean isSubPuzzle, boolean isMenu, boolean showBottomBanner) {
    	// All sizes here are pixels; dp values are converted with the density and rounded up.
    	final int dp25 = (int)Math.ceil(25.0f * scale);
    	int actionBarHeight = getActionBarHeight(activity);
    	final int navBarHeight = getNavigationBarHeight(activity);
    	final int sideMargin = isMenu ? (int)Math.ceil(getSideMarginDp(activity) * scale) : 0;	
		boolean portrait = (height > width);
		// In landscape the action bar counts as 7/6 of its height on non-large screens, and a
		// navigation bar either trims the width by about 1 percent or, on large screens, moves
		// navBarHeight from width to height.
		if(!portrait) {
			if(!isLargeScreen(activity)) {
				actionBarHeight = (int)(actionBarHeight * 1.1666666666666667);
			}
			if(navBarHeight > 0) {
				if(!isLargeScreen(activity)) {
					width = (int)(width * 0.9899665551839465);
				} else {
					width -= navBarHeight;
					height += navBarHeight;
				}
			}
			portrait = true;
		} else {
			// swap so that width holds the longer side
			final int tmp = width;
			width = height;
			height = tmp;
		}
		// boardSpace is what the long side leaves after the action bar, the side margin and 25 dp;
		// size is the smaller of it and the short side, and sizeMax the larger.
		int boardSpace = width - (actionBarHeight + sideMargin + dp25);
		float size;
		float sizeMax;
		if(boardSpace > height) {
			size = height;
			sizeMax = boardSpace;
		} else {
			size = boardSpace;
			sizeMax = height;
		}
		float step = size / 9f;
		// A sub-puzzle needs 11.5 cells along the longer side, so size drops one cell at a time.
		// Example: size 900 with sizeMax 1000 goes 900, 800, 711.1, where step 79 gives 908.6,
		// which fits.
		while(isSubPuzzle && step * 11.5 > sizeMax) {
			size -= step;
			step = size / 9f;
		}
		// Padding is a quarter cell for sub-puzzles and for menus with a bottom banner, otherwise
		// 1/144 of the board; a result of zero becomes 2 pixels.
		float padding = ((isMenu && showBottomBanner) || isSubPuzzle) ? (step / 4f) : (size / 144f);
		if(padding == 0) {
			padding = 2;
		}
		if(isMenu || isSubPuzzle) {
			if(isSubPuzzle && portrait) {
				final float space = boardSpace;
				final float padding3 = padding * 3f;
				// x1 is half the long-side space left after nine cells and three paddings; x2 is
				// one of six equal parts of the short side after seven paddings.
				float x1 = (space - step * 9f - padding3) / 2f;
				final float shortSide = height;
				float x2 = (shortSide - padding * 7f) / 6f;
				// When x1 is not larger than x2, the surplus goes into the padding and x2 shrinks
				// to x1; otherwise the board space loses two x2 strips and three paddings and the
				// cell size is recomputed from the smaller side.
				if(!(x1 > x2) && !MainActivity.fullScreenInGame) {
					padding += (x2 - x1) * 6f / 7f;
					x2 = x1;
				} else {
					if(portrait) {
						boardSpace = (int)(space - x2 * 2f - padding3);
					} else {
						height = (int)(shortSide - x2 * 2f - padding3);
					}
					step = (boardSpace > height ? (float)height : boardSpace) / 9f;
				}
				// Full screen is needed when two thirds of a third of the long-side space left
				// after nine cells and two x2 strips is below the padding.
				if((space - step * 9f - x2 * 2f) / 3f * 2f < padding) {
					return true;
				}
			}
		}
		return false;
    }
    
    private static int getSideMarginDp (final Context activity) {
    	// Widths of 728 dp and 480 dp select side margins of 90 and 60 dp; anything smaller gets
    	// 50.
    	if(isWidthAtLeast(activity, 728)) {
    		return 90;
    	} else if(isWidthAtLeast(activity, 480)) {
    		return 60;
    	} else {
    		return 50;
    	}
    }
    
    private static boolean isWidthAtLeast(final Context c, final int widthDp) {
    	final DisplayMetrics metrics = c
                .getResources()
                .getDisplayMetrics();
        if(metrics != null) {
        	final int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, metrics);
        	// In landscape the short side is scaled by 11/10 in integer arithmetic. Example:
        	// 1920x1080 at density 3 gives 1188 pixels against 2184 for 728 dp and 1440 for 480
        	// dp, so the margin is 50.
        	if(metrics.widthPixels < metrics.heightPixels) {
                return (metrics.widthPixels >= w);
            } else {
            	return ((metrics.heightPixels * 11/10) >= w);
            }
        } else {
        	// Without metrics, only widths up to 320 dp count as reached, so getSideMarginDp falls
        	// back to 50.
        	return (widthDp <= 320);
        }
    }
}

/*
 * Gives the app a banner-ad interface that does nothing: every method has an empty body or returns
 * a fixed value, and the class keeps no state.
 */
package com.jalnera.sudoku.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class AdBanner {
	/**
	 * Both layout parameter constants are null, so any caller reading them has to handle null.
	 */
	public static final RelativeLayout.LayoutParams portraitParams = null;
	public static final RelativeLayout.LayoutParams landscapeParams = null;

	public static void applyMargins(int topMargin, boolean centerHorizontally, int bottomMargin) {
	}

	public static void applyLayout(Activity activity, int desiredPosition, boolean applyOverlay,
			boolean applyInTitle) {
	}

	public static void initAd(Activity activity) {
	}

	public static void resumeAd(final Activity activity) {
	}

	public static void pauseAd(final Activity activity) {
	}

	/**
	 * No ad is ever reported as showing or loaded, so callers that check these first skip any ad
	 * handling.
	 */
	public static boolean isAdShowing(Activity activity) {
		return false;
	}

	public static void hideAd() {
	}

	public static boolean isAdLoaded() {
		return false;
	}

	public void start() {
	}

	public void setVisibility(int visibility) {
	}

	public void setSize(int width, int height) {
	}

	public void setBounds(int l, int t, int r, int b, Object object) {
	}

	public ViewParent getParentView() {
		return null;
	}

	public void attach(Activity ad) {
	}

	public void setEnabled(boolean enable) {
	}

	public boolean addTo(ViewGroup parent) {
		return false;
	}

	public void stop() {
	}

	public void removeFrom(ViewGroup parent) {

	}

	public void pause() {
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * isReady answers true while isDisabled also answers true, and both size getters give -1, so
	 * callers get a fixed answer without waiting on any load.
	 */
	public boolean isReady() {
		return true;
	}

	public boolean isFullscreen() {
		return false;
	}

	public int getAdHeight() {
		return -1;
	}

	public int getAdWidth() {
		return -1;
	}

	public boolean isDisabled() {
		return true;
	}

	public void setMaxSize(int width, int height) {
	}
}

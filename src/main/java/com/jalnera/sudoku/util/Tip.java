/*
 * Defines one-off hint messages and shows them as a long Snackbar. Each tip has a count of
 * remaining showings, saved by name through saveAll and loadAll, and a shown flag kept only in
 * memory, so a tip is offered at most once per process and at most timesLeft times across runs.
 */
package com.jalnera.sudoku.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;

import com.jalnera.sudoku.R;

public enum Tip {
	SPLASH_SCREEN_SKIP(R.string.tip_splash_screen_skip),
	GAME_BOARD_POP_UP_TRANSPARENCY(R.string.tip_game_board_pop_up_transparency,1),
	GAME_BOARD_SHOW_DIGITS(R.string.tip_game_board_pop_up_subscript_digits,1),
	GAME_BOARD_PATTERN(R.string.tip_game_board_pattern,1),
	GAME_BOARD_PENCIL_AUTO_FILL(R.string.tip_game_board_pencil_auto_fill),
	GAME_BOARD_CELL_HIGHLIGHT(R.string.tip_game_board_cell_highlight),
	AD_CHOICE(R.string.tip_ad_choice);
	/**
	 * Shared by all tips, so showing one tip dismisses the one on screen.
	 */
	private static Snackbar snackbar;
	private int messageId;
	private int timesLeft;
	private boolean shown = false;

	private Tip(int messageId) {
		// Tips declared without a count may be shown twice; those passing 1 only once.
		this(messageId, 2);
	}

	private Tip(int messageId, int timesLeft) {
		this.messageId = messageId;
		this.timesLeft = timesLeft;
	}

	public boolean showIfAllowed(Activity activity) {
		// Once asked, a tip is marked shown even when its count is used up, so later calls return
		// false without checking the count.
		if(!shown) {
			if(timesLeft > 0) {
				shown = true;
				--timesLeft;
				dismissSnackbar();
				snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), messageId, Snackbar.LENGTH_LONG);
				snackbar.show();
				return true;
			} else {
				shown = true;
			}
		}
		return false;
	}

	public boolean isAvailable() {
		return true;
	}

	public void disable() {
		shown = true;
		// -1 is saved by saveAll and read back by loadAll, so a disabled tip stays off after a
		// restart.
		timesLeft = -1;
	}

	public void disableIfShown() {
		if(shown) {
			disable();
		}
	}

	@Override
	public String toString() {
		return super.toString() + " - [times left to show: " + timesLeft + "]";
	}

	public static void dismissSnackbar() {
		if(snackbar != null) {
			snackbar.dismiss();
		}
	}

	public static void saveAll(SharedPreferences.Editor editor) {
		for(Tip tip:Tip.values()) {
			editor.putInt(tip.name(), tip.timesLeft);
		}
	}

	public static void loadAll(SharedPreferences sp) {
		for(Tip tip:Tip.values()) {
			// A missing key keeps the constant's current count as the default.
			tip.timesLeft = sp.getInt(tip.name(), tip.timesLeft);
		}
	}
}

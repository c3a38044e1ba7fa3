/*
 * Variant of the main activity that turns off both interstitial and banner ads and reports
 * application id 21.
 */
package com.jalnera.sudoku;

import com.jalnera.sudoku.ui.MainActivity;

public class MobileSudokuPremium extends MainActivity {
	
	@Override
	protected boolean isAdStyleInterstitial(){return false;}
	@Override
	protected boolean isAdStyleBanner(){return false;}
	@Override
	public int getAppId(){return 21;}
}

/*
 * Reads the system font level from the configuration's uiMode and caches it as one of three
 * indexes. Until initFontMode runs, getFontSize returns the standard index.
 */
package com.mi.vtalk.business.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public class TextSizeUtils {
	public static final int fontSizeBig = 0;
	public static final int fontSizeMiddle = 1;
	public static final int fontSizeStandard = 2;

	public static int fontSizeIndex = fontSizeStandard;
	
	public static void initFontMode(){
		Configuration config = Resources.getSystem().getConfiguration();
		int index = fontSizeStandard;
		// the system font level is kept in the low bits of uiMode
		switch (config.uiMode & 0xf) {
		case 12:
			index = fontSizeStandard;
			break;
		case 13:
			index = fontSizeMiddle;
			break;
		case 11:
		case 14:
		case 15:
			index = fontSizeBig;
			break;
		default:
			if (config.uiMode == 17){
				index = fontSizeStandard;
			}
			break;
		}
		fontSizeIndex = index;
	}
	
	public static int getFontSize(){
		return fontSizeIndex;
	}
}

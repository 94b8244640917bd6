/*
 * Formats a byte count as whole kilobytes, or from 1024 KB upward as megabytes rounded half-up to
 * two decimals; for example, 1572864 bytes gives 1536 KB and then "1.5MB".
 */
package com.mi.vtalk.business.activity;

import java.math.BigDecimal;

public class ShowPicToSubmitOrCancel extends BaseActivity {

	public static String getFormatFileSize(long fileSize) {
		long kb = fileSize / (1024);
		String result;
		if (kb >= (1024)) {
			double mb = kb / (1024.0);
			BigDecimal bd = new BigDecimal(mb);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			result = bd.doubleValue() + "MB";
		} else {
			result = kb + "KB";
		}
		return result;
	}

	@Override
	protected String getTag() {
		return "";
	}

}

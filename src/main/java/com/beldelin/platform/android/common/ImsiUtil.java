package com.beldelin.platform.android.common;

public class ImsiUtil {

	public static boolean isStringEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * The phone-number segment (seven digits) that a China Mobile IMSI maps to, by the published
	 * IMSI-to-number-segment rule; null for other IMSIs.
	 */
	public static String getLineNumber(String imsi) {
		if (isStringEmpty(imsi) || imsi.length() < 10) {
			return null;
		}
		String plmn = imsi.substring(0, 5);
		char x = imsi.charAt(5);
		String prefix = null;
		if ("46000".equals(plmn)) {
			// 46000 H1H2H3 S H0: S 5-9 gives 13S0H1H2H3, S 0-4 gives 13(S+5)H0H1H2H3
			int s = imsi.charAt(8) - '0';
			return s >= 5 ? "13" + s + "0" + imsi.substring(5, 8)
					: "13" + (s + 5) + imsi.charAt(9) + imsi.substring(5, 8);
		} else if ("46002".equals(plmn)) {
			prefix = segment(x, "0134", "1151", "2152", "3150", "5188", "6187", "7157", "8158", "9159");
		} else if ("46007".equals(plmn)) {
			prefix = segment(x, "7157", "8188", "9147");
		}
		return prefix == null ? null : prefix + imsi.substring(6, 10);
	}

	// Each entry is the IMSI digit followed by the number prefix it stands for
	private static String segment(char digit, String... entries) {
		for (String entry : entries) {
			if (entry.charAt(0) == digit) {
				return entry.substring(1);
			}
		}
		return null;
	}
}

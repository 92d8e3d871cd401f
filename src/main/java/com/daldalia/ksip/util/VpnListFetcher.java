/*
 * Creates an HH:mm:ss formatter fixed to UTC in its constructor, so any time it formats shows in
 * UTC rather than device time.
 */
package com.daldalia.ksip.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class VpnListFetcher {

	private SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss");

	public VpnListFetcher() {
		Calendar.getInstance();
		System.currentTimeMillis();
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}

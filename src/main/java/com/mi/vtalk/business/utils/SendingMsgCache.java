/*
 * Keeps the start time of each message being sent, keyed by message id, in a synchronized static
 * map; remove takes the entry out and reports it to the MiLink monitor.
 */
package com.mi.vtalk.business.utils;

import com.mi.vtalk.log.VoipLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SendingMsgCache {
	private static String TAG = "SendingMsgCache";
	private static Map<String, Long> sSendingMsg = Collections
			.synchronizedMap(new HashMap<String, Long>());

	public static void put(String id, Long startTime) {
		sSendingMsg.put(id, startTime);
	}

	public static Long get(String id) {
		return sSendingMsg.get(id);
	}

	public static void remove(String id, boolean isOnline, boolean isSuccess) {
		if (sSendingMsg.containsKey(id)) {
			// Result code 0 means success and -9999 failure; the removed start time is the send
			// timestamp and now is the response timestamp.
			StatisticUtils.addToMiLinkMonitor(isOnline ? StatisticKey.SENDING_MESSAGE_ONLINE : StatisticKey.SENDING_MESSAGE, isSuccess ? 0 : -9999, sSendingMsg.remove(id), System.currentTimeMillis());
			VoipLog.d(TAG, id + " isOnline=" + isOnline + " isSuccess="+isSuccess);
		} else {
			VoipLog.d(TAG, id + " not contain");
		}
	}
}

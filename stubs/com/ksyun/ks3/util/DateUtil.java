// Stand-in for the cloud-storage SDK's DateUtil (com.ksyun.ks3.util): the current time as the
// HTTP date (RFC 1123, GMT) that an upload request is signed with.
package com.ksyun.ks3.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    public static String GetUTCTime() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}

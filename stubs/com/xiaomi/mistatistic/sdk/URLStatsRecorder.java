// Stand-in for the statistics SDK's URLStatsRecorder (com.xiaomi.mistatistic.sdk): HTTP calls are
// not watched here; the filter is only kept.
package com.xiaomi.mistatistic.sdk;

import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;

public class URLStatsRecorder {
    private static HttpEventFilter sEventFilter;

    public static void enableAutoRecord() {
    }

    public static void setEventFilter(HttpEventFilter filter) {
        sEventFilter = filter;
    }
}

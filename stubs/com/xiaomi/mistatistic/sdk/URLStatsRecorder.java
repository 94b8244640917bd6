// Stand-in for the statistics SDK's URLStatsRecorder (com.xiaomi.mistatistic.sdk): HTTP calls are
// not watched here, and the filter is not kept.
package com.xiaomi.mistatistic.sdk;

import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;

public class URLStatsRecorder {
    public static void enableAutoRecord() {
    }

    public static void setEventFilter(HttpEventFilter filter) {
    }
}

// Stand-in for the statistics SDK's HttpEventFilter (com.xiaomi.mistatistic.sdk): decides which
// recorded HTTP events are kept (null drops one).
package com.xiaomi.mistatistic.sdk.controller;

import com.xiaomi.mistatistic.sdk.data.HttpEvent;

public interface HttpEventFilter {
    HttpEvent onEvent(HttpEvent event);
}

// Stand-in for the statistics SDK's HttpEvent (com.xiaomi.mistatistic.sdk): one recorded HTTP
// call; the app only passes it through.
package com.xiaomi.mistatistic.sdk.data;

public class HttpEvent {
}

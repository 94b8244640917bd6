/*
 * Bare mutable holder whose fields code in this package sets directly.
 */
package com.mi.vtalk.business.utils;

/**
 * 链接转换所需的字段：链接地址及其起止位置
 */
class LinkSpec {
    String url;
    int start;
    int end;
}

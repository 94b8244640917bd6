/*
 * Callback for reporting that a preference item changed, returning a boolean.
 */
package com.mi.vtalk.business.fragment;

public interface PreferenceListener {
    /**
     * 当对应的偏好设置项被修改的时候回调
     */
    public boolean onPreferenceChanged();
}

/*
 * Callback for passing a fragment's result, request code, result code and Bundle, to a listener.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;

public interface FragmentDataListener {
    public void onFragmentResult(int requestCode, int resultCode, Bundle data);
}

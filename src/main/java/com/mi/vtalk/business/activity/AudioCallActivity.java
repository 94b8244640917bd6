package com.mi.vtalk.business.activity;

import android.app.Activity;

/**
 * 音频通话界面
 */
public class AudioCallActivity extends Activity{
}

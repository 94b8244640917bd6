package com.mi.vtalk.business.activity;

/**
 * Base of the sign-in and sign-on screens.
 */
public abstract class BaseLoginActivity extends BaseActivity {
}

package com.dorrenia.wishlocal.activity;

/**
 * A screen without the side navigation; its action bar (when it has one) leads back.
 */
public abstract class FullScreenActivity extends BaseActivity {
}

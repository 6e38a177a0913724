/*
 * Declares an empty subclass of WXCallbackActivity, inheriting all its behavior unchanged.
 */
package com.garbelia.hzfslibrary.wxapi;

import com.example.mylibrary.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}

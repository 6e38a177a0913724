/*
 * Declares an empty subclass of WXPayCallbackActivity, inheriting all its behavior unchanged.
 */
package com.garbelia.hzfslibrary.wxapi;

import com.example.mylibrary.WXPayCallbackActivity;

public class WXPayEntryActivity extends WXPayCallbackActivity {
}

/*
 * Static and null until assigned, so it must be set before paying.
 */
package config;

import app.login.ResultCallback;

/**
 * The game's callback for the WeChat payment under way; WXPayCallbackActivity answers it.
 */
public class PayConfig {
    public static ResultCallback callback;
}

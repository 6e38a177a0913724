/*
 * Keeps the game's settings in one shared static instance that the login and pay code read; each
 * field is null until set.
 */
package app.login;

import java.io.File;

/**
 * Settings that the game fills in before it starts a job.
 */
public class AppConfig {
    public static AppConfig instance = new AppConfig();

    public ResultCallback callback;
    public String phoneModel;
    public String phoneIp;
    public String channel;
    public File dir;
    public String wxAppId;
    public String wxAppSecret;
}

/*
 * Device details and result listener for a TouristUploadTask tourist login.
 */
package app.login;

public class TouristInfo {
    public String phoneModel = null;
    public String phoneIp = null;
    public ResultCallback listener;
}

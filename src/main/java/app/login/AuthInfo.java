/*
 * Holds real-name details posted by AuthUploadTask and its result listener.
 */
package app.login;

public class AuthInfo {
    public String username = null;
    public String name = null;
    public String idCard = null;
    public ResultCallback listener;
}

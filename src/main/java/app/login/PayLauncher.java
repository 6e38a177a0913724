/*
 * Fills a TouristInfo from the arguments, starts a TouristUploadTask thread, and always returns 0
 * without waiting.
 */
package app.login;

public class PayLauncher {
    public static int launch(String phoneModel, String phoneIp, ResultCallback listener){
        TouristInfo touristInfo = new TouristInfo();
        touristInfo.phoneModel = phoneModel;
        touristInfo.phoneIp = phoneIp;
        touristInfo.listener = listener;
        new Thread(new TouristUploadTask(touristInfo)).start();
        return 0;
    }
}

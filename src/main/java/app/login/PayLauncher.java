package app.login;

public class PayLauncher {
    public static int launch(String phone, String playerID, ResultCallback listener){
        TouristInfo touristInfo = new TouristInfo();
        touristInfo.phoneModel = phone;
        touristInfo.phoneIp = playerID;
        touristInfo.listener = listener;
        new Thread(new TouristUploadTask(touristInfo)).start();
        return 0;
    }
}

package io.flutter.plugins.util;

/**
 * Holds the preview image (base64 or URL) of the device being opened: CloudPhonePlugin sets it
 * before starting the player, which reads it (an intent extra would be too large for it).
 */
public class ScreenDataManager {

    private static final ScreenDataManager INSTANCE = new ScreenDataManager();
    private String screenData;

    public static ScreenDataManager getInstance() {
        return INSTANCE;
    }

    public String getScreenData() {
        return screenData;
    }

    public void setScreenData(String screenData) {
        this.screenData = screenData;
    }
}

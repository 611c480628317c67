package com.altavex.smartstreaming.exoplayer;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;

import com.altavex.smartstreaming.MMSmartStreaming;

import java.lang.ref.WeakReference;

/**
 * This class serves as a factory to create various SDK object
 */
public class MMSmartStreamingFactory {
    private static MMSmartStreamingAdapter myObj;
    private static boolean isOnloadSent = false;
    private static String deviceMarketingName = null;
    private static boolean logStackTrace = false ;

    private static String StackTraceLogTag = "MMSmartStreamingIntgr";
    private WeakReference<Context> ctx;
    private Handler mainHandler;

    int displayId;

    /**
     * Lazily caches the first instance; the check is unsynchronized, so concurrent first calls may
     * each fetch an instance, and the last assignment wins.
     */
    public static MMSmartStreamingAdapter getInstance() {
        if (myObj == null) {
            myObj = MMSmartStreamingExo3.getInstance();
        }
        return myObj;
    }

    public static String getVersion() {
        return MMSmartStreaming.getVersion();
    }


    public static void enableLogTrace(boolean mFlag) {
        logStackTrace = mFlag;
        getInstance().enableLogTrace(mFlag);
    }
    public static boolean getRegistrationStatus() { return MMSmartStreaming.getRegistrationStatus(); }

    public static void setDeviceInfo(String deviceMarketingNameNew)
    {
        deviceMarketingName = deviceMarketingNameNew ;
        getInstance().setDeviceInfo(deviceMarketingNameNew);
    }

    public static void registerMMSmartStreaming(String licenseKey, String CustId, String AppId, String AppVersion, String mmPlugin, String pluginVersion)
    {
        // "ANDROIDSDK" is inserted as the third argument, so the caller's AppId moves to the
        // fourth position of the underlying call.
        MMSmartStreaming.registerMMSmartStreaming(licenseKey, CustId, "ANDROIDSDK", AppId, AppVersion, mmPlugin, pluginVersion, true);
    }

    public static void registerMMSmartStreaming(String licenseKey, String CustId, String AppId, String AppVersion, String mmPlugin, String pluginVersion, boolean createUNPerSession)
    {
        MMSmartStreaming.registerMMSmartStreaming(licenseKey, CustId, "ANDROIDSDK", AppId, AppVersion, mmPlugin, pluginVersion, createUNPerSession);
    }


    /**
     * Static field that any factory instance overwrites through setContext, so the last caller's
     * context wins for every user.
     */
    public static Context applicationContext;


    private void reportUserInitiatedPlayback() {
        MMSmartStreaming.getInstance().reportUserInitiatedPlayback();
        // The flag is set only after the report call returns; if that call throws, the flag stays
        // false.
        isOnloadSent = true;
    }

    public void setContext(Context context) {
        applicationContext = context;
        getInstance().setContext(context);
    }

    public void getDeviceCapibilities(final DisplayManager displayManager)
    {
        MMSmartStreamingExo3.getInstance().getDeviceCapibilities(displayManager);
    }

    public void reportCustomMetadata(String contentMetadataKey, String adMetaDataValue) {
        MMSmartStreaming.getInstance().reportCustomMetadata(contentMetadataKey, adMetaDataValue);
    }
}

/*
 * Connects one Media3 ExoPlayer to the MMSmartStreaming reporting core: most public methods pass
 * their arguments straight to MMSmartStreaming, while this object keeps the player, session flags,
 * SSAI ad state and a polling timer. initializeSession resets that state, reads the media URL from
 * the player's current item, hooks a shared AnalyticsBridge listener and registers this object as
 * the core's observer. setContext reports device, HDR display and DRM details and creates
 * mainHandler, which the polling timer posts to, so it must run before polling starts. Player
 * state changes come in through reportPlayerState, which starts or stops a 500 ms position poll.
 * SSAI ad callbacks from the plugin report ad events and, through updatePlayerState, keep pause
 * and resume reports paired between the content track and the ad track.
 */
package com.altavex.smartstreaming.exoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;

import androidx.annotation.OptIn;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;

import com.altavex.qubit.ep.ContentMetadata;
import com.altavex.qubit.ep.RegisterAPI;
import com.altavex.qubit.ep.SDKExperienceProbe;
import com.altavex.smartstreaming.MMAdInfo;
import com.altavex.smartstreaming.MMAdState;
import com.altavex.smartstreaming.MMAdType;
import com.altavex.smartstreaming.MMOverridableMetric;
import com.altavex.smartstreaming.MMPlayerChunk;
import com.altavex.smartstreaming.MMPlayerState;
import com.altavex.smartstreaming.MMPresentationInfo;
import com.altavex.smartstreaming.MMQBRMode;
import com.altavex.smartstreaming.MMSSAIEventsListeners;
import com.altavex.smartstreaming.MMSmartStreaming;
import com.altavex.smartstreaming.MMSmartStreamingInitializationStatus;
import com.altavex.smartstreaming.MMSmartStreamingNowtilusSSAIPlugin;
import com.altavex.smartstreaming.MMSmartStreamingObserver;
import com.altavex.smartstreaming.mmAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;

import unnamed.AnalyticsBridge;
import unnamed.SdkHelper;
import unnamed.SdkVersionReporter;

public class MMSmartStreamingExo3 extends MMSmartStreamingAdapter implements MMSmartStreamingObserver  {

    //Singleton object implementation
    private static MMSmartStreamingExo3 myObj=null;
    /**
     * Static, so it is shared by the single instance. reportUserInitiatedPlayback sets it and
     * reset clears it; it gates the one AD_REQUEST report in onAdImpression.
     */
    private static boolean isOnloadSent= false;
    /**
     * True from an ad start or progress callback until onAdComplete; while true, updatePlayerState
     * reports pause and resume on the ad track instead of the content track.
     */
    private boolean isSSAIAdPlaying= false;
    /**
     * Last content state reported by the SSAI callbacks and updatePlayerState, used to skip
     * repeated reports; null until the first such report. reportPlayerState(boolean, Integer) does
     * not update it.
     */
    private MMPlayerState mmPreviousPlayerState=null;
    /**
     * Last ad state recorded locally: AD_PLAYING, AD_PAUSED or AD_COMPLETED; null before any ad.
     */
    private MMAdState mmPreviousAdState=null;
    /**
     * Created on demand by setNowtilusAdClient or getSSAIAdManager when still null, so an instance
     * the application assigns here is used as is.
     */
    public MMSmartStreamingNowtilusSSAIPlugin mmSmartStreamingNowtilusSSAIPlugin=null;
    /**
     * The plugin instance that already holds this object's ad listener; compared by reference to
     * attach the listener once per plugin.
     */
    private MMSmartStreamingNowtilusSSAIPlugin pluginWithListener=null;
    private boolean isAdRequestSent = false;
    /**
     * One listener instance, created on first need and added to every player given to
     * createPlayerObject or setPlayer; the polling runnable also reports positions to it.
     */
    AnalyticsBridge analyticsBridge=null;


    /**
     * Creates the instance on the first call; the constructor is private, so this is the only way
     * to get one.
     */
    public static MMSmartStreamingExo3 getInstance(){
        if (myObj == null){
            myObj = new MMSmartStreamingExo3();
        }
        return myObj;
    }

    /**
     * Set by setContext; sessionInitializationCompleted reads it, so setContext must come first.
     */
    private WeakReference<Context> ctx;
    public Context applicationContext;
    /**
     * Running total of dropped frames for the session, zeroed by reset.
     */
    private int cumulativeFramesDropped = 0;
    /**
     * Static and set through setDeviceInfo; read once when setContext reports device info.
     */
    private static String deviceMarketingName;

    private ExoPlayer playerExo = null;
    /**
     * "dash", "hls" or "mp4" once setupNowtilusAdManager has run, otherwise empty; the polling
     * runnable reads it on the main thread and reports nothing for "mp4" or empty.
     */
    volatile String streamType = "";
    private boolean isLiveFilter;
    public String vastURLfromApplication;
    /**
     * Set by setupNowtilusAdManager and cleared by reset; in polling it selects the DASH live
     * branch over the DASH VOD branch.
     */
    boolean isLive = false;
    /**
     * Null until sessionInitializationCompleted, and polling reports nothing while it is null;
     * after that it is a reusable Period that the polling runnable fills with Timeline.getPeriod.
     */
    Timeline.Period period = null;
    private boolean enablePollingSSAI;
    private String mediaUrlSSAI ="";
    private String trackingURLSSAI="";
    private boolean clientSideTrackingSSAI = true;
    private JSONArray clipsSSAI=null;
    private boolean isSetupNowtilusAdManager = false;
    /**
     * Off by default; both reportError overloads send nothing while it is false.
     */
    private boolean isCustomErrorEnabled = false;
    // method to calculate hdr capabilities for android version 10 and higher

    private static  final SparseArray<String> HDR_DESCRIPTIONS = new SparseArray<>();
    static {
        // Maps HdrCapabilities type constants to report labels; SparseArray.get returns null for a
        // type not listed here.
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_HDR10, "HDR10");
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION, "DolbyVision");
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS, "HDR10+");
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_HLG, "HLG");
    }
    /**
     * Id of the display whose HDR capabilities are checked; getDeviceCapibilities sets it, and it
     * stays 0 if no display has been seen.
     */
    int displayId;

    /**
     * Builds a comma-joined list of supported HDR types and reports it. For example, types HDR10
     * and HLG give "HDR10,HLG," and then "HDR10,HLG" once the trailing comma is cut. A display
     * with no types reports an empty string, and null capabilities report "None".
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void checkDisplayCapabilities(int displayId, DisplayManager displayManager){
        // Nothing is reported below Android 10 (API 29) or when the id no longer names a display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { return; }
        Display display = displayManager.getDisplay(displayId);
        if (display == null) { return; }
        Display.HdrCapabilities hdrCapabilities = display.getHdrCapabilities();
        String hdrText = "";
        long maxLuminance = 0;

        int apl = 0;
        if(hdrCapabilities != null){

            for (int type : hdrCapabilities.getSupportedHdrTypes()) {

                hdrText += HDR_DESCRIPTIONS.get(type) + ",";
            }

            if(hdrText != ""){
                // Drops the comma appended after the last type.
                hdrText = hdrText.substring(0,hdrText.length() - 1);
            }

            maxLuminance = (long) hdrCapabilities.getDesiredMaxLuminance();
            apl = (int) hdrCapabilities.getDesiredMaxAverageLuminance();
        }
        else {
            hdrText = "None";
        }
        SDKExperienceProbe.getInstance().reportDisplayCapabilities(hdrText);
    }


    /**
     * Starts empty and is replaced by createPlayerObject or setPlayer, then emptied again by
     * reset; every use checks get() for null, because a weak reference does not keep the player
     * alive.
     */
    WeakReference<ExoPlayer> playerSimple = new WeakReference<ExoPlayer>(null);

    /**
     * Scheme UUID passed to MediaDrm to open the DRM instance that getWVDrmInfo reads.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * Opens a MediaDrm session for WIDEVINE_UUID, reads its property strings, and passes the
     * security level, version and system id to reportDRM.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void getWVDrmInfo(){

        MediaDrm wvDRM = null;
        try {
            // Any failure here is caught and printed, including a device without Widevine support.
            // The DRM info goes out before the optional properties are read, and release() runs
            // in any case.
            wvDRM = new MediaDrm(WIDEVINE_UUID);
            wvDRM.getPropertyString("vendor");
            String drmVersion = wvDRM.getPropertyString("version");

            wvDRM.getPropertyString("description");
            wvDRM.getPropertyString("algorithms");

            String drmlevel = wvDRM.getPropertyString("securityLevel");

            String drmsystemId = wvDRM.getPropertyString("systemId");
            SDKExperienceProbe.getInstance().reportDRM(drmlevel, drmVersion, drmsystemId);
            wvDRM.getPropertyString("hdcpLevel");
            wvDRM.getPropertyString("maxHdcpLevel");
            wvDRM.getPropertyString("usageReportingSupport");
            wvDRM.getPropertyString("maxNumberOfSessions");
            wvDRM.getPropertyString("numberOfOpenSessions");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wvDRM != null)
                wvDRM.release();
        }

    }

    /**
     * Both static overloads add the fixed "ANDROIDSDK" identifier before passing the customer and
     * player details to MMSmartStreaming.
     */
    public static void registerMMSmartStreaming(final String customerId, final String customerKey, final String playerName, final String playerVersion) {
        MMSmartStreaming.registerMMSmartStreaming(customerId, customerKey, "ANDROIDSDK",playerName, playerVersion);
    }

    public static void registerMMSmartStreaming(final String customerId, final String customerKey, final String connectionUrl, final String playerName, final String playerVersion) {
        MMSmartStreaming.registerMMSmartStreaming(customerId, customerKey, "ANDROIDSDK",connectionUrl, playerName, playerVersion);
    }

    /**
     * Any exception from the core is printed and not rethrown.
     */
    public static void disableManifestsFetch(final boolean fetchFlag) {
        try {
            MMSmartStreaming.disableManifestsFetch(fetchFlag);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void updateSubscriberID(String subscriberId) {
        MMSmartStreaming.updateSubscriberID(subscriberId);
    }

    /**
     * This API is used to update subscriber ID and connection type.
     */
    public static void updateSubscriber(String subscriberId, String connectionType) {
        MMSmartStreaming.updateSubscriber(subscriberId, connectionType);
    }

    /**
     * Utility function to report track information
     */

    public static void reportTrackInfo(final String trackID, final String trackType, final boolean isAutoSelected, final boolean isDefault, String language, String label, String codecs){

        MMSmartStreaming.reportTrackInfo(trackID, trackType, isAutoSelected, isDefault, language, label, codecs);
    }


    /**
     * Keeps the current observer when null is passed. A null player leaves playerSimple empty, and
     * no listener is added.
     */
    private void createPlayerObject(ExoPlayer player, MMSmartStreamingObserver observer)
    {
        if(observer != null)
            obs = new WeakReference<>(observer);
        playerSimple = new WeakReference<>(player);
        if(playerSimple.get() != null)
        {
            if(analyticsBridge==null)
                analyticsBridge=new AnalyticsBridge();
            playerSimple.get().addAnalyticsListener(analyticsBridge);
        }
    }

    /**
     * Any failure along the media item, configuration and URI chain, such as a player with no
     * current item, is logged and returns null, which initializeSession then passes on as the URL.
     */
    private String getMediaUrl(ExoPlayer playerSimple){
        String mediaUrl = null;
        try{
            mediaUrl = playerSimple.getCurrentMediaItem().localConfiguration.uri.toString();
        }
        catch(Exception ex)
        {
            Log.e("MM11","url extracted from player is null");
        }
        return mediaUrl;
    }

    /*  Private default constructor of the class to enforce singleton behaviour  */
    private MMSmartStreamingExo3() {
    }

    /*  Includes Listeners to fetch SSAI ad manager state   */

    private void setNowtilusAdClient(){

        // Reuses an existing plugin, and adds the listener only to a plugin that doesn't have it
        // yet, so calling setupNowtilusAdManager for each content reports each ad event once.
        if(mmSmartStreamingNowtilusSSAIPlugin == null) {
            Log.i("CCCC1","creating ssai instance");
            mmSmartStreamingNowtilusSSAIPlugin = new MMSmartStreamingNowtilusSSAIPlugin();
        }

        // A new listener is built on each call, but it is attached only when the plugin differs
        // from pluginWithListener.
        MMSSAIEventsListeners ssaiListener = new MMSSAIEventsListeners() {
            public void onAdImpression(mmAd ad) {
                // AD_REQUEST is sent at most once per session, and only after user-initiated
                // playback was reported. reset() clears this flag.
                if(ad != null && ! isAdRequestSent && isOnloadSent) {
                    MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_REQUEST);
                    isAdRequestSent = true;
                }
                reportAdInfoFromAd(ad);
                MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_IMPRESSION);
            }

            // Reports the content as PAUSED once, skipping this when it is already paused, and
            // records AD_PLAYING so a later updatePlayerState can report AD_PAUSED on the ad
            // track.
            public void onAdStarted(mmAd ad) {
                if(mmPreviousPlayerState != MMPlayerState.PAUSED) {
                    mmPreviousPlayerState = MMPlayerState.PAUSED;
                    MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
                }
                mmPreviousAdState = MMAdState.AD_PLAYING;
                isSSAIAdPlaying = true;
                updatePlayerState();
                reportAdInfoFromAd(ad);
                MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_STARTED);
            }

            public void onAdFirstQuartile(mmAd ad) {
                isSSAIAdPlaying = true;
                updatePlayerState();
                MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_FIRST_QUARTILE);
            }

            public void onAdMidpoint(mmAd ad) {
                isSSAIAdPlaying = true;
                updatePlayerState();
                MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_MIDPOINT);
            }

            public void onAdThirdQuartile(mmAd ad) {
                updatePlayerState();
                MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_THIRD_QUARTILE);
            }

            // Ad duration is in seconds and converted to ms, so 15 becomes 15000; a zero or
            // negative duration is not reported. isSSAIAdPlaying is cleared before the final
            // updatePlayerState, so that check goes to the content track. Content goes back to
            // PLAYING only when it was left PAUSED.
            public void onAdComplete(mmAd ad) {
                if(ad != null && ad.adDuration > 0) {
                    MMSmartStreaming.getInstance().reportAdPlaybackTime(ad.adDuration * 1000);
                }

                MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_COMPLETED);
                isSSAIAdPlaying = false;
                mmPreviousAdState = MMAdState.AD_COMPLETED;
                if(mmPreviousPlayerState == MMPlayerState.PAUSED) {
                    mmPreviousPlayerState = MMPlayerState.PLAYING;
                    MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
                }
                updatePlayerState();
            }

            // Reports the ad position in ms, so 7 s becomes 7000; negative values are skipped.
            public void onAdProgress(mmAd ad) {
                isSSAIAdPlaying = true;
                if(ad != null) {
                    long ct = ad.getAdCurrentPlaybackTimeInSec();
                    if(ct >= 0) {
                        MMSmartStreaming.getInstance().reportAdPlaybackTime(ct * 1000);  //Converting to milliseconds
                    }
                }
                updatePlayerState();
            }

            // Duration goes from seconds to ms. Position "PRE" maps to "pre" and "POST" to "post";
            // any other value, including "MID", maps to "mid".
            public void reportAdInfoFromAd(mmAd ad){
                if(ad != null) {
                    MMAdInfo adinfo = new MMAdInfo();
                    adinfo.adClient = "mmAds-Nowtilus";
                    adinfo.adType = MMAdType.AD_LINEAR;
                    adinfo.adID = ad.getAdId();
                    adinfo.adDuration = ad.getAdDuration() * 1000;
                    adinfo.adCreativeType = ad.getStreamType();
                    adinfo.adServer = ad.getAdServer();
                    adinfo.setSSAI(true);

                    String position = ad.getPosition();
                    if(position.equals("PRE")) {
                        adinfo.adPosition = "pre";
                    }
                    else if(position.equals("POST")) {
                        adinfo.adPosition = "post";
                    }
                    else {
                        adinfo.adPosition = "mid";
                    }

                    MMSmartStreaming.getInstance().reportAdInfo(adinfo);
                }
            }
        };
        // Attaches the listener only if this plugin has not received one yet, so each ad event is
        // reported once.
        if(mmSmartStreamingNowtilusSSAIPlugin!=null && pluginWithListener != mmSmartStreamingNowtilusSSAIPlugin) {
            mmSmartStreamingNowtilusSSAIPlugin.addListener(ssaiListener);
            pluginWithListener = mmSmartStreamingNowtilusSSAIPlugin;
        }
    }

    /**
     * Does nothing while no player is set, as after reset(). Pause and resume are reported only on
     * a state change, to the ad track while an SSAI ad plays, and to the player track otherwise.
     */
    private void updatePlayerState() {
        if(playerSimple.get() == null)
            return;
        // This branch runs only when the player is not playing and the last recorded content state
        // is not PLAYING. Every other case goes to the else branch, including a stopped player
        // whose last recorded state is PLAYING.
        if(!playerSimple.get().isPlaying() && mmPreviousPlayerState != MMPlayerState.PLAYING) {
            if(playerSimple.get().isPlaying() && mmPreviousPlayerState != MMPlayerState.PAUSED) {
                return;
            }
            // During an SSAI ad, AD_PAUSED is sent only after AD_PLAYING, so repeated checks don't
            // report it twice.
            if(isSSAIAdPlaying) {
                if(mmPreviousAdState == MMAdState.AD_PLAYING) {
                    MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_PAUSED);
                    mmPreviousAdState = MMAdState.AD_PAUSED;
                }
            }
            else {
                if(mmPreviousPlayerState != MMPlayerState.PAUSED) {
                    mmPreviousPlayerState = MMPlayerState.PAUSED;
                    MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
                }
            }
        }
        else {
            // The ad track resumes only from AD_PAUSED; the content track reports PLAYING only on
            // a change.
            if(isSSAIAdPlaying) {
                if(mmPreviousAdState == MMAdState.AD_PAUSED) {
                    MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_RESUMED);
                    mmPreviousAdState = MMAdState.AD_PLAYING;
                }
            }
            else {
                if(mmPreviousPlayerState != MMPlayerState.PLAYING) {
                    mmPreviousPlayerState = MMPlayerState.PLAYING;
                    MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
                }
            }
        }
    }

    /**
     * Application observer that receives sessionInitializationCompleted; reset sets it to null.
     */
    WeakReference<MMSmartStreamingObserver> obs = null;

    /**
     * Called back by MMSmartStreaming, because initializeSession passes this object as the
     * observer. On Success it passes the location update interval to SdkHelper through ctx, then
     * starts or stops the SSAI manager according to the registration flag. period is allocated
     * whatever the status, which lets playback polling start reporting.
     */
    @Override
    public void sessionInitializationCompleted(Integer id, MMSmartStreamingInitializationStatus status, String message) {

        if(obs != null)
            obs.get().sessionInitializationCompleted(id, status, message);
        if (status == MMSmartStreamingInitializationStatus.Success){

            Integer locationUpdateInterval = MMSmartStreaming.getInstance().getLocationUpdateInterval();
            SdkHelper.getInstance().setLocationUpdateInterval(ctx.get(),locationUpdateInterval);
       
            //While initializing phase call this method.
            if(RegisterAPI.isNowtilusEnabled()){
               MMSmartStreamingNowtilusSSAIPlugin.ssaiAdManagerSet();
            }
            else{
               MMSmartStreamingNowtilusSSAIPlugin.stopSSAIManager();
            }

        }
        period = new Timeline.Period();

    }

    @Override
    public String getVersion() {
        return MMSmartStreaming.getVersion();
    }

    @Override
    public boolean getRegistrationStatus() {
        return MMSmartStreaming.getRegistrationStatus();
    }

    /**
     * Static flag set by enableLogTrace; it turns on verbose logs here and in the core.
     */
    private static boolean logStackTrace = false;
    private static String StackTraceLogTag = "MMSmartStreamingIntgr";
    /**
     * Order matters: ctx must exist before the display metrics, the main-looper Handler and the
     * system services are read. Width and height are in pixels. The operator name is null when
     * there is no TelephonyManager.
     */
    @Override
    public void setContext(Context applicationContext) {
        if(logStackTrace == true)
            Log.v(StackTraceLogTag, "setContext" + applicationContext);

        ctx =  new WeakReference<>(applicationContext);
        this.applicationContext = applicationContext;

        DisplayMetrics metrics = ctx.get().getResources().getDisplayMetrics();
        Integer screenWidth = metrics.widthPixels;
        Integer screenHeight = metrics.heightPixels;
        mainHandler = new Handler(ctx.get().getMainLooper());

        TelephonyManager telManager = (TelephonyManager)ctx.get().getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager displayManager =  (DisplayManager)ctx.get().getSystemService(Context.DISPLAY_SERVICE);
            getDeviceCapibilities(displayManager);
        }
        getWVDrmInfo();
        // deviceMarketingName must be set by setDeviceInfo before setContext, or it is reported
        // as null.
        MMSmartStreaming.reportDeviceInfo(Build.BRAND, Build.MODEL, "Android", Build.VERSION.RELEASE, ((telManager!=null)? telManager.getNetworkOperatorName():null), screenWidth, screenHeight, deviceMarketingName);
        SdkHelper.getInstance().setupContext(ctx.get());
        reportSDKVersion();
    }

    /**
     * Reports the fixed SDK label for this player integration through SdkVersionReporter.
     */
    public void reportSDKVersion(){
        SdkVersionReporter.getInstance().reportVersion("Media3_v1.3.1");
    }

    /**
     * Loops over all displays but keeps only the id of the last one, then checks that display's
     * HDR support. With no displays, displayId keeps its earlier value.
     */
    public void getDeviceCapibilities(DisplayManager displayManager){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (Display display : displayManager.getDisplays()) {
                displayId = display.getDisplayId();
            }
            checkDisplayCapabilities(displayId, displayManager);
        }
    }


    @Override
    public void registerMMSmartStreaming(String customerId, String customerKey, String connectionUrl, String playerName, String playerVersion, String customerUid, boolean startLocator){
        MMSmartStreaming.registerMMSmartStreaming(customerId,customerKey,"ANDROIDSDK",connectionUrl,playerName,playerVersion,customerUid,startLocator);
    }

    /**
     * Same as the seven-argument overload, with startLocator fixed at true.
     */
    @Override
    public void registerMMSmartStreaming(String customerId, String customerKey, String connectionUrl, String playerName, String playerVersion, String customerUid) {
        MMSmartStreaming.registerMMSmartStreaming(customerId, customerKey, "ANDROIDSDK",connectionUrl, playerName, playerVersion, customerUid, true);
    }

    public ArrayList<String> getMissingPermissions(Context context)
    {
        return SdkHelper.checkPermissions(context);
    }

    @Override
    public void reportPlayerInfo(String playerInstanceId, String controllerId, String tag) {
        MMSmartStreaming.reportPlayerInfo(playerInstanceId, controllerId, tag);
    }

    public void reportBasePlayerInfo(String playerName, String playerVersion)
    {
        MMSmartStreaming.getInstance().reportBasePlayerInfo(playerName, playerVersion);
    }

    @Override
    public void reportAppInfo(String appName, String appVersion) {
        MMSmartStreaming.reportAppInfo(appName, appVersion);
    }

    /**
     * Sets the device marketing name that is reported with the device information.
     */
    @Override
    public void setDeviceInfo(String deviceMarketingNameNew) {
        deviceMarketingName=deviceMarketingNameNew;
    }

    /**
     * Utility function to report video quality when user changed manually through player UI.
     */
    @Override
    public void reportVideoQuality(String videoQualitySetByUser) {
        MMSmartStreaming.reportVideoQuality(videoQualitySetByUser);
    }


    /**
     * The session uses QBRModeDisabled. Any exception, for example from a null
     * contentMetaDataInstance, is logged and swallowed, after reset has already cleared the
     * previous session.
     */
    public void initializeSession(final ExoPlayer playerSimple,final ContentMetadata contentMetaDataInstance, final boolean increment) {
        try
        {
            // reset() comes first so state from a previous session (timer, flags, player) does not
            // carry into this one. It also clears obs, which is why createPlayerObject receives
            // null.
            reset();
            String sMediaUrl=getMediaUrl(playerSimple);
            createPlayerObject(playerSimple,null);
            MMSmartStreaming.getInstance().initializeSession(MMQBRMode.QBRModeDisabled,sMediaUrl,null,contentMetaDataInstance.getJSONObject(), this, increment);
        }
        catch (Exception ex)
        {
            Log.e("MM11","Exception occurred while initialization",ex);
        }

    }

    /**
     * Same as the three-argument overload, but the increment flag is not passed to the core.
     */
    public void initializeSession(final ExoPlayer playerSimple,final ContentMetadata contentMetaDataInstance) {
        try
        {
            reset();
            String sMediaUrl=getMediaUrl(playerSimple);
            createPlayerObject(playerSimple,null);
            MMSmartStreaming.getInstance().initializeSession(MMQBRMode.QBRModeDisabled,sMediaUrl,null,contentMetaDataInstance.getJSONObject(), this);
        }
        catch (Exception ex)
        {
            Log.e("MM11","Exception occurred while initialization",ex);
        }

    }

    /**
     * Overloads for the older ExoPlayer type only log an error; a session is started only through
     * the Media3 overloads.
     */
    @Override
    public void initializeSession(com.google.android.exoplayer2.ExoPlayer playerSimple, ContentMetadata contentMetaDataInstance, boolean increment) {
        //not applicable
        Log.e("MM11","Wrong method called Not applicable ");
    }

    @Override
    public void initializeSession(com.google.android.exoplayer2.ExoPlayer playerSimple, ContentMetadata contentMetaDataInstance) {
        //not applicable
        Log.e("MM11","Wrong method called Not applicable ");
    }


    /**
     * A null player is ignored and the previous reference kept. Unlike createPlayerObject, this
     * leaves obs as it is.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void setPlayer(ExoPlayer playerSimple) {
       if(playerSimple != null )
        {
            this.playerSimple = new WeakReference<>(playerSimple);
            if(this.playerSimple.get() != null)
            {
                if (analyticsBridge == null)
                    analyticsBridge=new AnalyticsBridge();
                this.playerSimple.get().addAnalyticsListener(analyticsBridge);
            }
        }

    }
    /**
     * Creates the shared bridge on demand, so the caller gets the same instance that is added to
     * players.
     */
    public  AnalyticsBridge getAnalyticsBridge( )
    {
        if (analyticsBridge == null)
            analyticsBridge=new AnalyticsBridge();
        return analyticsBridge;

    }
    /**
     * Also sets isOnloadSent, which allows the first SSAI impression to send AD_REQUEST.
     */
    @Override
    public void reportUserInitiatedPlayback() {
        MMSmartStreaming.getInstance().reportUserInitiatedPlayback();
        isOnloadSent = true;
    }

    public Context getApplicationContext()
    {
        return applicationContext;
    }
    @Override
    public void reportSubPropertyId(String subPropertyId)
    {
        MMSmartStreaming.getInstance().reportSubPropertyId(subPropertyId);
    }

    @Override
    public void reportExperimentName(String experimentName)
    {
        MMSmartStreaming.getInstance().reportExperimentName(experimentName);
    }

    public void reportPlayerResolution(int playerWidth, int playerHeight)
    {
        MMSmartStreaming.getInstance().reportPlayerResolution(playerWidth, playerHeight);
    }

    @Override
    public void reportViewSessionId( String viewSessionId)
    {
        MMSmartStreaming.getInstance().reportViewSessionId(viewSessionId);
    }
    /**
     * Use this function to provide presentation information.
     */
    public void setPresentationInformation(MMPresentationInfo presentation) {
        MMSmartStreaming.getInstance().setPresentationInformation(presentation);
    }

    /**
     * Position in ms from the last savePlaybackPosition; 0 if it was never saved.
     */
    long playbackPosition=0;

    public void savePlaybackPosition()
    {
        // Keeps the saved position while no player is set, as after reset().
        if(playerSimple.get() != null)
            playbackPosition=playerSimple.get().getCurrentPosition();
        Log.i("6666", "Saved Playback Position   " +playbackPosition);
    }
   /**
    * Does nothing without a player; seeks to 0 if no position was saved.
    */
   public void seekPosition()
    {
        if(playerSimple.get() != null)
            playerSimple.get().seekTo(playbackPosition);
    }

    /**
     * Blacklist representation ID specified as parameter. If value of parameter is true, representation will be blacklisted else it will be whitelisted.
     */
    public void blacklistRepresentation(Integer representationID, boolean isBlacklisted) {
        MMSmartStreaming.getInstance().blacklistRepresentation(representationID, isBlacklisted);
    }

    /**
     * This function will call getQBRBandwidth API and return the QBR bandwidth recommendation.
     */
    public Integer getQBRBandwidth(Integer current_representation_id, Integer current_bandwidth, Long current_buffer, Long representation_pushback_periods){
        return MMSmartStreaming.getInstance().getQBRBandwidth(current_representation_id, current_bandwidth,current_buffer,representation_pushback_periods);
    }

    /**
     * This function will return the recommended QBR Chunk
     */
    public MMPlayerChunk getQBRChunk(MMPlayerChunk current_chunk){
        return MMSmartStreaming.getInstance().getQBRChunk(current_chunk);
    }

    /* Utility function for Monitoring related APIs. */
    public void reportChunkRequest(MMPlayerChunk chunk) {
        MMSmartStreaming.getInstance().reportChunkRequest(chunk);

    }

    public void reportDownloadRate(Long rate) {
        MMSmartStreaming.getInstance().reportDownloadRate(rate);
    }
    /** Utility function to report current buffer duration length */
    public  void reportBufferLength(Long bufferlength) {
        MMSmartStreaming.getInstance().reportBufferLength(bufferlength);
    }
    @Override
    public void reportCustomMetadata(String metadatakey, String metadatavalue) {
        MMSmartStreaming.getInstance().reportCustomMetadata(metadatakey, metadatavalue);
    }


    /**
     * Called by the polling runnable on each tick with the computed position.
     */
    public void reportPlaybackPosition(Long playbackPosition) {
       MMSmartStreaming.getInstance().reportPlaybackPosition(playbackPosition);
    }

    public void reportMetricValue(MMOverridableMetric metric, String value) {
        MMSmartStreaming.getInstance().reportMetricValue(metric, value);
    }


   /**
    * Returns to the state before any session: it cancels the timer and clears the player, observer
    * and ad flags. The SSAI plugin and pluginWithListener are kept, so the listener is not
    * attached again.
    */
   public void reset() {
        obs = null;
        cumulativeFramesDropped = 0;
        sendBufferingCompletionOnReady = false;
        playbackPollingStarted = false;
        // An empty reference, as before any player is set: playerSimple.get() gives null.
        playerSimple = new WeakReference<ExoPlayer>(null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        isSSAIAdPlaying = false;
        isOnloadSent = false;
        isAdRequestSent = false;
        isSetupNowtilusAdManager=false;
        clientSideTrackingSSAI=true;
        mediaUrlSSAI = "";
        trackingURLSSAI = "";
        isLive=false;
    }


    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is set to null and
     * startPlaybackPolling creates a new Timer.
     */
    public void stopPlaybackPolling() {
        playbackPollingStarted = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /* Initiates Playback polling task of every 500 milliseconds */
    boolean playbackPollingStarted = false;
    /**
     * Created on the context's main looper in setContext; each polling tick is posted here so the
     * player is read on the main thread.
     */
    Handler mainHandler;

    private Timer timer;
    /**
     * The flag keeps a second task from being scheduled. The first tick comes after 500 ms, then
     * one every 500 ms, until stopPlaybackPolling or reset.
     */
    public void startPlaybackPolling() {
        if (!playbackPollingStarted) {
            playbackPollingStarted = true;

            if (timer == null)
                timer = new Timer();
            timer.scheduleAtFixedRate(new PlaybackPollingTask(this), 500, 500);
        }
    }

    /**
     * Set on BUFFERING so that the next READY reports buffering completed exactly once.
     */
    private boolean sendBufferingCompletionOnReady = false;

    /**
     * Maps Media3 states to reports. For example, BUFFERING followed by READY with playWhenReady
     * true gives bufferingStarted, then bufferingCompleted and PLAYING. READY without a BUFFERING
     * before it skips the completion, and IDLE reports nothing. playerState must be non-null,
     * because switching on a null Integer throws.
     */
    public void reportPlayerState(boolean playWhenReady, Integer playerState) {
       if (logStackTrace == true)
            Log.v("SSSS", "reportPlayerState - < " + Boolean.toString(playWhenReady) + ", " + Integer.toString(playerState.intValue()) + " >");


        switch (playerState) {
            case Player.STATE_BUFFERING:
                MMSmartStreaming.getInstance().reportBufferingStarted();
                sendBufferingCompletionOnReady = true;
                break;

            // On the end of playback: SSAI parameters are reset, STOPPED is reported, the plugin's
            // time sync runs and polling stops.
            case Player.STATE_ENDED:
                //SSAI
                if(mmSmartStreamingNowtilusSSAIPlugin != null) {
                    mmSmartStreamingNowtilusSSAIPlugin.resetSSAIParamters();
                }
                MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.STOPPED);
                timeSynch();
                stopPlaybackPolling();
                break;

            // READY starts polling. PLAYING or PAUSED is reported on every READY call, even when
            // the state has not changed.
            case Player.STATE_READY:
                startPlaybackPolling();
                if (sendBufferingCompletionOnReady) {
                    MMSmartStreaming.getInstance().reportBufferingCompleted();
                    sendBufferingCompletionOnReady = false;
                }

                if (playWhenReady) {
                    MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.PLAYING);
                } else {
                    MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.PAUSED);
                }
                break;
            default:
                break;
        }
    }


    public void reportABRSwitch(Integer targetBitrate, Integer targetResolutionHeight) {
        MMSmartStreaming.getInstance().reportABRSwitch(targetBitrate, targetResolutionHeight);
    }


    /**
     * The core receives the running total, not the delta: drops of 3 then 2 report 3 and then 5.
     * dropped must be non-null.
     */
    public void reportFrameLoss(Integer dropped){
      if (logStackTrace == true)
            Log.v(StackTraceLogTag, "reportFrameLoss - " + Integer.toString(dropped.intValue()));

      cumulativeFramesDropped += dropped.intValue();
      MMSmartStreaming.getInstance().reportFrameLoss(cumulativeFramesDropped);
    }

    public void reportError(String error, Long code) {
        if(isCustomErrorEnabled){
            MMSmartStreaming.getInstance().reportError(error, code);
        }

    }

    public void reportError(String domain, String info, String instanceId){
        try{
            if(isCustomErrorEnabled){
                String failureFatalString = domain + "_" + ((info!=null && info.isEmpty()==false)?info:"NA") + "@@FATAL@@"+ ((instanceId!=null && instanceId.isEmpty()==false)?instanceId:"NA");
                MMSmartStreaming.getInstance().reportError(failureFatalString, null);
            }
            else{
                Log.e("MM11", "Custom error reporting flag not sent");
            }


        }
        catch(Exception ex)
        {
            Log.e("MM11","exception while reporting error",ex);
        }


    }

    /* Described error from Application. */
    public void reportAppError(long code, String error) {
        MMSmartStreaming.getInstance().reportAppError(code, error);
    }

    public void reportPlayerSeekCompleted(Long position) {
        MMSmartStreaming.getInstance().reportPlayerSeekCompleted(position);
    }

    public void reportPlayerSeekStarted(Long startPosition) {
        MMSmartStreaming.getInstance().reportPlayerSeekStarted(startPosition);
    }

    public void reportWifiSSID(String ssid) {
        MMSmartStreaming.getInstance().reportWifiSSID(ssid);
    }

    public void reportWifiSignalStrengthPercentage(Double WifiSignalStrengthPercentage) {
        MMSmartStreaming.getInstance().reportWifiSignalStrengthPercentage(WifiSignalStrengthPercentage);
    }

    public void reportWifiDataRate(Integer WifiDataRate) {
        MMSmartStreaming.getInstance().reportWifiDataRate(WifiDataRate);
    }

    public void reportAdState(MMAdState state) {    // Ad Events
        MMSmartStreaming.getInstance().reportAdState(state);
    }

    public void reportAdInfo(String adId, String adClient, Long adDuration, String adCreativeId, MMAdType adType, String adServer, String adProvider, String adTitle, int adIndexPercent, int startlevel, int endlevel, boolean isLinear, double variant, String adChunklist, String adCreativeUrl, String adCase, int numberOfAds, Long logoMediaID) {
        MMSmartStreaming.getInstance().reportAdInfo(adId, adClient, adDuration, adCreativeId, adType, adServer, adProvider, adTitle, adIndexPercent, startlevel, endlevel, isLinear, variant, adChunklist, adCreativeUrl, adCase, numberOfAds, logoMediaID);
    }

    // Advanced API for Ads reporting from the Application will allow to report full info of an Ad
    public void reportAdInfo(MMAdInfo ad){
         MMSmartStreaming.getInstance().reportAdInfo(ad);
    }

    public void reportAdPlaybackTime(Long adPlaybackTime) {
        MMSmartStreaming.getInstance().reportAdPlaybackTime(adPlaybackTime);
    }

    public void reportAdError(String adErrorCode, Long mediaID) {
        MMSmartStreaming.getInstance().reportAdError(adErrorCode, mediaID);
    }

    public void reportAdBufferingStarted() {
        MMSmartStreaming.getInstance().reportAdBufferingStarted();
    }

    public void reportAdBufferingCompleted() {
        MMSmartStreaming.getInstance().reportAdBufferingCompleted();
    }

    /**
     * Sets the static flag here and in the core.
     */
    public void enableLogTrace(final boolean flag) {
        logStackTrace = flag;
        MMSmartStreaming.enableLogTrace(flag);
    }

    public String getStreamType() {
        return streamType;
    }

    public boolean getLive() {
        return isLive;
    }


    /**
     * Creates the plugin if none is set yet; setNowtilusAdClient reuses this same instance.
     */
    public MMSmartStreamingNowtilusSSAIPlugin getSSAIAdManager(){
      if(mmSmartStreamingNowtilusSSAIPlugin == null) {  //Creating instance if not set by the application
           mmSmartStreamingNowtilusSSAIPlugin =  new MMSmartStreamingNowtilusSSAIPlugin();
       }
       return mmSmartStreamingNowtilusSSAIPlugin;
    }


    /**
     * streamType checks ".mpd" first, then ".m3u8", and defaults to "mp4". For example,
     * ".../live.m3u8" gives "hls". indexOf must be above 0, so a match at index 0 does not count.
     * baseMediaUrl must be non-null. This overload does not store the SSAI fields.
     */
    public void setupNowtilusAdManager(String baseMediaUrl, String nowtilusUrl, boolean isLiveFilter, boolean enablePollingForSSAI, JSONArray clips, boolean clientSideTracking)
    {
            streamType=(baseMediaUrl.indexOf(".mpd")>0)?"dash":((baseMediaUrl.indexOf(".m3u8")>0)?"hls":"mp4");
            isLive =  isLiveFilter;
            setNowtilusAdClient();

            if(mmSmartStreamingNowtilusSSAIPlugin!=null) {
                 Log.i("CCCC1","calling ssai plugin");
                 mmSmartStreamingNowtilusSSAIPlugin.mmSSAIClientInit(baseMediaUrl, nowtilusUrl, isLive, enablePollingForSSAI, clips, clientSideTracking);
            }
    }

    /**
     * Same stream type rule as the six-argument overload, but it stores the URL, tracking URL,
     * polling flag and clips in fields before starting the plugin.
     */
    public void setupNowtilusAdManager(String baseMediaUrl, String nowtilusUrl, boolean isLiveFilter, boolean enablePollingForSSAI, JSONArray clips)
    {

        streamType=(baseMediaUrl.indexOf(".mpd")>0)?"dash":((baseMediaUrl.indexOf(".m3u8")>0)?"hls":"mp4");
        isLive =  isLiveFilter;
        setNowtilusAdClient();
        mediaUrlSSAI = baseMediaUrl;
        trackingURLSSAI = nowtilusUrl;
        enablePollingSSAI = enablePollingForSSAI;
        clipsSSAI = clips;
        if(mmSmartStreamingNowtilusSSAIPlugin!=null) {
            // This overload passes its arguments through the stored fields, with the client-side
            // tracking flag that reset() restores.
            mmSmartStreamingNowtilusSSAIPlugin.mmSSAIClientInit(mediaUrlSSAI, trackingURLSSAI, isLive, enablePollingSSAI, clipsSSAI, clientSideTrackingSSAI);
        }
    }

    /**
     * Called when playback ends; does nothing while no plugin exists.
     */
    public void timeSynch()
    {
        if(mmSmartStreamingNowtilusSSAIPlugin!=null)
        {
            mmSmartStreamingNowtilusSSAIPlugin.changeTimeSynch();
        }
    }

    /**
     * Turns both reportError overloads on or off.
     */
    @Override
    public void enableCustomErrorReporting(boolean flag){
        isCustomErrorEnabled = flag;
    }

}

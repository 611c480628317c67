package com.altavex.smartstreaming;

/**
 * One ad as the app or the SSAI tracking reports it. The duration is in ms.
 */
public class MMAdInfo
{
    public String adClient;
    public MMAdType adType;
    public String adID;
    public long adDuration;
    public String adCreativeType;
    public String adServer;
    public String adPosition;
    private boolean isSSAI;

    public void setSSAI(boolean isSSAI)
    {
        this.isSSAI = isSSAI;
    }
}

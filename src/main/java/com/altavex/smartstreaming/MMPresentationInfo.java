package com.altavex.smartstreaming;

/**
 * What the app knows of the presentation: whether it is live, and its duration in ms (-1 when unknown).
 */
public class MMPresentationInfo
{
    public boolean isLive;
    public long duration = -1;
}

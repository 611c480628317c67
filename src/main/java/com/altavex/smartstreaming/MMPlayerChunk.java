package com.altavex.smartstreaming;

/**
 * Defaults use -1 for unknown times and zero or null for unknown format fields, so readers should
 * test against these before using a value.
 */
public class MMPlayerChunk
{
    public long   duration;
    public long   startTime;
    public int width;
    public int height;
    public int bitrate;
    public String aCodec;
    public String vCodec;
    public float fps;

    public MMPlayerChunk()
    {
        duration = -1;
        startTime = -1;
        width = 0;
        height = 0;
        bitrate = 0;
        aCodec = null;
        vCodec = null;
        fps = 0.0f;
    }
}

package com.altavex.smartstreaming.exoplayer;

import java.util.TimerTask;

/* Playback polling timer task; hands each tick to the main thread */
public class PlaybackPollingTask extends TimerTask {
    final MMSmartStreamingExo3 owner;

    public PlaybackPollingTask(MMSmartStreamingExo3 outer) {
        owner = outer;
    }

    /**
     * Runs on the Timer thread and only posts work, so the player is never touched off the main
     * thread. Requires mainHandler, which setContext creates.
     */
    public synchronized void run() {
        owner.mainHandler.post(new PlaybackPollingRunnable(this));
    }
}

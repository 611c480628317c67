/*
 * Runs on the main thread for each polling tick: it reads the player's position and reports it to
 * MMSmartStreaming and to the AnalyticsBridge. The owner's streamType and isLive choose the case.
 * DASH live and HLS positions are made relative to the current period, DASH VOD uses the raw
 * position, and any other stream type reports nothing.
 */
package com.altavex.smartstreaming.exoplayer;

import androidx.media3.common.Timeline;

/* Reports the current playback position on the main thread */
public class PlaybackPollingRunnable implements Runnable {
    final PlaybackPollingTask  task;

    public PlaybackPollingRunnable(PlaybackPollingTask outer) {
        this.task = outer;
    }

    public void run() {

        // Needs period, which is non-null only after the session initialization callback. Here the
        // bridge gets the live offset, not the position.
        if("dash".equals(task.owner.streamType) && task.owner.playerSimple != null && task.owner.playerSimple.get()!=null && task.owner.period!= null && task.owner.isLive ) {    // DASH live

            long curPos = task.owner.playerSimple.get().getCurrentPosition();
            long liveOffset = task.owner.playerSimple.get().getCurrentLiveOffset();
            Timeline timeline = task.owner.playerSimple.get().getCurrentTimeline();
            if(!timeline.isEmpty()) {
                int periodIndex = task.owner.playerSimple.get().getCurrentPeriodIndex();
                timeline.getPeriod(periodIndex, task.owner.period);
                // Makes the position relative to the current period. For example, position 30000
                // ms with the period starting 10000 ms into the window reports 20000.
                curPos = curPos - task.owner.period.getPositionInWindowMs();
            }

            MMSmartStreamingExo3.getInstance().reportPlaybackPosition(curPos);

            if (task.owner.analyticsBridge != null) {
                task.owner.analyticsBridge.reportPlaybackPosition(liveOffset);
            }
        }

        // Runs for both live and VOD HLS.
        if(task.owner.streamType.equals("hls") && task.owner.playerSimple != null && task.owner.playerSimple.get()!=null && task.owner.period!= null) {    // HLS
            long curPos = task.owner.playerSimple.get().getCurrentPosition();
            Timeline timeline = task.owner.playerSimple.get().getCurrentTimeline();
            if(!timeline.isEmpty()) {
                int periodIndex = task.owner.playerSimple.get().getCurrentPeriodIndex();
                timeline.getPeriod(periodIndex, task.owner.period);
                curPos = curPos - task.owner.period.getPositionInWindowMs();
            }
            MMSmartStreamingExo3.getInstance().reportPlaybackPosition(curPos);
            if (task.owner.analyticsBridge != null) {
                task.owner.analyticsBridge.reportPlaybackPosition(curPos);
            }
        }
        // For DASH VOD, the raw player position is reported without any period adjustment.
        if ("dash".equals(task.owner.streamType) && task.owner.playerSimple != null && task.owner.playerSimple.get() != null  && task.owner.period != null  && task.owner.isLive == false) {    // DASH VOD
            long curPos = task.owner.playerSimple.get().getCurrentPosition();
            MMSmartStreamingExo3.getInstance().reportPlaybackPosition(curPos);
            if (task.owner.analyticsBridge != null) {
                task.owner.analyticsBridge.reportPlaybackPosition(curPos);
            }
        }
    }
}

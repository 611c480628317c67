package com.altavex.smartstreaming;

/**
 * Told on the main thread how each session initialization ended.
 */
public interface MMSmartStreamingObserver {
    void sessionInitializationCompleted(Integer initCmdId, MMSmartStreamingInitializationStatus status, String description);
}

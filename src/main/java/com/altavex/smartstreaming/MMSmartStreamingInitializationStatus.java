package com.altavex.smartstreaming;

/**
 * How a session initialization ended.
 */
public enum MMSmartStreamingInitializationStatus {
    Success, Failure
}

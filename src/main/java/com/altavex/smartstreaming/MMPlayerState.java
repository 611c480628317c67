package com.altavex.smartstreaming;

/**
 * The content player's state as the SDK reports it.
 */
public enum MMPlayerState {
    PLAYING, PAUSED, STOPPED
}

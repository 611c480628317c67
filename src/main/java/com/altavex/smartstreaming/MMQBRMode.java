package com.altavex.smartstreaming;

/**
 * How far the SDK steers bitrate choices; disabled leaves the player's own choice.
 */
public enum MMQBRMode {
    QBRModeDisabled
}

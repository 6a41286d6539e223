/*
 * An enum with a single constant, used as the playback mode.
 */
package com.selratia.ensay;

/**
 * How remote tracks are played. STREAM comes first, so its ordinal is the PLAYER_TYPE extra 0
 * the screens send.
 */
public enum PlayerType {
    STREAM
}

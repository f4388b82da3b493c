/*
 * Enum with a single constant, so a switch over it has one case.
 */
package com.mivorio.dev547329.app554478;

/**
 * The kind of player a screen asks for. Only the streaming MediaPlayer exists.
 */
public enum PlayerType {
    STREAM
}

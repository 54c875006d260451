package com.rd.recorder;

/**
 * A plain stand-in for the engine's mixed-in player: only handed to the native engine.
 */
public class RdMediaPlayer {
}

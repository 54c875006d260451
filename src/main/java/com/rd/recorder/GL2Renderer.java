package com.rd.recorder;

/**
 * A plain stand-in for the engine's renderer: only handed to the native engine.
 */
public class GL2Renderer {
}

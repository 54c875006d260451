package com.rd.recorder;

/**
 * a texture frame for the native encoder
 */
public class VideoFrame {

    public int[] texture;
    public int[] textureFbo;
    public double rotation;
    public float[] matrix;
    public int id;
    public int adapt;
    public GL2Renderer renderer;
}

package com.actions.asc.jni;

/**
 * Binding to the native decoder. Call init before readHead or decode. destroy is static, so it
 * acts on no particular instance.
 */
public class ASCDecoder {

    static {
        // The native library must be loaded before any native method runs, so it is loaded when
        // the class is first used.
        System.loadLibrary("ASCDecoder");
    }

    // ASC Type Definition
    public static final int ASC_I   = 1;
    public static final int ASC_II  = 2;
    public static final int ASC_III = 3;
    public static final int ASC_IV  = 4;
    public static final int ASC_V   = 5;
    public static final int ASC_VI  = 6;
    public static final int ASC_VII = 7;

    /**
     * Init an ASC decoder
     * @param version ASC version , one of ASC_I, ASC_II, .., ASC_VII
     */
    public native short init(short version);

    /**
     * Read ASC head information after init decoder.
     * @param headInfo return head information
     */
    public native int readHead(short[] headInfo);

    /**
     * Decode input ASC data
     * @param input ASC data to be decoded
     * @param srcLen Length to be decoded
     * @param frames Decoded sound frames
     */
    public native short[] decode(short[] input, short srcLen, short frames);

    /**
     * Destroy current decoder
     */
    public static native void destroy();
};

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud.ErrorCode).
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** the SDK was used before SpeechUtility.createUtility */
    public static final int ERROR_COMPONENT_NOT_INSTALLED = 21001;
    /** no speech in the audio before the front end point */
    public static final int MSP_ERROR_NO_DATA = 10118;
    /** audio written while not listening */
    public static final int ERROR_ENGINE_BUSY = 20017;
}

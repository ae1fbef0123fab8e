/*
 * Declares a public class with no fields or methods.
 */
package com.fenrorex.library.speech;

public class SpeechClound {
}

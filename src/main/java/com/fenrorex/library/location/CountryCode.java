/*
 * Holds a country-code constant, used as the default for the stored location.
 */
package com.fenrorex.library.location;

/**
 * 国家代码
 */
public class CountryCode {

    public static final String CHINA = "CN";

}

/*
 * Plain holder for a single country code string, with no checks.
 */
package com.fenrorex.library.entity.location;

/**
 * ip-api 返回的位置信息
 */
public class Location {

    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}

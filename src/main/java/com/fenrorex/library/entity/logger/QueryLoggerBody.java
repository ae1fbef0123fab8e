/*
 * Mutable holder for one int dateIndex, which reads as 0 until set.
 */
package com.fenrorex.library.entity.logger;

public class QueryLoggerBody {

    private int dateIndex;

    public int getDateIndex() {
        return dateIndex;
    }

    public void setDateIndex(int dateIndex) {
        this.dateIndex = dateIndex;
    }
}

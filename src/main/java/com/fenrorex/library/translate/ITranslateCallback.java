/*
 * Defines the receiver for translation outcomes: successful responses, recoverable errors, and
 * errors that stop translation.
 */
package com.fenrorex.library.translate;

import com.fenrorex.library.entity.translate.TransRespone;

public interface ITranslateCallback {
    void onResult(TransRespone result);

    void onError(int session, int error);

    void onException(int session, int error);
}

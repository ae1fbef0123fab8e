/*
 * Delivers an HTTP upgrade check result: a reply, an error state with a message, or an exception.
 */
package com.fenrorex.library.upgrade;

import com.fenrorex.library.entity.upgrade.UpgradeReply;

/**
 * 升级回调监听
 */
interface CheckCallback {

    void onUpdateable(UpgradeReply body);

    void onError(int netState, String msg);

    void onException(Throwable throwable);
}

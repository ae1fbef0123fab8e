/*
 * Declares a reusable Gson type token for BaseReply<MonoTransData> replies.
 */
package com.fenrorex.library.cloud.mpush

import com.fenrorex.library.cloud.entity.MonoTransData
import com.fenrorex.universal.entity.http.BaseReply
import com.google.gson.reflect.TypeToken

class MpushTranslateGenericTypeClosure : TypeToken<BaseReply<MonoTransData>>()

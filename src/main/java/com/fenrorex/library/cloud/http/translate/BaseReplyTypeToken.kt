/*
 * Captures the generic type BaseReply<NMTResponseBody> so Gson can deserialize translation
 * replies.
 */
package com.fenrorex.library.cloud.http.translate

import com.fenrorex.library.cloud.entity.NMTResponseBody
import com.fenrorex.universal.entity.http.BaseReply
import com.google.gson.reflect.TypeToken

internal class BaseReplyTypeToken : TypeToken<BaseReply<NMTResponseBody>>()

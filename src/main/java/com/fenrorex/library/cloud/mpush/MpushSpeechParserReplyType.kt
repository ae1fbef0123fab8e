package com.fenrorex.library.cloud.mpush

import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.entity.language.Speech
import com.google.gson.reflect.TypeToken

/**
 * 支持使用已定义的类型解析
 */
class MpushSpeechParserReplyType : TypeToken<BaseReply<Speech>>()

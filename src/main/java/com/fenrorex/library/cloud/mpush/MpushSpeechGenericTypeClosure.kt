package com.fenrorex.library.cloud.mpush

import com.google.gson.reflect.TypeToken

/**
 * 支持使用泛型解析
 */
class MpushSpeechGenericTypeClosure : TypeToken<Any>()

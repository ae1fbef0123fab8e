/*
 * Subclasses Gson's TypeToken with Any, so its type argument can be read at runtime.
 */
package com.fenrorex.library.cloud

import com.google.gson.reflect.TypeToken

class MonoSpeechGenericTypeClosure : TypeToken<Any>()

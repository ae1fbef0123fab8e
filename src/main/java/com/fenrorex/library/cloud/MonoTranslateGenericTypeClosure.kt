/*
 * An empty Gson TypeToken subclass, generic over T, that adds no members.
 */
package com.fenrorex.library.cloud

import com.google.gson.reflect.TypeToken

class MonoTranslateGenericTypeClosure<T> : TypeToken<T>()

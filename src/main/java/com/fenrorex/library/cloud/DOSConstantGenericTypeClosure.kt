package com.fenrorex.library.cloud

import com.google.gson.reflect.TypeToken

/**
 * Gson 泛型类型捕获
 */
class DOSConstantGenericTypeClosure<T> : TypeToken<T>()

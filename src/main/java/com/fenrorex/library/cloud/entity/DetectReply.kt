/*
 * Detection result; session and langId default to -1, confidence to 0.
 */
package com.fenrorex.library.cloud.entity

data class DetectReply(val state: Int, val session: Int? = -1, val langId: Int? = -1,
                       val text: String? = null, val confidence: Float? = 0.0f)

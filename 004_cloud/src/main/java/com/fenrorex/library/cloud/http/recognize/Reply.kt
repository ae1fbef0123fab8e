/*
 * Outcome of one recognition call; state 0 marks success with text.
 */
package com.fenrorex.library.cloud.http.recognize

data class Reply(val state: Int, val content: String?)

/*
 * Builds the error handler for @Bean injection; each getInstance_ call returns a new instance.
 */
package ru.brivora.rest

import android.content.Context

class RetailRotorRestApiErrorHandler_ private constructor(private val context_: Context) : RetailRotorRestApiErrorHandler() {

    companion object {

        @JvmStatic
        fun getInstance_(context: Context): RetailRotorRestApiErrorHandler_ {
            return RetailRotorRestApiErrorHandler_(context)
        }
    }
}

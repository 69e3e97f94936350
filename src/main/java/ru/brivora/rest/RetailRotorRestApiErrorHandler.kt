package ru.brivora.rest

import android.util.Log

import org.androidannotations.annotations.EBean
import org.androidannotations.rest.spring.api.RestErrorHandler
import org.springframework.core.NestedRuntimeException

/**
 * Logs a failed request to the shop's server; the call that failed then returns null.
 */
@EBean
open class RetailRotorRestApiErrorHandler : RestErrorHandler {

    override fun onRestClientExceptionThrown(e: NestedRuntimeException) {
        Log.e("RetailRotorRestApi", "Ошибка запроса к серверу", e)
    }
}

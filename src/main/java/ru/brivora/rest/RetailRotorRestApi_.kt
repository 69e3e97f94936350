/*
 * All three API calls go through one post helper, which wraps the request in a JSON entity,
 * exchanges it and returns the decoded body. The only state shared between calls is the error
 * handler. Once MainActivity sets it, a RestClientException becomes a null result instead of
 * propagating.
 */
package ru.brivora.rest

import android.content.Context

import org.androidannotations.rest.spring.api.RestErrorHandler
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate

import ru.brivora.domain.ContentDeleteRequest
import ru.brivora.domain.ContentDeleteResult
import ru.brivora.domain.ScreenBindingRequest
import ru.brivora.domain.ScreenBindingResult
import ru.brivora.domain.ScreenCreateRequest
import ru.brivora.domain.ScreenCreateResult

/**
 * Implementation of RetailRotorRestApi: JSON POSTs through a RestTemplate. A failed request goes to
 * the error handler and the call returns null; without a handler the exception is rethrown.
 */
class RetailRotorRestApi_(context: Context) : RetailRotorRestApi {

    private val rootUrl = RetailRotorRestApi.ROOT_URL
    private val restTemplate = RestTemplate()
    private var restErrorHandler: RestErrorHandler? = null

    init {
        // Removing the default converters leaves only Jackson, so request and reply bodies are
        // both handled as JSON. A reply no converter can read raises RestClientException and takes
        // the error path.
        restTemplate.messageConverters.clear()
        restTemplate.messageConverters.add(MappingJackson2HttpMessageConverter())
    }

    override fun setRestErrorHandler(handler: RestErrorHandler?) {
        restErrorHandler = handler
    }

    override fun createScreen(request: ScreenCreateRequest): ScreenCreateResult? {
        return post("/api/screen/create", request, ScreenCreateResult::class.java)
    }

    override fun bindScreen(request: ScreenBindingRequest): ScreenBindingResult? {
        return post("/api/screen/bind", request, ScreenBindingResult::class.java)
    }

    override fun deleteContent(request: ContentDeleteRequest): ContentDeleteResult? {
        return post("/api/content/delete", request, ContentDeleteResult::class.java)
    }

    /**
     * The path is appended to rootUrl as is, so each path must begin with a slash.
     */
    private fun <T> post(path: String, body: Any, responseType: Class<T>): T? {
        val httpHeaders = HttpHeaders()
        httpHeaders.contentType = MediaType.APPLICATION_JSON
        val requestEntity = HttpEntity(body, httpHeaders)
        try {
            // Transport failures and 4xx or 5xx statuses raise subclasses of RestClientException
            // and land in the catch below. A reply with an empty body gives null here too.
            return restTemplate.exchange(rootUrl + path, HttpMethod.POST, requestEntity, responseType).body
        } catch (e: RestClientException) {
            // Without a handler the original exception reaches the caller, which MainActivity does
            // not catch.
            val handler = restErrorHandler ?: throw e
            handler.onRestClientExceptionThrown(e)
            return null
        }
    }
}

/*
 * Declares the three server calls. Each one POSTs a request object as JSON to its own path and
 * reads the reply into the matching result class through Jackson. Extending
 * RestClientErrorHandling adds setRestErrorHandler, which decides whether failures return null or
 * throw.
 */
package ru.brivora.rest

import org.androidannotations.rest.spring.annotations.Body
import org.androidannotations.rest.spring.annotations.Post
import org.androidannotations.rest.spring.annotations.Rest
import org.androidannotations.rest.spring.api.RestClientErrorHandling
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter

import ru.brivora.domain.ContentDeleteRequest
import ru.brivora.domain.ContentDeleteResult
import ru.brivora.domain.ScreenBindingRequest
import ru.brivora.domain.ScreenBindingResult
import ru.brivora.domain.ScreenCreateRequest
import ru.brivora.domain.ScreenCreateResult

/**
 * The shop's server. Each call gives null when the error handler took a failed request.
 */
@Rest(rootUrl = RetailRotorRestApi.ROOT_URL, converters = [MappingJackson2HttpMessageConverter::class])
interface RetailRotorRestApi : RestClientErrorHandling {

    /**
     * These paths must match the ones RetailRotorRestApi_ passes to its post helper.
     */
    @Post("/api/screen/create")
    fun createScreen(@Body request: ScreenCreateRequest): ScreenCreateResult?

    @Post("/api/screen/bind")
    fun bindScreen(@Body request: ScreenBindingRequest): ScreenBindingResult?

    @Post("/api/content/delete")
    fun deleteContent(@Body request: ContentDeleteRequest): ContentDeleteResult?

    companion object {
        const val ROOT_URL = "http://diagnostics.example"
    }
}

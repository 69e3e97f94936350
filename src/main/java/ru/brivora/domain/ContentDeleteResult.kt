/*
 * Reply to a delete request, carrying either an error or the affected product and screen.
 */
package ru.brivora.domain

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy::class)
class ContentDeleteResult(var error: String?,
                          var product: String?,
                          var screen: String?) {
    /**
     * The no-arg constructor sets every field to null, so Jackson can build an instance and then
     * fill it.
     */
    constructor(): this(null, null, null)
}

/*
 * Reply to a bind request, carrying an error or the bound product and screen data.
 */
package ru.brivora.domain

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy::class)

class ScreenBindingResult(var error: String?, var product: ProductBindingData?, var screen: ScreenBindingData?) {
    /**
     * The all-null no-arg constructor lets Jackson create the object before setting fields.
     */
    constructor(): this(null, null, null)
}

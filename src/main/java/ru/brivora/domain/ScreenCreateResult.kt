/*
 * Jackson-mapped reply to creating a screen, holding optional error text and product binding data,
 * each null when absent.
 */
package ru.brivora.domain

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Unknown keys in the reply are skipped, so deserialization does not fail on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy::class)
class ScreenCreateResult(
    var error: String? = null,
    var product: ProductBindingData? = null
)

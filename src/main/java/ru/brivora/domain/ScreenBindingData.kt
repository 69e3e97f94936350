/*
 * Screen binding info; showcase defaults to "#Unknown" and last_update to an empty string.
 */
package ru.brivora.domain

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Extra JSON fields are ignored; last_update already matches the underscore naming.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy::class)
data class ScreenBindingData(var showcase: String = "#Unknown",
                             var last_update: String? = "")

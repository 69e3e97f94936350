/*
 * Request body asking the server to bind a product to a screen and showcase with a binding type.
 */
package ru.brivora.domain

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Unknown fields are ignored; binding_type keeps its underscore form under this naming strategy.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy::class)
class ScreenBindingRequest(var screen: String, var product: String, var showcase: String, var binding_type: String)

/*
 * Request body naming the screen, product, showcase and binding type of a content binding to
 * delete.
 */
package ru.brivora.domain

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Unknown JSON fields are ignored; camelCase names map to lower case with underscores.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy::class)
class ContentDeleteRequest(var screen: String, var product: String, var showcase: String, var binding_type: String)

/*
 * Jackson-mapped holder of the screen, product, showcase, device, OS and pixel-size fields used to
 * create a screen.
 */
package ru.brivora.domain

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Keys use lowercase with underscores, so deviceId maps to device_id while width_px stays
 * unchanged; unknown keys are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy::class)
class ScreenCreateRequest(
    var screen: String,
    var product: String,
    var showcase: String,
    var deviceId: String,
    var deviceName: String,
    var vendor: String,
    var mac: String,
    var osVersion: String,
    var width_px: Int,
    var height_px: Int,
    var type: String
)

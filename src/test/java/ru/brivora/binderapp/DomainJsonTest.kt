/*
 * Checks the JSON form of the domain classes with a plain Jackson ObjectMapper, the same library
 * the api's message converter uses.
 */
package ru.brivora.binderapp

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.brivora.domain.ScreenBindingResult
import ru.brivora.domain.ScreenCreateRequest

class DomainJsonTest {
    private val mapper = ObjectMapper()

    @Test
    fun requestKeysAreSnakeCase() {
        // The eleven constructor arguments must serialize to exactly these eleven snake_case keys.
        // The keys are compared sorted, so field order does not matter.
        val json = mapper.readTree(mapper.writeValueAsString(ScreenCreateRequest("S", "1", "12", "id", "Pixel", "Google", "02:00", "15", 1080, 1920, "android")))
        assertEquals(listOf("device_id", "device_name", "height_px", "mac", "os_version", "product", "screen", "showcase", "type", "vendor", "width_px"),
                json.fieldNames().asSequence().sorted().toList())
    }

    @Test
    fun resultSkipsUnknownKeysAndReadsNested() {
        // shelf and status are unknown to the result classes and must be skipped rather than fail
        // the read. With no error key, error stays null.
        val result = mapper.readValue("""{"product": {"name": "Хлеб", "code": 100002},
            "screen": {"showcase": "12", "last_update": "2026-12-17 10:00:00", "shelf": 3}, "status": "ok"}""", ScreenBindingResult::class.java)
        assertEquals(null, result.error)
        assertEquals(100002, result.product!!.code)
        assertEquals("2026-12-17 10:00:00", result.screen!!.last_update)
    }
}

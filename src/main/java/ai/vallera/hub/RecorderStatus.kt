/*
 * Turns the recorder's nested status JSON into a flat RecorderStatus, reading the camera, storage,
 * network and hdmi sub-objects and formatting the camera profile as one display string.
 */
package ai.vallera.hub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Typed view of the recorder's status JSON. */
data class RecorderStatus(
    val name: String,
    val cameraConnected: Boolean,
    val cameraModel: String,
    val cameraError: String?,
    val usb: String,
    val profile: String,
    val fps: Double,
    val recording: JsonObject?,
    val hdmi: Boolean,
    val freeBytes: Long,
    val captures: Int,
    val ssid: String,
    val ip: String,
) {
    companion object {
        fun from(o: JsonObject): RecorderStatus {
            // A missing camera, storage or network object becomes an empty one so the reads below
            // need no null checks, while profile stays nullable so it can get its own fallback
            // text.
            val cam = o.obj("camera") ?: JsonObject(emptyMap())
            val profile = cam.obj("profile")
            val store = o.obj("storage") ?: JsonObject(emptyMap())
            val net = o.obj("network") ?: JsonObject(emptyMap())
            // Example: width 1920, height 1080 and fps 29.97 give "1920×1080 @ 29" because toInt
            // truncates. The two flags are true only when the content is exactly "true", and
            // cameraError is kept only when it is a JSON string.
            return RecorderStatus(
                name = o.str("name"),
                cameraConnected = cam["connected"]?.jsonPrimitive?.content == "true",
                cameraModel = cam.str("model").ifEmpty { "cámara" },
                cameraError = (cam["error"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                usb = cam.str("usb"),
                profile = if (profile == null) "—"
                else "${profile.num("width").toInt()}×${profile.num("height").toInt()} @ ${profile.num("fps").toInt()}",
                fps = cam.num("fps"),
                recording = o["recording"] as? JsonObject,
                hdmi = o.obj("hdmi")?.get("connected")?.jsonPrimitive?.content == "true",
                freeBytes = store.num("freeBytes").toLong(),
                captures = store.num("captures").toInt(),
                ssid = net.str("ssid"),
                ip = net.str("ip"),
            )
        }
    }
}

package ai.vallera.hub

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText

// On-device storage for captured bouts.
// Videos live at filesDir/bouts/<boutId>/video.mp4; a JSON index
// (bouts/index.json) lists the stored bouts.
class CaptureStore(ctx: Context) {
    private val root = File(ctx.filesDir, "bouts").apply { mkdirs() }
    private val index = File(root, "index.json")

    // A missing or unreadable index starts the store empty.
    var bouts: List<Bout> =
        runCatching {
            json.decodeFromString(ListSerializer(Bout.serializer()), index.readText())
        }.getOrDefault(emptyList())
        private set

    fun videoFile(b: Bout): File = File(root, "${b.id}/video.mp4")

    fun has(id: String) = bouts.any { it.id == id }

    private fun save() {
        index.writeText(json.encodeToString(ListSerializer(Bout.serializer()), bouts))
    }

    fun add(b: Bout) {
        // Dropping any entry with the same id first keeps ids unique; a replaced bout moves to the
        // end of the list.
        bouts = (bouts.filter { it.id != b.id } + b)
        save()
    }

    fun update(b: Bout) {
        add(b)
    }

    fun delete(b: Bout) {
        // Removes the whole bout folder, not only video.mp4.
        File(root, b.id).deleteRecursively()
        bouts = bouts.filter { it.id != b.id }
        save()
    }

    fun reset() {
        root.deleteRecursively()
        root.mkdirs()
        // No save is needed here, because index.json was deleted with root and a missing index
        // loads as empty.
        bouts = emptyList()
    }
}

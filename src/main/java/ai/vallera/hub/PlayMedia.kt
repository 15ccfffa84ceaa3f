package ai.vallera.hub

import androidx.compose.runtime.MutableState

/**
 * Starts playback of a video item; bundled files take precedence over the URL.
 */
internal class PlayMedia(

    private val media: Media,

    private val playing: MutableState<Pair<String, String>?>,

) : Function0<Unit> {
  override fun invoke() {
    if (media.kind == "video") {
      playing.value =
          (if (media.file == null) media.url else "file:///android_asset/events/${media.file}") to
              media.caption
    }
  }
}

/*
 * Maps a list index to the content type of that Media item.
 */
package ai.vallera.hub

class ItemTypeAt(

    private val contentType: Function1<Media, Any?>,

    private val items: List<Media>,

) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

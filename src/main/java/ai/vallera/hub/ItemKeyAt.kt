/*
 * Maps a list index to the key of that Media item.
 */
package ai.vallera.hub

class ItemKeyAt(

    private val key: Function1<Media, Any>,

    private val items: List<Media>,

) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}

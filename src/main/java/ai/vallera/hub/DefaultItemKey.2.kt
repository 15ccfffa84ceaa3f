package ai.vallera.hub

class DefaultItemKey : Function1<Any?, Nothing?> {
  /**
   * Returns null for every item, so no custom key is supplied.
   */
  override fun invoke(item: Any?) = null
  companion object {
    val INSTANCE = DefaultItemKey()
  }
}

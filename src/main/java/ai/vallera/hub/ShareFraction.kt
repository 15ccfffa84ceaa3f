package ai.vallera.hub

/**
 * Share of [count] in [pool], or 0 when the pool is empty.
 */
internal class ShareFraction(

    private val pool: Int,

    private val count: Int,

) : Function0<Float> {
  /**
   * Example: count 2 in pool 8 gives 0.25; a pool of zero or less gives 0 instead of NaN or
   * infinity.
   */
  override fun invoke(): Float = if (pool > 0) count.toFloat() / pool.toFloat() else 0f
}

/*
 * Builds random robot names from two fixed word lists.
 */
package ai.vallera.hub

/** Nombres al azar de robots. */
object RobotNames {
    private val parte = listOf(tr("Tuerca"), tr("Bobina"), tr("Pistón"), tr("Chispa"), tr("Servo"), tr("Engranaje"), tr("Tornillo"),
        tr("Rampa"), tr("Cuña"), tr("Martillo"), tr("Imán"), tr("Batería"), tr("Boquilla"), tr("Tambor"))
    private val efecto = listOf(tr("Insomne"), tr("Feroz"), tr("Brutal"), tr("Total"), tr("Astral"), tr("Rodante"), tr("Infernal"),
        tr("Hostil"), tr("Salvaje"), tr("Radical"), tr("Marcial"), tr("Fugaz"), tr("Imparable"), tr("Rebelde"))

    /**
     * Picks one word from each list independently and joins them with a space, so a call yields
     * one of 14 × 14 = 196 pairs, and repeats across calls can occur.
     */
    fun random(): String = "${parte.random()} ${efecto.random()}"
}

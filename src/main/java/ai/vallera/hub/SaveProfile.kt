package ai.vallera.hub

import androidx.compose.runtime.MutableState

/**
 * Guarda el perfil y, para un guerrero, robot, detalles y comentarios. Cierra el diálogo si
 * no hubo error; si lo hubo, lo deja en el estado.
 */
internal suspend fun saveProfile(
    session: Session,
    warrior: Boolean,
    onClose: () -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    robot: MutableState<String>,
    details: MutableState<String>,
    comments: MutableState<String>,
    err: MutableState<String?>,
) {
    // Robot fields go as null for non-warriors and are not trimmed, unlike name and email.
    val failure = session.saveProfile(
        name = name.value.trim(),
        email = email.value.trim(),
        robot = if (warrior) robot.value else null,
        details = if (warrior) details.value else null,
        comments = if (warrior) comments.value else null,
    )
    // A null failure means success; err is always overwritten, so an earlier error clears.
    err.value = failure
    if (failure == null) onClose()
}

package ai.vallera.hub

import androidx.compose.runtime.MutableState

/** Crea una invitación para el rol, el nombre y la nota dados. */
internal suspend fun issueGrant(
    session: Session,
    role: MutableState<Role>,
    name: MutableState<String>,
    note: MutableState<String>,
    issued: MutableState<Grant?>,
    err: MutableState<String?>,
) {
    // Name and note are trimmed, role is sent as is; on failure issued keeps its old value.
    session.issueGrant(role.value, name.value.trim(), note.value.trim())
        .onSuccess { issued.value = it }
        .onFailure { err.value = it.message }
}

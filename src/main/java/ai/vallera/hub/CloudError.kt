package ai.vallera.hub

/** Error al hablar con la nube, con el código de estado de la respuesta. */
class CloudError(val status: Int, message: String) : Exception(message)

package fish.evatuna.metamorphosis

/**
 * A record key that is not of the form "id#key#millis".
 */
class InvalidKeyException(message: String) : Exception(message)

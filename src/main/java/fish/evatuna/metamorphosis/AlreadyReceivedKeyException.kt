package fish.evatuna.metamorphosis

/**
 * A record whose id has already been received.
 */
class AlreadyReceivedKeyException(message: String) : Exception(message)

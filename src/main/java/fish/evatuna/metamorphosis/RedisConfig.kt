package fish.evatuna.metamorphosis

/**
 * Where the Redis server is and the pub/sub channel that the servers share.
 */
data class RedisConfig(
    val ip: String,
    val port: Int,
    val channel: String,
    val password: String
)

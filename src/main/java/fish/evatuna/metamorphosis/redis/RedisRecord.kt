package fish.evatuna.metamorphosis.redis

/**
 * The JSON published on the channel; key is "id#key#millis" as KeyUtil makes it.
 */
data class RedisRecord(
    val key: String,
    val value: String
)

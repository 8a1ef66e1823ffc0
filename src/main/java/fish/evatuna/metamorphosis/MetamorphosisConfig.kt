/*
 * Holds the Redis, Telegram and debug settings; toString shows only the Redis part.
 */
package fish.evatuna.metamorphosis

data class MetamorphosisConfig(
    val redisConfig: RedisConfig,
    val telegramConfig: TelegramConfig,
    val debug: Boolean
) {
    override fun toString(): String {
        return "redisConfig: $redisConfig"
    }
}

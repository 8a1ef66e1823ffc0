package fish.evatuna.metamorphosis

/**
 * The bot's path segment of the Bot API (bot<token>), the chat that gets the alerts and the users
 * they mention.
 */
data class TelegramConfig(
    val bot: String,
    val chat_id: Long,
    val alertUsers: List<String>
)

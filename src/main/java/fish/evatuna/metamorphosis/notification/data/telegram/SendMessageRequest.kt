/*
 * Only chat_id and text are required; the defaults give no message_id, no entities and MarkdownV2
 * parsing.
 */
package fish.evatuna.metamorphosis.notification.data.telegram

data class SendMessageRequest(
    val chat_id: Long,
    val message_id: Long? = null,
    val entities: List<MessageEntity> = emptyList(),
    val parse_mode: String = "MarkdownV2",
    val text: String
)

/*
 * Pairs a message id with the Chat it belongs to.
 */
package fish.evatuna.metamorphosis.notification.data.telegram

data class Message(
    val message_id: Long,
    val chat: Chat,
)

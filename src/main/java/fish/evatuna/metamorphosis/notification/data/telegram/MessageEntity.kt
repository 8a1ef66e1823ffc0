/*
 * Describes one text entity as a type string and a user string.
 */
package fish.evatuna.metamorphosis.notification.data.telegram

data class MessageEntity(
    val type: String,
    val user: String
)

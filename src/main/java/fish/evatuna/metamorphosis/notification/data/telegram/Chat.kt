/*
 * Carries just a chat's numeric id, as a Long.
 */
package fish.evatuna.metamorphosis.notification.data.telegram

data class Chat(
    val id: Long
)

/*
 * Generic reply envelope: an ok flag plus a result whose type T the caller picks.
 */
package fish.evatuna.metamorphosis.notification.data.telegram

data class TelegramResponse<T>(
    val ok: Boolean,
    val result: T
)

/*
 * Sends one sticker, given by id string, to chat_id; PreDefinedStickers supplies such ids.
 */
package fish.evatuna.metamorphosis.notification.data.telegram

data class SendStickerRequest(
    val chat_id: Long,
    val sticker: String,
)

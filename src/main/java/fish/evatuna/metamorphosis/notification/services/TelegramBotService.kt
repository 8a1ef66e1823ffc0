/*
 * Declares the two Telegram Bot API calls as Retrofit POSTs that send a JSON body and return a
 * TelegramResponse wrapping a Message. The bot argument fills the path segment, and the leading
 * slash makes each path resolve from the host root of the base URL.
 */
package fish.evatuna.metamorphosis.notification.services

import fish.evatuna.metamorphosis.notification.data.telegram.Message
import fish.evatuna.metamorphosis.notification.data.telegram.SendMessageRequest
import fish.evatuna.metamorphosis.notification.data.telegram.SendStickerRequest
import fish.evatuna.metamorphosis.notification.data.telegram.TelegramResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface TelegramBotService {
    @POST("/{bot}/sendMessage")
    fun sendMessage(
        @Header("Content-Type") contentType: String = "application/json",
        @Path("bot") bot: String,
        @Body body: SendMessageRequest
    ) : Call<TelegramResponse<Message>>

    @POST("/{bot}/sendSticker")
    fun sendSticker(
        @Header("Content-Type") contentType: String = "application/json",
        @Path("bot") bot: String,
        @Body body: SendStickerRequest
    ) : Call<TelegramResponse<Message>>
}

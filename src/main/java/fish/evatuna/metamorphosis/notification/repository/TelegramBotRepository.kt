/*
 * Sends alert text and severity stickers to a Telegram chat through a Retrofit client. Each public
 * method reads the plugin's Telegram config, builds a request body and hands it to a
 * BukkitRunnable scheduled asynchronously, so the blocking HTTP call runs off the main server
 * thread. Each runnable unwraps the reply with getOrThrow and logs failures instead of rethrowing
 * them.
 */
package fish.evatuna.metamorphosis.notification.repository

import fish.evatuna.metamorphosis.Metamorphosis
import fish.evatuna.metamorphosis.TelegramConfig
import fish.evatuna.metamorphosis.notification.data.alerts.Severity
import fish.evatuna.metamorphosis.notification.data.telegram.Message
import fish.evatuna.metamorphosis.notification.data.telegram.MessageEntity
import fish.evatuna.metamorphosis.notification.data.telegram.PreDefinedStickers
import fish.evatuna.metamorphosis.notification.data.telegram.SendMessageRequest
import fish.evatuna.metamorphosis.notification.data.telegram.SendStickerRequest
import fish.evatuna.metamorphosis.notification.data.telegram.TelegramResponse
import fish.evatuna.metamorphosis.notification.services.TelegramBotService
import fish.evatuna.metamorphosis.util.escapeTelegram
import okhttp3.HttpUrl
import org.bukkit.scheduler.BukkitRunnable
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TelegramBotRepository(
    private val baseUrl: HttpUrl = HttpUrl.get("https://api.telegram.org")
) {
    /**
     * The Gson converter writes the request data classes as JSON bodies and parses replies into
     * TelegramResponse.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    /**
     * Built once per repository and shared by every task it schedules.
     */
    private val service = retrofit.create(TelegramBotService::class.java)

    /**
     * Runs one sendMessage call, and on success passes the sent Message to the callback on the
     * async worker thread.
     */
    class SendTelegramMessageRunnable(
        private val service: TelegramBotService,
        private val bot: String,
        private val sendMessageRequest: SendMessageRequest,
        private val callback: ((Message) -> Unit)?
    ) : BukkitRunnable() {
        override fun run() {
            try {
                val response = service
                    .sendMessage(bot = bot, body = sendMessageRequest)
                    .execute()
                // Non-2xx statuses and ok=false bodies become exceptions, caught below, so a
                // failed alert only logs a warning and a stack trace.
                val message = response.getOrThrow()
                callback?.invoke(message)
            } catch (e: Exception) {
                Metamorphosis.INSTANCE?.logger?.warning("Failed okhttp with $sendMessageRequest")
                e.printStackTrace()
            }
        }
    }

    class SendTelegramStickerRunnable(
        private val service: TelegramBotService,
        private val bot: String,
        private val sendStickerRequest: SendStickerRequest
    ) : BukkitRunnable() {
        override fun run() {
            try {
                val response = service
                    .sendSticker(bot = bot, body = sendStickerRequest)
                    .execute()
                // The result is discarded, and a failure logs a warning without a stack trace.
                response.getOrThrow()
            } catch (e: Exception) {
                Metamorphosis.INSTANCE?.logger?.warning("Failed okhttp with $sendStickerRequest")
            }
        }
    }

    /**
     * Null when the plugin instance or its config is missing, and both senders then return without
     * sending.
     */
    private fun getConfig(): TelegramConfig? =
        Metamorphosis.instance?.metamorphosisConfig?.telegramConfig

    fun sendSeveritySticker(severity: Severity) {
        val config = getConfig() ?: return

        // For example, HIGH picks SCREAMING_VAULTBODY and MEDIUM picks THINKING_DUCK, while every
        // other severity falls back to MOCOCO_THUMBSUP.
        val stickerId = when (severity) {
            Severity.HIGH -> PreDefinedStickers.SCREAMING_VAULTBODY
            Severity.MEDIUM -> PreDefinedStickers.THINKING_DUCK
            else -> PreDefinedStickers.MOCOCO_THUMBSUP
        }

        val sendStickerRequest = SendStickerRequest(
            chat_id = config.chat_id,
            sticker = stickerId
        )
        // Requires Metamorphosis.INSTANCE to be set, because the task is scheduled against it.
        SendTelegramStickerRunnable(service, config.bot, sendStickerRequest)
            .runTaskAsynchronously(Metamorphosis.INSTANCE!!)
    }

    fun sendAlerts(
        msg: String,
        messageId: Long? = null,
        callback: ((Message) -> Unit)? = null
    ) {
        val config = getConfig() ?: return
        // Builds one mention entity per configured alert user, so an empty list sends the text
        // with no mentions.
        val alertEntities = config.alertUsers.map {
            MessageEntity(
                type = "mention",
                user = it
            )
        }
        // The text is escaped with escapeTelegram, and messageId is passed through as given.
        val sendMessageRequest = SendMessageRequest(
            chat_id = config.chat_id,
            message_id = messageId,
            entities = alertEntities,
            text = msg.escapeTelegram()
        )
        SendTelegramMessageRunnable(
            service = service,
            bot = config.bot,
            sendMessageRequest = sendMessageRequest,
            callback = callback
        ).runTaskAsynchronously(Metamorphosis.INSTANCE!!)
    }
}

/**
 * For example, a 200 reply with ok=true returns result, a 200 reply with ok=false throws with the
 * body, and a 404 throws with the status, headers and error body. A 2xx reply with no body throws
 * at the !! check.
 */
fun <T : TelegramResponse<R>, R> Response<T>.getOrThrow(): R {
    if (this.code() in 200..299) {
        val res = this.body()!!
        if (res.ok) {
            return res.result
        }
        throw Exception("Bad response body from upstream: $res")
    } else {
        throw Exception("Bad response from upstream ${this.code()} ${this.headers().toMultimap()} ${this.errorBody()?.string()}")
    }

}

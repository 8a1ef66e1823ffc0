@file:JvmName("TelegramBotRepositoryKt")

package fish.evatuna.metamorphosis.notification.repository

import fish.evatuna.metamorphosis.notification.data.telegram.TelegramResponse
import retrofit2.Response

/**
 * Yields result only when the status is 2xx and the body's ok flag is true; otherwise throws with
 * status, headers and error body. An empty 2xx body throws on the !! below.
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

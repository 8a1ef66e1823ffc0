/*
 * MockWebServer plays the Telegram Bot API. The fixture's config points api_url at it, and every
 * request is answered with the current answer field. report runs one ReportMetricsRunnable pass
 * directly over samples with the given latencies. sent collects what reached the Bot API, keyed by
 * method name. Metrics holds static state that outlives a test, so each test resets it first.
 */
package fish.evatuna.metamorphosis

import com.google.gson.Gson
import fish.evatuna.metamorphosis.notification.data.alerts.Severity
import fish.evatuna.metamorphosis.notification.data.telegram.PreDefinedStickers
import fish.evatuna.metamorphosis.notification.data.telegram.SendMessageRequest
import fish.evatuna.metamorphosis.notification.data.telegram.SendStickerRequest
import java.util.PriorityQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class TelegramAlertTest {
    private val telegram = MockWebServer()
    /**
     * message_id 77 in this answer is what the OK test expects to find in
     * Metrics.lastTelegramNoWarningMessageId.
     */
    private var answer = MockResponse().setBody("""{"ok":true,"result":{"message_id":77,"chat":{"id":42}}}""")
    private lateinit var fixture: PluginFixture

    @BeforeEach
    fun start() {
        telegram.dispatcher = object : Dispatcher() {
            // The field is read on each request, so a test can swap the answer, as the error test
            // does.
            override fun dispatch(request: RecordedRequest) = answer
        }
        telegram.start()
        fixture = PluginFixture(
            """
            telegram:
              bot: bot123
              chat_id: 42
              alert_users: ['@alice', '@bob']
              api_url: ${telegram.url("/")}
            """
        )
        // Each test starts as if the last report were a HIGH warning with no OK message on record,
        // so the first calm report sends OK.
        Metrics.lastMessageType = Severity.HIGH
        Metrics.lastTelegramNoWarningMessageId = null
    }

    @AfterEach
    fun stop() {
        fixture.close()
        telegram.shutdown()
    }

    /** One run of the monitor over samples of these latencies, all received just now. */
    private fun report(vararg latencies: Long) {
        val now = System.currentTimeMillis()
        // A sample sent it ms before now and received now has a latency of it ms. For example, 30
        // gives 30 ms.
        val samples = PriorityQueue(latencies.map { MetricData("key", now - it, now) })
        // The window starts one minute before now.
        ReportMetricsRunnable(now - 60000, samples, false).run()
    }

    /** The requests that reach the Bot API within a second, by method. */
    private fun sent(): Map<String, String> {
        val requests = mutableMapOf<String, String>()
        while (true) {
            // takeRequest gives null after one idle second, which ends the loop. A later request
            // with the same method overwrites an earlier one.
            val request = telegram.takeRequest(1, TimeUnit.SECONDS) ?: return requests
            requests[request.path.substringAfterLast('/')] = request.body.readUtf8()
        }
    }

    private fun sticker(body: String?) = Gson().fromJson(body, SendStickerRequest::class.java).sticker
    private fun text(body: String?) = Gson().fromJson(body, SendMessageRequest::class.java).text

    @Test
    fun `high latency sends the HIGH sticker and an escaped alert that mentions the alert users`() {
        // For 30, 40, 50, 60, q1 is 40 > 15 and the median is 50 >= 20, which picks the highest
        // tier. Reserved characters such as >, |, = and . come back escaped with a backslash.
        report(30, 40, 50, 60)
        val sent = sent()
        assertEquals(PreDefinedStickers.SCREAMING_VAULTBODY, sticker(sent["sendSticker"]))
        val message = Gson().fromJson(sent["sendMessage"], SendMessageRequest::class.java)
        assertEquals(42L, message.chat_id)
        assertEquals("MarkdownV2", message.parse_mode)
        assertEquals(listOf("@alice", "@bob"), message.entities.map { it.user })
        assertTrue(message.entities.all { it.type == "mention" })
        assertTrue(message.text.contains("""q1 \> 15 \|\| median \>\= 20"""), message.text)
        assertTrue(message.text.contains("""min, q1, median, q3, max: 30\.0, 40\.0, 50\.0, 60\.0, 60\.0"""), message.text)
    }

    @Test
    fun `the quartiles pick the tier, and OK is sent once until a warning`() {
        // 1 and 2 ms meet no warning condition, so OK is sent, and message_id 77 is stored.
        report(1, 2)
        var sent = sent()
        assertEquals(PreDefinedStickers.MOCOCO_THUMBSUP, sticker(sent["sendSticker"]))
        assertTrue(text(sent["sendMessage"]).endsWith("OK\\!"))
        assertEquals(77L, Metrics.lastTelegramNoWarningMessageId)

        // The last message was already OK, so no further OK is sent until a warning.
        report(1, 2, 3)
        assertTrue(sent().isEmpty())

        // The median of 1, 2, 15, 16, 17 is 15, which meets median >= 15 and picks the middle
        // tier.
        report(1, 2, 15, 16, 17)
        sent = sent()
        assertEquals(PreDefinedStickers.THINKING_DUCK, sticker(sent["sendSticker"]))
        assertTrue(text(sent["sendMessage"]).contains("""q3 \> 20 \|\| max \>\= 100 \|\| median \>\= 15"""))

        report(5)
        assertTrue(text(sent()["sendMessage"]).endsWith("OK\\!"))

        // The median of 1, 11, 11, 12, 13 is 11 >= 10. That is the lowest warning tier, which
        // sends no sticker.
        report(1, 11, 11, 12, 13)
        sent = sent()
        assertNull(sent["sendSticker"])
        assertTrue(text(sent["sendMessage"]).contains("""q3 \> 15 \|\| max \>\= 200 \|\| median \>\= 10"""))
    }

    @Test
    fun `a minute with no samples sends the silence alert and no OK`() {
        // An empty window sends the silence alert with the highest sticker and records no OK
        // message.
        report()
        val sent = sent()
        assertEquals(PreDefinedStickers.SCREAMING_VAULTBODY, sticker(sent["sendSticker"]))
        assertTrue(text(sent["sendMessage"]).contains("Last message received has been more than 1 minute"))
        assertNull(Metrics.lastTelegramNoWarningMessageId)
    }

    @Test
    fun `an error answer is logged and runs no callback`() {
        val repository = fixture.plugin.telegramBotRepository!!
        var called = false
        // There are two failure shapes: an HTTP 400, and a 200 whose body has ok false.
        for (error in listOf(
            MockResponse().setResponseCode(400).setBody("""{"ok":false,"error_code":400}"""),
            MockResponse().setBody("""{"ok":false,"result":null}""")
        )) {
            answer = error
            // The log is cleared so each case waits for its own failure line.
            fixture.log.clear()
            repository.sendAlerts("alert", null) { called = true }
            eventually { fixture.log.any { it.startsWith("Failed okhttp with SendMessageRequest") } }
        }
        assertFalse(called)
    }
}

/*
 * These tests cover the plug-in's life cycle and its /meta command against a real redis-server.
 * They check that enabling writes and parses the bundled config, and that disabling still
 * publishes every queued record, in order. For /meta, they check that only an op sees the usage,
 * that "meta test" makes a round trip through Redis that is timed in the log, and that "meta stat"
 * picks its sample window from its argument. Samples are also placed straight into Metrics.queue.
 */
package fish.evatuna.metamorphosis

import com.google.gson.Gson
import fish.evatuna.metamorphosis.redis.RedisRecord
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.bukkit.Server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import redis.clients.jedis.JedisPubSub

class MetamorphosisTest {
    /**
     * This matches the log line of a "meta test" round trip, with the time given to three
     * decimals.
     */
    private val received = Regex("""Metamorphosis \[Sync] Message received \(Sample Key \d+, Sample Value \d+\) took \d+\.\d{3}ms""")

    @Test
    fun `enable writes the bundled config when absent and reads it`() {
        // No redis-server is started here. Only the written file and the parsed RedisConfig are
        // checked.
        PluginFixture.configFile.delete()
        val server = Server()
        val plugin = server.enable(Metamorphosis::class.java) as Metamorphosis
        server.stop()
        assertEquals(javaClass.getResource("/config.yml")!!.readText(), PluginFixture.configFile.readText())
        assertEquals(RedisConfig("localhost", 6379, "MC", "metamorphosis"), plugin.metamorphosisConfig!!.redisConfig)
    }

    @Test
    fun `disable publishes what is still queued before it returns`() {
        val fixture = PluginFixture()
        val published = CopyOnWriteArrayList<String>()
        val listener = object : JedisPubSub() {
            override fun onMessage(channel: String, message: String) {
                published += Gson().fromJson(message, RedisRecord::class.java).value
            }
        }
        val jedis = fixture.jedis()
        thread { runCatching { jedis.subscribe(listener, PluginFixture.CHANNEL) } }
        eventually { listener.subscribedChannels == 1 }
        val values = (1..200).map { "value $it" }
        // All 200 records are queued before close disables the plug-in. The list comparison checks
        // that none is lost and that their order is kept.
        values.forEach { fixture.plugin.send("drain", it) }
        fixture.close()
        eventually { published.size == values.size }
        assertEquals(values, published)
    }

    @Test
    fun `meta lists the usage to an op and nothing to anyone else`() = PluginFixture().use { fixture ->
        val usage = fixture.command("meta").messages
        // An op gets eight usage lines. A non-op gets no reply, with or without the leading slash
        // or a subcommand.
        assertEquals(8, usage.size)
        assertTrue(usage.all { it.startsWith("/meta ") })
        assertTrue(fixture.command("/meta", RecordingSender(op = false)).messages.isEmpty())
        assertTrue(fixture.command("meta test", RecordingSender(op = false)).messages.isEmpty())
    }

    @Test
    fun `meta test comes back through Redis and logs its time`() = PluginFixture().use { fixture ->
        val sent = fixture.command("meta test").messages.single()
        assertTrue(sent.startsWith("Send Success: true"), sent)
        eventually { fixture.log.any { received.matches(it) } }
    }

    @Test
    fun `meta stat tells the sample size of the window its age argument picks`() = PluginFixture().use { fixture ->
        fixture.command("meta test")
        eventually { fixture.log.any { received.matches(it) } }
        val now = System.currentTimeMillis()
        // This sample was received 600 000 ms (ten minutes) ago with 50 ms latency. It falls
        // outside the "now" window but inside "1h".
        Metrics.queue.add(MetricData("Old Key", now - 600_050, now - 600_000))

        val recent = fixture.command("meta stat now")
        // The stat reply arrives after dispatch returns, so the test polls for it.
        eventually { recent.messages.isNotEmpty() }
        assertTrue(Regex("""Sample Size: [1-9]\d*, Skipped = [1-9]""").containsMatchIn(recent.messages[0]), recent.messages[0])
        assertFalse(recent.messages[0].contains("Old Key"))

        val hour = fixture.command("meta stat 1h")
        eventually { hour.messages.isNotEmpty() }
        assertTrue(hour.messages[0].contains("Old Key"), hour.messages[0])
    }
}

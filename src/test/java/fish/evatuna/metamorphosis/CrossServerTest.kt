/*
 * These tests play the other servers by publishing JSON RedisRecords straight onto the fixture's
 * Redis channel. They then watch three things: the events seen by a listener, the contents of
 * MetaSyncedMap, and the plug-in's log. JUnit makes a new instance for each test, so each test
 * gets its own PluginFixture, closed afterwards. Delivery is asynchronous, so checks poll with
 * eventually. Where a count matters, a 200 ms sleep follows, so that any extra, unwanted event has
 * time to show up before the assertion.
 */
package fish.evatuna.metamorphosis

import com.google.gson.Gson
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.KeyUtil
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.RedisRecord
import fish.evatuna.metamorphosis.syncedmap.MetaSyncedMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import redis.clients.jedis.JedisPubSub

/** The other servers are played by publishing records on the channel as PublisherRunnable does. */
class CrossServerTest {
    private val fixture = PluginFixture()
    /**
     * The handlers may run on other threads than the test, which reads this list while they add to
     * it.
     */
    private val received = CopyOnWriteArrayList<String>()
    private val listener = object : Listener {
        @EventHandler
        fun onAsync(e: MetamorphosisAsyncReceiveEvent) { received += "async ${e.key}=${e.value}" }

        @EventHandler
        fun onKafka(e: KafkaReceiveEvent) { received += "kafka ${e.key}=${e.value}" }

        @EventHandler
        fun onReceive(e: MetamorphosisReceiveEvent) { received += "receive ${e.key}=${e.value}" }
    }

    @AfterEach
    fun stop() = fixture.close()

    /**
     * The raw key is published unchanged, so tests can send repeated or malformed keys.
     */
    private fun publish(value: String, rawKey: String, channel: String = PluginFixture.CHANNEL) {
        fixture.jedis().use { it.publish(channel, Gson().toJson(RedisRecord(rawKey, value))) }
    }

    /**
     * Each call builds a fresh key with createKey, so two sends with the same key are not taken as
     * a repeat.
     */
    private fun fromOtherServer(key: String, value: String) = publish(value, KeyUtil.createKey(key))

    private fun newMap(name: String) = MetaSyncedMap<String, String>(name, String::class.java, String::class.java)

    @Test
    fun `a record from another server fires the three events once each`() {
        fixture.server.pluginManager.registerEvents(listener, fixture.plugin)
        fromOtherServer("greeting", "hello")
        eventually { received.size == 3 }
        // The extra wait lets a duplicate event arrive, which would then fail the count of three.
        Thread.sleep(200)
        assertEquals(setOf("async greeting=hello", "kafka greeting=hello", "receive greeting=hello"), received.toSet())
        assertEquals(3, received.size)
    }

    @Test
    fun `a repeated id, another channel and a malformed key fire nothing`() {
        fixture.server.pluginManager.registerEvents(listener, fixture.plugin)
        val rawKey = KeyUtil.createKey("first")
        publish("1", rawKey)
        eventually { received.size == 3 }
        publish("again", rawKey)
        publish("elsewhere", KeyUtil.createKey("other"), channel = "another-channel")
        // This key splits into four #-parts, and the next one has a millis part that is not a
        // number.
        publish("hash", "ab12#my#key#1700")
        publish("time", "ab12#key#soon")
        // This record is published after the rejected ones on the same channel. Once its events
        // arrive, the rejected ones have been handled. substringAfter drops the event kind, and
        // distinct merges the three kinds.
        fromOtherServer("last", "2")
        eventually { received.size == 6 }
        Thread.sleep(200)
        assertEquals(listOf("first=1", "last=2"), received.map { it.substringAfter(' ') }.distinct())
    }

    @Test
    fun `key format is id#key#millis and a key holding # is rejected`() {
        val (id, key, millis) = KeyUtil.extractKey(KeyUtil.createKey("chat"))
        assertEquals(32, id.length)
        assertEquals("chat", key)
        assertEquals(System.currentTimeMillis().toDouble(), millis.toDouble(), 5000.0)
        // "my#key" holds a #, which makes four parts instead of three.
        assertThrows(InvalidKeyException::class.java) { KeyUtil.extractKey("ab12#my#key#1700") }
    }

    @Test
    fun `MetaSyncedMap applies updates from other servers and publishes its own`() {
        val map = newMap("test")
        // Updates travel under the key meta.syncedmap.NAME.UPDATE, with JSON holding the operation
        // in first, the key in second and the value in third.
        val update = "meta.syncedmap.test.UPDATE"
        fromOtherServer(update, """{"first":"PUT","second":"a","third":"1"}""")
        fromOtherServer(update, """{"first":"PUT","second":"b","third":"2"}""")
        eventually { map == mapOf("a" to "1", "b" to "2") }
        fromOtherServer(update, """{"first":"REMOVE","second":"a"}""")
        eventually { map == mapOf("b" to "2") }
        fromOtherServer(update, """{"first":"CLEAR"}""")
        eventually { map.isEmpty() }

        val published = CopyOnWriteArrayList<RedisRecord>()
        val subscriber = object : JedisPubSub() {
            override fun onMessage(channel: String, message: String) {
                published += Gson().fromJson(message, RedisRecord::class.java)
            }
        }
        // subscribe blocks until unsubscribed, so it runs on its own thread. runCatching keeps an
        // error when the connection ends from escaping that thread.
        thread { runCatching { fixture.jedis().subscribe(subscriber, PluginFixture.CHANNEL) } }
        // Redis pub/sub keeps no backlog, so the put must wait until the subscription is live or
        // its message is missed.
        eventually { subscriber.subscribedChannels == 1 }
        map["c"] = "3"
        eventually { published.isNotEmpty() }
        subscriber.unsubscribe()
        assertEquals(update, KeyUtil.extractKey(published[0].key).second)
        assertEquals("""{"first":"PUT","second":"c","third":"3"}""", published[0].value)

        map.destroy()
        val other = newMap("other")
        // After destroy, the "test" map no longer applies updates. Waiting for "other" to get e,
        // which is sent after d on the same channel, shows that d has been delivered before
        // map["d"] is checked.
        fromOtherServer(update, """{"first":"PUT","second":"d","third":"4"}""")
        fromOtherServer("meta.syncedmap.other.UPDATE", """{"first":"PUT","second":"e","third":"5"}""")
        eventually { other["e"] == "5" }
        assertNull(map["d"])
    }

    @Test
    fun `a VALIDATE logs the out-of-sync error only when the hash differs`() {
        val map = newMap("test")
        map["a"] = "1"
        // A VALIDATE carries the sender's hashCode as text. The equal hash logs nothing, and the
        // one off by one logs the error once.
        fromOtherServer("meta.syncedmap.test.VALIDATE", map.hashCode().toString())
        fromOtherServer("meta.syncedmap.test.VALIDATE", (map.hashCode() + 1).toString())
        eventually { fixture.log.any { it.contains("out-of-sync") } }
        Thread.sleep(200)
        assertEquals(1, fixture.log.count { it == "MetaSyncedMap (meta.syncedmap.test) is out-of-sync. Please restart server to attempt to fix this issue. Report this to dev" })
    }
}

/*
 * Subscribes to the configured Redis channel on its own thread and turns each incoming JSON record
 * into Bukkit events. run() opens a pool and blocks inside subscribe, while the nested listener
 * parses each message, splits its key through KeyUtil, records metrics and skips duplicate or
 * self-sent ids. For every other id it fires an async event at once, then two events on the main
 * thread. shutdown() unsubscribes, which ends the blocking subscribe, then closes the pool and
 * counts down the shared latch.
 */
package fish.evatuna.metamorphosis.redis.consumer

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import fish.evatuna.metamorphosis.AlreadyReceivedKeyException
import fish.evatuna.metamorphosis.InvalidKeyException
import fish.evatuna.metamorphosis.Metrics
import fish.evatuna.metamorphosis.RedisConfig
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.KeyUtil
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.RedisRecord
import fish.evatuna.metamorphosis.util.LRUHashSet
import fish.evatuna.metamorphosis.util.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.commons.pool2.impl.GenericObjectPoolConfig
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin
import redis.clients.jedis.Connection
import redis.clients.jedis.JedisPooled
import redis.clients.jedis.JedisPubSub

class SubscriberRunnable(
    private val pl: Plugin,
    private val shutdownLatch: CountDownLatch,
    private val config: RedisConfig
) : Runnable {

    private var closed = AtomicBoolean(false)
    /**
     * Filled by addKey and handed to the listener, which compares entries against a record's id
     * part, so only matching ids stop delivery.
     */
    private val sentMessages = LRUHashSet<String>()
    private var pool: JedisPooled? = null
    private var pubsub: JedisPubSub? = null

    class MetamorphosisPubSubListener(private val pl: Plugin, private val config: RedisConfig, private val sentMessages: LRUHashSet<String>) : JedisPubSub() {
        /**
         * Ids already delivered by this listener, so a repeated id is reported as a duplicate
         * instead of firing events again.
         */
        private val receivedMessages = LRUHashSet<String>()
        private val gson = Gson()

        override fun onMessage(channel: String, message: String) {
            // Messages from any other channel are dropped silently.
            if(config.channel != channel)
                return
            try {
                val record  = gson.fromJson(message, RedisRecord::class.java)
                val (id, key, keyCreationTime) = KeyUtil.extractKey(record.key)
                val value = record.value
                // Metrics are recorded before the duplicate and self-sent checks, so every
                // parsable record counts, including echoes of our own.
                Metrics.add(key, keyCreationTime)

                if(receivedMessages.has(id))
                    throw AlreadyReceivedKeyException("Consumer has received a duplicate record key: ${record.key}")

                if(!sentMessages.has(id)) {
                    // An id is remembered only when it is actually delivered; self-sent ids are
                    // never added.
                    receivedMessages.add(id)
                    pl.server.pluginManager.callEvent(MetamorphosisAsyncReceiveEvent(id, key, value))

                    // onMessage runs on the subscriber thread, so these two events are deferred to
                    // the server's main thread, unlike the async event fired just above.
                    Bukkit.getScheduler().runTask(pl, Runnable {
                        pl.server.pluginManager.callEvent(KafkaReceiveEvent(id, key, value))
                        pl.server.pluginManager.callEvent(MetamorphosisReceiveEvent(id, key, value))
                    })
                }
            } catch(e: JsonSyntaxException) {
                Logger.warn("Received Redis message but was unable to read json.")
                e.printStackTrace()
            } catch(e: InvalidKeyException) {
                //Ignored
            } catch(e: NumberFormatException) {
                // Thrown by KeyUtil when the timestamp segment is not a number.
                e.printStackTrace()
            } catch (e: AlreadyReceivedKeyException) {
                e.printStackTrace()
            }
        }

        override fun onSubscribe(channel: String, subscribedChannels: Int) {
            Logger.info("Metamorphosis has subscribed to channel $channel. Total subscribed channels: $subscribedChannels")
        }

        override fun onUnsubscribe(channel: String, subscribedChannels: Int) {
            Logger.info("Metamorphosis has unsubscribed from channel $channel. Total subscribed channels: $subscribedChannels")
        }

        override fun onPMessage(pattern: String, channel: String, message: String) { }

        override fun onPSubscribe(pattern: String, subscribedChannels: Int) { }

        override fun onPUnsubscribe(pattern: String, subscribedChannels: Int) { }
    }

    override fun run() {
        pool = JedisPooled(GenericObjectPoolConfig<Connection>(), config.ip, config.port, 2000, config.password)
        pubsub = MetamorphosisPubSubListener(pl, config, sentMessages)
        // subscribe blocks until the listener is unsubscribed, so run only returns after shutdown.
        pool!!.subscribe(pubsub, config.channel)
    }

    @Synchronized
    fun addKey(key: String) {
        sentMessages.add(key)
    }

    fun shutdown() {
        try {
            closed.set(true)
            pubsub?.unsubscribe()
            pool?.close()
        } catch(e: Exception) {

        } finally {
            // Counted down in finally, so a thread waiting on the latch is released even if
            // unsubscribe or close throws, or if run never created them.
            shutdownLatch.countDown()
        }
    }
}

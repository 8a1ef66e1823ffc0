/*
 * Publishes queued key/value pairs to the configured Redis channel from a dedicated thread. run()
 * polls the queue, stamps each key through KeyUtil.createKey and publishes a JSON RedisRecord.
 * Once shutdown() sets the flag, the next loop pass drains the rest, leaves by
 * InterruptedException, closes the pool and counts down the shared latch.
 */
package fish.evatuna.metamorphosis.redis.publisher

import com.google.gson.Gson
import fish.evatuna.metamorphosis.RedisConfig
import fish.evatuna.metamorphosis.redis.KeyUtil
import fish.evatuna.metamorphosis.redis.RedisRecord
import fish.evatuna.metamorphosis.util.Logger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.commons.pool2.impl.GenericObjectPoolConfig
import redis.clients.jedis.Connection
import redis.clients.jedis.JedisPooled

class PublisherRunnable(private val queue: BlockingQueue<Pair<String, String>>, private val shutdownLatch: CountDownLatch, private val config: RedisConfig): Runnable {

    private var isClosed = AtomicBoolean(false)
    private var pool: JedisPooled? = null
    private val gson = Gson()

    override fun run() {
        pool = JedisPooled(GenericObjectPoolConfig<Connection>(), config.ip, config.port, 2000, config.password)
        Logger.info("Producer started")
        try {
            while(true) {
                try {
                    // The one-second timeout lets an idle loop notice the closed flag within about
                    // a second.
                    val rec = queue.poll(1, TimeUnit.SECONDS)
                    if(rec != null) {
                        val key = KeyUtil.createKey(rec.first)
                        send(key, rec.second)
                    }
                    // Checked after sending, so a record polled in the same pass is published
                    // before draining.
                    if(isClosed.get()) {
                        drainQueue()
                        throw InterruptedException("Producer is closing")
                    }
                } catch (e: InterruptedException) {
                    // Interrupts and the closing signal are rethrown to leave the loop; any other
                    // exception is printed and the loop keeps going.
                    throw InterruptedException("Producer is closing")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: InterruptedException) {
            Logger.info("Server is closing... (Producer)")
        } catch (e: Exception) {

        } finally {
            try {
                pool?.close()
            } catch (e: Exception) {

            } finally {
                // In finally so the latch is released even when closing the pool fails.
                shutdownLatch.countDown()
            }
        }
    }

    private fun send(key: String, value: String) {
        if(pool == null)
            pool = JedisPooled(config.ip, config.port)
        pool?.publish(config.channel, gson.toJson(RedisRecord(key, value)))
    }

    private fun drainQueue() {
        // Uses the non-blocking poll, so only records already queued are sent before closing.
        while(!queue.isEmpty()) {
            val rec = queue.poll()
            val key = KeyUtil.createKey(rec.first)
            send(key, rec.second)
        }
        Logger.info("Redis Publisher has drained everything in the queue and is now closing.")
    }

    fun shutdown() = isClosed.set(true)
}

/*
 * A Bukkit plugin class that reads its config, builds a Telegram repository and starts a Redis
 * subscriber thread and a publisher thread with the Redis settings. Outgoing key/value pairs go
 * through producerQueue, which the publisher runnable holds. send also registers the key with the
 * subscriber. onDisable calls shutdown on both workers, then waits on the latch they share. The
 * /meta command lets ops send a test message and time its return, or view metrics for a chosen
 * window.
 */
package fish.evatuna.metamorphosis

import fish.evatuna.metamorphosis.notification.repository.TelegramBotRepository
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.consumer.SubscriberRunnable
import fish.evatuna.metamorphosis.redis.publisher.PublisherRunnable
import fish.evatuna.metamorphosis.util.Logger

import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

import kotlin.random.Random

import okhttp3.HttpUrl

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

open class Metamorphosis : JavaPlugin(), CommandExecutor {

    /**
     * This is an unbounded LinkedBlockingQueue, so offer normally returns true rather than
     * rejecting the pair.
     */
    private var producerQueue: BlockingQueue<Pair<String, String>> = LinkedBlockingQueue()

    private var consumer: SubscriberRunnable? = null
    private var producer: PublisherRunnable? = null
    /**
     * The count of 2 matches the two workers, and both are given this latch; onDisable blocks
     * until it reaches zero.
     */
    private val shutdownLatch = CountDownLatch(2)
    var metamorphosisConfig: MetamorphosisConfig? = null
        private set

    var telegramBotRepository: TelegramBotRepository? = null
        private set

    companion object {
        var INSTANCE : Metamorphosis? = null

        fun getInstance(): Metamorphosis? {
            // This re-resolves the plugin through the plugin manager when the cached one is
            // missing or disabled. It stays null if no plugin named "Metamorphosis" of this class
            // is loaded.
            if (INSTANCE == null || !INSTANCE!!.isEnabled) {
                val pl = Bukkit.getPluginManager().getPlugin("Metamorphosis")
                if (pl != null && pl is Metamorphosis) {
                    INSTANCE = pl
                }
            }
            return INSTANCE
        }

        /** getInstance() as a property, for the Kotlin callers. */
        val instance @JvmName("instance") get() = getInstance()
    }

    override fun onEnable() {
        // Set first so that getInstance returns this object while enabling is still in progress.
        INSTANCE = this
        Logger.setLogger(logger)
        Logger.info("Metamorphosis is being enabled...")

        // This writes the bundled config only when no config file exists yet.
        saveDefaultConfig()
        val config = getConfig()

        loadFromConfig(config)

        // When telegram.api_url is set it is parsed as the base URL, and a malformed value throws
        // from HttpUrl.get. When it is absent, the default constructor is used.
        telegramBotRepository = config.getString("telegram.api_url")?.let { TelegramBotRepository(HttpUrl.get(it)) }
            ?: TelegramBotRepository()

        // loadFromConfig has just assigned metamorphosisConfig, so the non-null assertions hold
        // here.
        consumer = SubscriberRunnable(this, shutdownLatch, metamorphosisConfig!!.redisConfig)
        producer = PublisherRunnable(producerQueue, shutdownLatch, metamorphosisConfig!!.redisConfig)
        Thread(consumer).start()
        Thread(producer).start()

        // getCommand returns null if "meta" is not declared for the plugin, and the assertion then
        // throws.
        getCommand("meta")!!.setExecutor(this)

        Logger.info("Metamorphosis has been enabled.")

        Metrics.monitorMetricsRunnable(60000, metamorphosisConfig!!.debug)
    }

    private fun loadFromConfig(fc: FileConfiguration) {
        // Missing keys fall back to defaults: ip becomes "localhost" and channel becomes "MC".
        // getInt gives 0 when the port is absent.
        val redisConfig = RedisConfig(
            fc.getString("redis.ip") ?: "localhost",
            fc.getInt("redis.port"),
            fc.getString("redis.channel") ?: "MC",
            fc.getString("redis.password") ?: ""
        )
        // getLong gives 0 for a missing chat_id, and getStringList gives an empty list.
        val telegramConfig = TelegramConfig(
            fc.getString("telegram.bot") ?: "",
            fc.getLong("telegram.chat_id"),
            fc.getStringList("telegram.alert_users")
        )

        metamorphosisConfig = MetamorphosisConfig(redisConfig, telegramConfig, fc.getBoolean("debug"))
    }

    override fun onDisable() {
        // Both workers must have been created in onEnable, or these assertions throw.
        producer!!.shutdown()
        consumer!!.shutdown()

        try {
            // An interrupt or any other exception while waiting is swallowed, and disabling then
            // continues.
            shutdownLatch.await()
        } catch (ignored: Exception) {}
    }

    /**
     * The key is handed to the consumer, if one exists, before the pair is queued. The offer
     * result is returned.
     */
    fun send(key: String, value: String): Boolean {
        consumer?.addKey(key)
        return producerQueue.offer(Pair(key, value))
    }

    override fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<String>): Boolean {
        // Non-op senders get no reply. The method always returns true, so Bukkit never shows usage
        // text.
        if (sender.isOp) {
            if (args.size == 0) {
                sender.sendMessage("/meta test - sends test message and turn on test listener for that message")
                sender.sendMessage("/meta stat - shows statistics for last 5 minutes")
                sender.sendMessage("/meta stat now - shows statistics for last 30 seconds")
                sender.sendMessage("/meta stat 1m - shows statistics for last 1 minutes")
                sender.sendMessage("/meta stat 5m - shows statistics for last 5 minutes")
                sender.sendMessage("/meta stat 10m - shows statistics for last 10 minutes")
                sender.sendMessage("/meta stat 30m - shows statistics for last 30 minutes")
                sender.sendMessage("/meta stat 1h - shows statistics for last 1 hour")
            } else if (args.size == 1) {
                if (args[0] == "test") {
                    println("Sending: @ ${System.nanoTime()}")
                    val key = "Sample Key " + Random.nextInt(1000)
                    val value = "Sample Value " + Random.nextInt(1000)
                    val timestamp = System.nanoTime()
                    // This offers straight to the queue instead of calling send, so
                    // consumer.addKey is not called for the test key.
                    val r = producerQueue.offer(Pair(key, value))
                    if (r) {
                        sender.sendMessage("Send Success: $r @ $timestamp")
                        // A console sender gets a null UUID, so no online player matches and only
                        // the log line reports the timing.
                        val senderUUID = if (sender is Player) sender.uniqueId else null
                        this.server.pluginManager.registerEvents(TestListener(senderUUID, key, value, timestamp), this)
                    } else {
                        sender.sendMessage("Send Failed @ ${System.nanoTime()}")
                    }
                }
                else if (args[0] == "stat") {
                    // The cutoff is now minus 300000 ms, which is the last 5 minutes.
                    Metrics.sendMetricsToCommandSender(sender, System.currentTimeMillis() - 300000)
                }
            } else if (args.size == 2 && args[0] == "stat") {
                // The window is chosen by the suffix, and an unknown value falls back to 5
                // minutes. For example, "30m" gives a cutoff of now minus 1800000 ms.
                val age = when (args[1]) {
                    "now" -> 30000L
                    "1m" -> 60000L
                    "5m" -> 300000L
                    "10m" -> 600000L
                    "30m" -> 1800000L
                    "1h" -> 3600000L
                    else -> 300000L
                }
                Metrics.sendMetricsToCommandSender(sender, System.currentTimeMillis() - age)

            }
        }
        return true
    }

    /**
     * A one-shot listener matching both the test key and the test value. It stays registered until
     * a matching event arrives.
     */
    class TestListener(
        val senderUUID: UUID?,
        val testKey: String,
        val testValue: String,
        val timestamp: Long
    ): Listener {
        @EventHandler
        fun onKafkaMessage(e: MetamorphosisReceiveEvent) {
            if (e.key == testKey && e.value == testValue) {
                val ns = System.nanoTime() - timestamp
                // The elapsed nanoseconds are turned into milliseconds with three decimals; for
                // example, 2500000 ns becomes "2.500".
                val ms = "%.3f".format(ns / 1000000.0)
                Logger.info("Metamorphosis [Sync] Message received (${e.key}, ${e.value}) took ${ms}ms")
                Bukkit.getOnlinePlayers().filter { senderUUID == it.uniqueId }.forEach {
                    it.sendMessage("Metamorphosis Message received (${e.key}, ${e.value}) took ${ms}ms")
                }
                // This removes the listener from every handler list after the first match.
                HandlerList.unregisterAll(this)
            }
        }

        @EventHandler
        fun onAsyncKafkaMessage(e: MetamorphosisAsyncReceiveEvent) {
            if (e.key == testKey && e.value == testValue) {
                val ns = System.nanoTime() - timestamp
                val ms = "%.3f".format(ns / 1000000.0)
                Logger.info("Metamorphosis [Sync] Message received (${e.key}, ${e.value}) took ${ms}ms")
                // If no plugin instance is found, the player reply is skipped; the log line has
                // already been written.
                val plugin = Metamorphosis.getInstance() ?: return
                //async chat is not allowed, to main thread with you
                object : BukkitRunnable() {
                    override fun run() {
                        Bukkit.getOnlinePlayers().filter { senderUUID == it.uniqueId }.forEach {
                            it.sendMessage("Metamorphosis Message received (${e.key}, ${e.value}) took ${ms}ms")
                        }
                    }
                }.runTask(plugin)
            }
        }
    }
}

package fish.evatuna.metamorphosis

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.bukkit.Server
import org.bukkit.command.CommandSender
import redis.clients.jedis.Jedis

/**
 * A redis-server of its own on a free loopback port, and the stand-in server with Metamorphosis
 * enabled against it; extraConfig is appended to the config.yml written for it.
 */
class PluginFixture(extraConfig: String = "") : AutoCloseable {
    val redisPort = ServerSocket(0).use { it.localPort }
    private val redis = ProcessBuilder(
        "redis-server", "--port", "$redisPort", "--bind", "127.0.0.1", "--requirepass", PASSWORD,
        "--save", "", "--appendonly", "no"
    ).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
    val server: Server
    val plugin: Metamorphosis
    val log = CopyOnWriteArrayList<String>()

    init {
        eventually { runCatching { Socket("127.0.0.1", redisPort).close() }.isSuccess }
        writeConfig(
            """
            redis:
              ip: 127.0.0.1
              port: $redisPort
              channel: $CHANNEL
              password: $PASSWORD
            """.trimIndent() + "\n" + extraConfig.trimIndent()
        )
        server = Server()
        plugin = server.enable(Metamorphosis::class.java) as Metamorphosis
        plugin.logger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { log += record.message }
            override fun flush() {}
            override fun close() {}
        })
        // The subscriber has subscribed once Redis counts it on the channel.
        eventually { jedis().use { it.pubsubNumSub(CHANNEL)[CHANNEL] == 1L } }
    }

    fun jedis() = Jedis("127.0.0.1", redisPort).apply { auth(PASSWORD) }

    /** Runs a console line for a sender and returns what it has been sent so far. */
    fun command(line: String, sender: RecordingSender = RecordingSender()): RecordingSender {
        server.dispatch(sender, line)
        return sender
    }

    override fun close() {
        try {
            server.stop()
        } finally {
            redis.destroy()
            redis.waitFor()
        }
    }

    companion object {
        const val PASSWORD = "test-password"
        const val CHANNEL = "test-channel"
        val configFile = File("plugins/Metamorphosis/config.yml")

        fun writeConfig(text: String) {
            configFile.parentFile.mkdirs()
            configFile.writeText(text + "\n")
        }
    }
}

class RecordingSender(private val op: Boolean = true) : CommandSender {
    val messages = CopyOnWriteArrayList<String>()
    override fun isOp() = op
    override fun sendMessage(message: String) {
        messages += message
    }
}

/** Waits up to five seconds for the check to pass, and fails if it does not. */
fun eventually(check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!check()) {
        check(System.currentTimeMillis() < deadline) { "not reached within 5 s" }
        Thread.sleep(20)
    }
}

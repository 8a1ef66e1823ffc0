/*
 * A small plug-in that drives a MetaSyncedMap named "example" and the plug-in's send call from the
 * /example command, and logs each received record. On enable it creates the map, then registers
 * itself both as the event listener and as the executor of /example. On disable it destroys the
 * map. Each command line is matched on its first word and its word count, and the reply goes back
 * to the sender.
 */
package fish.evatuna.metamorphosis.example

import fish.evatuna.metamorphosis.Metamorphosis
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.syncedmap.MetaSyncedMap
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

/**
 * Shows Metamorphosis used by another plug-in: /example works on a map kept in step across the
 * servers, or sends a message to them; every message received is logged.
 */
class MetaExample : JavaPlugin(), CommandExecutor, Listener {
    private lateinit var map: MetaSyncedMap<String, String>

    override fun onEnable() {
        // The map is set only here, so onDisable's map.destroy() depends on onEnable having
        // reached this line.
        map = MetaSyncedMap("example", String::class.java, String::class.java)
        server.pluginManager.registerEvents(this, this)
        // Bukkit gives null for a command missing from plugin.yml, so !! fails fast when /example
        // is not declared there.
        getCommand("example")!!.setExecutor(this)
    }

    override fun onDisable() = map.destroy()

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        val answer = when {
            // The verb and the word count must both match. "put a" has two words, so it falls
            // through to the usage line.
            args.size == 3 && args[0] == "put" -> "${args[1]} was ${map.put(args[1], args[2])}"
            args.size == 2 && args[0] == "get" -> "${args[1]} = ${map[args[1]]}"
            args.size == 2 && args[0] == "remove" -> "${args[1]} was ${map.remove(args[1])}"
            // clear() returns Unit, so let replaces its result with the reply text.
            args.size == 1 && args[0] == "clear" -> map.clear().let { "cleared" }
            args.size == 1 && args[0] == "list" -> map.toString()
            args.size == 1 && args[0] == "validate" -> map.requestValidation().let { "validation requested" }
            // getInstance() is nullable, and !! makes the command throw when Metamorphosis is not
            // enabled.
            args.size == 3 && args[0] == "send" -> "queued: ${Metamorphosis.getInstance()!!.send(args[1], args[2])}"
            else -> "/example put KEY VALUE | get KEY | remove KEY | clear | list | validate | send KEY VALUE"
        }
        sender.sendMessage(answer)
        // Returning true stops Bukkit from also printing the usage text from plugin.yml.
        return true
    }

    /**
     * A record from another server fires all three events, so each such record is logged three
     * times.
     */
    @EventHandler
    fun onReceive(e: MetamorphosisReceiveEvent) = logger.info("MetamorphosisReceiveEvent (${e.key}, ${e.value})")

    @EventHandler
    fun onKafkaReceive(e: KafkaReceiveEvent) = logger.info("KafkaReceiveEvent (${e.key}, ${e.value})")

    @EventHandler
    fun onAsyncReceive(e: MetamorphosisAsyncReceiveEvent) = logger.info("MetamorphosisAsyncReceiveEvent (${e.key}, ${e.value})")
}

package fish.evatuna.metamorphosis.kafka

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

/**
 * The older name of MetamorphosisReceiveEvent, fired beside it on the main thread. It keeps its
 * own handler list, so a listener of either gets each record once.
 */
class KafkaReceiveEvent(
    val uniqueId: String,
    val key: String,
    val value: String
) : Event() {

    companion object {
        @JvmStatic
        val handlerList = HandlerList()
    }

    override fun getHandlers(): HandlerList = handlerList
}

package fish.evatuna.metamorphosis.redis

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

/**
 * Fired on the main thread for each record received from another sender.
 */
class MetamorphosisReceiveEvent(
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

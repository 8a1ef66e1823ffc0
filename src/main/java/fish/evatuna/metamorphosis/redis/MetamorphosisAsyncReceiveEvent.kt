/*
 * A Bukkit event created as asynchronous, carrying a received record's id, key and value.
 */
package fish.evatuna.metamorphosis.redis

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class MetamorphosisAsyncReceiveEvent(
    val uniqueId: String,
    val key: String,
    val value: String
) : Event(true) {

    companion object {
        @JvmStatic
        val handlerList = HandlerList()
    }

    override fun getHandlers(): HandlerList = handlerList
}

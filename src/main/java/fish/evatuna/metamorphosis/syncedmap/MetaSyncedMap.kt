package fish.evatuna.metamorphosis.syncedmap

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fish.evatuna.metamorphosis.Metamorphosis
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.util.Logger
import java.lang.reflect.Type
import java.util.AbstractMap
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Warning
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener

/**
 * A cross-server synchronized [Map].
 *
 * This map uses a [java.util.concurrent.ConcurrentHashMap] for local map operations so anything
 * you'd expect to work with a [java.util.concurrent.ConcurrentHashMap] should pretty much work.
 * @property kType The [Type] object for the key. Mainly used for cross-server JSON translation.
 * @property vType The [Type] object for the value. Mainly used for cross-server JSON translation.
 */
class MetaSyncedMap<K, V> constructor(
    /** The name of the map. Make sure this is a unique name to avoid clashes. */
    mapName: String,
    val kType: Type,
    val vType: Type,
    initialValues: Map<K, V>? = null,
    customGsonBuilder: GsonBuilder? = null
) : AbstractMap<K, V>() {
    private val chm = ConcurrentHashMap<K, V>(8192)
    private val metaKey = "meta.syncedmap.${mapName}"
    private val sender =
        EntrySender(metaKey)
    private val receiver = EntryReceiver(this)
    private val gson: Gson = if (customGsonBuilder != null) {
        customGsonBuilder
            .enableComplexMapKeySerialization()
            .create()
    } else {
        GsonBuilder()
            .enableComplexMapKeySerialization()
            .create()
    }

    init {
        // Initial values are loaded locally without any broadcast; each server is expected to
        // start from the same contents.
        initialValues?.let { chm.putAll(it) }
        Metamorphosis.instance?.let { pl ->
            pl.server.pluginManager.registerEvents(receiver, pl)
        } ?: throw NullPointerException("Unable to find an instance of Metamorphosis.")
    }
    /* ---------------------------------- Synced Overridden Methods ---------------------------------- */

    override fun clear() {
        chm.clear()
        // CLEAR carries a null key and value, and receivers ignore both.
        sendMapUpdate(MapUpdateEvent.CLEAR, null, null)
    }

    override fun put(key: K, value: V): V? {
        // The local write happens first, and the returned previous value reflects only this
        // server's map.
        val res = chm.put(key, value)
        sendMapUpdate(MapUpdateEvent.PUT, key, value)
        return res
    }

    /** ONLY USE IF THERE'S A REAL NEED TO AS THIS SERIALIZES AND SENDS EACH ENTRY
     * INDIVIDUALLY (could be costly for large Maps) */
    @Warning
    @Deprecated("Not Recommended for large entries. Use initialValues when initializing the map.")
    override fun putAll(from: Map<out K, V>) {
        // Sends one UPDATE message per entry.
        from.forEach { (k, v) ->
            put(k, v)
        }
    }

    override fun remove(key: K?): V? {
        // ConcurrentHashMap rejects null keys, so a null key returns null here and sends nothing.
        key ?: return null
        val res = chm.remove(key)
        // REMOVE is broadcast even when the key was absent locally.
        sendMapUpdate(MapUpdateEvent.REMOVE, key, null)
        return res
    }

    /* ---------------------------------- Unsynced Overridden Methods ---------------------------------- */

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any? {
        throw CloneNotSupportedException("Cloning is not supported in ConcurrentHashMap which is used for the implementation of ServerSyncedMap")
    }

    /**
     * The collection views are backed by chm, so changes made through them are local only and are
     * never sent to other servers.
     */
    override val values: MutableCollection<V>
        get() = chm.values

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = chm.entries

    override val keys: MutableSet<K>
        get() = chm.keys

    override val size: Int
        get() = chm.size

    override fun containsKey(key: K?): Boolean {
        // Null keys are never stored, so the answer is false.
        key ?: return false
        return chm.containsKey(key)
    }

    override fun containsValue(value: V): Boolean {
        // ConcurrentHashMap.containsValue throws on null, so null is answered as false instead.
        value ?: return false
        return chm.containsValue(value)
    }

    override fun equals(other: Any?): Boolean {
        return chm == other
    }

    override fun get(key: K?): V? {
        // Null keys are never stored, so the answer is null.
        key ?: return null
        return chm.get(key)
    }

    override fun hashCode(): Int {
        return chm.hashCode()
    }

    override fun isEmpty(): Boolean {
        return chm.isEmpty()
    }

    override fun toString(): String {
        return chm.toString()
    }

    /* ---------------------------------- Synced Helpers ---------------------------------- */

    /** Call this when you are done with the map and no longer need it. This disables
     * all internal listeners for this map. */
    fun destroy() {
        // Unregister receiver.
        HandlerList.unregisterAll(this.receiver)
    }

    /** Send a validation check that'll validate that the map across servers is the
     * same. It does this by sending the current server's [hashCode]. The receiving servers
     * will then compare its own map's [hashCode] to the one sent to determine if
     * the map is the same. */
    fun requestValidation() = sendValidate()

    /* ---------------------------------- Synced Internals ---------------------------------- */

    private fun sendMapUpdate(event: MapUpdateEvent, k: K?, v: V?) {
        val serializedKV = serializeEntry(event, k, v)
        sender.sendMapUpdate(serializedKV)
    }

    private fun receiveMapUpdate(kv: String) {
        val deserializedKV = deserializeEntry(kv)
        when (deserializedKV.first) {
            MapUpdateEvent.PUT -> {
                // A PUT must carry both a key and a value. A malformed payload throws inside the
                // event handler.
                val key = deserializedKV.second ?:
                throw IllegalArgumentException("Received MapUpdateEvent ${deserializedKV.first} but key is null. Raw Payload: $kv")
                val value = deserializedKV.third ?:
                throw IllegalArgumentException("Received MapUpdateEvent ${deserializedKV.first} but value is null. Raw Payload: $kv")
                // Writes to chm directly rather than through put(), so applying a remote update
                // never broadcasts it again.
                chm[key] = value
            }
            MapUpdateEvent.REMOVE -> {
                val key = deserializedKV.second ?:
                throw IllegalArgumentException("Received MapUpdateEvent ${deserializedKV.first} but key is null. Raw Payload: $kv")
                chm.remove(key)
            }
            MapUpdateEvent.CLEAR -> chm.clear()
        }
    }

    private fun receiveValidate(stringHashCode: String) {
        // The payload is the sender's hash code as a decimal string.
        val hashCode = stringHashCode.toIntOrNull()
        // SANITY CHECK
        hashCode ?: run {
            val errMsg = "Received MapValidate but unable to parse value into int for hashcode comparison. Raw Payload: $stringHashCode"
            throw IllegalArgumentException(errMsg)
        }
        // Equal maps give equal hash codes, but equal codes don't prove equal maps, so this
        // catches only some drift. It also relies on key and value hashCode giving the same number
        // on every server.
        if (chm.hashCode() != hashCode) Logger.error("MetaSyncedMap ($metaKey) is out-of-sync. " +
                "Please restart server to attempt to fix this issue. Report this to dev")
    }

    /** Sends this server's map [hashCode] to all servers. The receiving servers
     * will then compare its own map's [hashCode] to the one sent to determine if
     * the map is the same. */
    private fun sendValidate() = sender.sendValidate(chm.hashCode())

    /** Serialize map update data to a [String] for cross-servers transmission. */
    private fun serializeEntry(e: MapUpdateEvent, k: K?, v: V?): String {
        return gson.toJson(Triple(e, k, v))
    }

    /** Deserialize JSON into map update data. The value of [kv] should come from
     * [serializeEntry]. */
    private fun deserializeEntry(kv: String): Triple<MapUpdateEvent, K?, V?> {
        // Built from kType and vType so that Gson restores real K and V instances inside the
        // Triple rather than generic JSON structures.
        val t = TypeToken.getParameterized(Triple::class.java, MapUpdateEvent::class.java, kType, vType).type
        return gson.fromJson(kv, t)
    }

    /** The types of events supported by [MetaSyncedMap]. */
    private enum class MapUpdateEvent {
        PUT, REMOVE, CLEAR
    }

    /** Responsible for listening to incoming cross-server meta events. */
    private class EntryReceiver<K, V> constructor (
        val parent: MetaSyncedMap<K, V>
    ): Listener {
        @EventHandler
        fun onMetaReceiveEvent(e: MetamorphosisReceiveEvent) {
            // Every map's receiver sees every receive event, so anything outside this map's key
            // prefix must be dropped here.
            if (!e.key.startsWith(parent.metaKey)) return
            // Skips the prefix plus its dot separator, so "meta.syncedmap.foo.UPDATE" yields
            // "UPDATE". Any other remainder, such as one from a longer map name sharing this
            // prefix, matches no branch and is ignored.
            val event = e.key.substring(parent.metaKey.length +1)
            when (event) {
                Event.UPDATE -> parent.receiveMapUpdate(e.value)
                Event.VALIDATE -> parent.receiveValidate(e.value)
            }
        }
    }

    /** Responsible for sending outgoing cross-server meta events. */
    private class EntrySender constructor(
        val key: String
    ) {
        fun sendMapUpdate(serializedKV: String) {
            val pl = Metamorphosis.instance
                ?: throw NullPointerException("Unable to find an instance of Metamorphosis.")
            // The channel key is "<metaKey>.UPDATE", which must match the suffix that
            // EntryReceiver strips.
            pl.send("$key.${Event.UPDATE}", serializedKV)
        }

        fun sendValidate(hashCode: Int) {
            val pl = Metamorphosis.instance
                ?: throw NullPointerException("Unable to find an instance of Metamorphosis.")
            pl.send("$key.${Event.VALIDATE}", hashCode.toString())
        }
    }

    /** Names of events that can listened to/received. */
    private object Event {
        /**
         * These names are both sent as key suffixes and matched on receipt, so changing one
         * affects both sides.
         */
        val UPDATE = "UPDATE"
        val VALIDATE = "VALIDATE"
    }
}

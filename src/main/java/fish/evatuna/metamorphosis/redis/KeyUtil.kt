/*
 * Builds and parses record keys shaped as id#key#millis, where id is a dashless random UUID, so a
 * receiver can recover the sender's key and creation time.
 */
package fish.evatuna.metamorphosis.redis

import fish.evatuna.metamorphosis.InvalidKeyException
import java.util.UUID

object KeyUtil {
    fun extractKey(raw: String): Triple<String, String, Long> {
        val keys = raw.split("#")
        if(keys.size == 3) {
            // A non-numeric last segment throws NumberFormatException here.
            val keyCreationTime = keys[keys.size - 1].toLong()
            return Triple(
                keys[0],
                raw.removePrefix("${keys[0]}#").removeSuffix("#${keyCreationTime}"),
                keyCreationTime
            )
        }
        throw InvalidKeyException("Consumer has received a record with invalid key: $raw")
    }

    fun createKey(key: String): String = "${UUID.randomUUID().toString().replace("-", "")}#$key#${System.currentTimeMillis()}"
}

/*
 * Holds one latency alert: a severity plus a five-number summary, sample count and last-received
 * time, which toString renders as a multi-line text block.
 */
package fish.evatuna.metamorphosis.notification.data.alerts

import java.time.LocalDateTime

data class LatencyAlerts(
    val severity: Severity,
    val q1: Double,
    val median: Double,
    val q3: Double,
    val min: Double,
    val max: Double,
    val N: Int,
    val lastMessage: LocalDateTime,
    val message: String
) {
    override fun toString(): String {
        // LOW and NONE both fall to the else branch, so both get the check mark.
        val severityIcon = when(severity) {
            Severity.HIGH -> "🚨🚨🚨"
            Severity.MEDIUM -> "⚠️"
            else -> "✅"
        }

        return """
            severity: $severityIcon ${this.severity},
            min, q1, median, q3, max: $min, $q1, $median, $q3, $max
            N: $N, 
            last received on : $lastMessage,
            extra: $message
        """.trimIndent()
    }
}

/*
 * Builds a text summary of a copy of the latency samples for one command sender. It skips samples
 * received before the cutoff, drains the rest into descriptive statistics and key counts, and then
 * sends the joined lines on the main thread.
 */
package fish.evatuna.metamorphosis

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.PriorityQueue
import org.apache.commons.math3.stat.Frequency
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import org.bukkit.command.CommandSender
import org.bukkit.scheduler.BukkitRunnable

class SendMetricsToCommandSenderRunnable(val sender: CommandSender, val after: Long, val pq: PriorityQueue<MetricData>) :
    BukkitRunnable() {
    override fun run() {
        val latencyStat = DescriptiveStatistics()
        val keyFrequency = Frequency()
        var lastKeyReceptionTime = -1L
        var skipped = 0

        // As in ReportMetricsRunnable, skipping stops at the first head at or after the cutoff.
        while (pq.isNotEmpty() && pq.peek().keyReceptionTime < after) {
            pq.poll()
            skipped++
        }

        val size = pq.size

        while (pq.isNotEmpty()) {
            val metricData = pq.poll()
            latencyStat.addValue((metricData.keyReceptionTime - metricData.keyCreationTime).toDouble())
            keyFrequency.addValue(metricData.key)
            // Stays -1 with no samples, so the reported time is then one millisecond before the
            // epoch.
            lastKeyReceptionTime = lastKeyReceptionTime.coerceAtLeast(metricData.keyReceptionTime)
        }

        // Uses the system zone, unlike the fixed Asia/Seoul zone of the Telegram alerts.
        val lastReceptionLocalDateTime =
            LocalDateTime.ofInstant(Instant.ofEpochMilli(lastKeyReceptionTime), ZoneId.systemDefault())

        // The hh and a pattern letters give a 12-hour clock with an AM/PM marker, so 14:05:09
        // prints as 02:05:09 PM.
        val messages = listOf(
            "Sample Size: $size, Skipped = $skipped",
            "============================",
            "",
            "Latency Metric",
            latencyStat.toString(),
            "============================",
            "",
            "Key Frequency",
            keyFrequency.toString(),
            "",
            "============================",
            "Last Key Reception Time: ${
                lastReceptionLocalDateTime.format(
                    DateTimeFormatter.ofPattern(
                        "yyyy/MM/dd hh:mm:ss a"
                    )
                )
            }"
        )

        // Messages are sent back on the main thread
        object : BukkitRunnable() {
            override fun run() {
                sender.sendMessage(messages.joinToString("\n"))
            }
        }.runTask(Metamorphosis.INSTANCE!!)
    }
}

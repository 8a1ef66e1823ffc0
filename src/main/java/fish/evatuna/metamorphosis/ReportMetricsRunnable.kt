/*
 * Turns a copy of the latency samples into a percentile report and at most one Telegram alert per
 * run. run drops samples received before the cutoff and drains the rest into statistics and a
 * sorted array. It then derives quartiles and walks the alert tiers from worst to OK, sending the
 * first tier whose condition holds and whose severity canSendMessage allows. The chosen tier is
 * recorded in Metrics.lastMessageType and Metrics.lastTelegramNoWarningMessageId, which the next
 * run reads.
 */
package fish.evatuna.metamorphosis

import fish.evatuna.metamorphosis.notification.data.alerts.LatencyAlerts
import fish.evatuna.metamorphosis.notification.data.alerts.Severity
import fish.evatuna.metamorphosis.notification.data.telegram.Message
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Collections
import java.util.PriorityQueue
import org.apache.commons.math3.stat.Frequency
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import org.bukkit.scheduler.BukkitRunnable

/**
 * run drains pq, so each instance needs its own copy; after is a cutoff in epoch milliseconds.
 */
class ReportMetricsRunnable(val after: Long, val pq: PriorityQueue<MetricData>, val debug: Boolean) :
    BukkitRunnable() {
    override fun run() {
        val latencyStat = DescriptiveStatistics()
        val keyFrequency = Frequency()
        var lastKeyReceptionTime = -1L
        var skipped = 0

        // Skipping stops at the first head at or after the cutoff, so any older sample behind it
        // in queue order is still counted.
        while (pq.isNotEmpty() && pq.peek().keyReceptionTime < after) {
            pq.poll()
            skipped++
        }

        val size = pq.size

        val latencies = arrayListOf<Double>()

        while (pq.isNotEmpty()) {
            val metricData = pq.poll()
            // For example, a key created at 1000 and received at 1012 gives a latency of 12.
            val latency = (metricData.keyReceptionTime - metricData.keyCreationTime).toDouble()
            latencyStat.addValue(latency)
            keyFrequency.addValue(metricData.key)
            latencies.add(latency)
            // Keeps the newest reception time; it stays -1 when no sample remains.
            lastKeyReceptionTime = lastKeyReceptionTime.coerceAtLeast(metricData.keyReceptionTime)
        }

        val messages = mutableListOf(
            "[Meta Latency Stat] Sample Size: $size, Skipped: $skipped, Latency: ${latencyStat.getPercentile(50.0)} (${latencyStat.min} ~ ${latencyStat.max})",
        )

        if (size > 0) {
            val iter: Iterator<Comparable<Any>> = keyFrequency.valuesIterator() as Iterator<Comparable<Any>>
            // Guarded by size > 0 because PriorityQueue rejects a capacity below 1. The reverse
            // order makes this a max-heap over the keys themselves, so the ten keys listed are the
            // greatest in key order, each shown with its count.
            val pq: PriorityQueue<Comparable<Any>> = PriorityQueue(size, Collections.reverseOrder())
            while (iter.hasNext()) {
                pq.add(iter.next())
            }
            var count = 10
            while (pq.isNotEmpty() && count > 0) {
                val v = pq.poll()
                messages.add("[Meta Key Stat] Key: $v Count: ${keyFrequency.getCount(v)}")
                --count
            }
        }

        val sortedLatencies = latencies.toDoubleArray()
        sortedLatencies.sort()
        val N = sortedLatencies.size
        // With N = 10 the indices are q1 2, median 5, q3 8. With fewer than three samples q3's
        // index falls past the end and the last sample stands in; with none every quartile is NaN.
        val midIndex = median(0, N)

        val q1 = sortedLatencies.getOrElse(median(0, midIndex)) { Double.NaN }
        val median = sortedLatencies.getOrElse(midIndex) { Double.NaN }
        val q3 = sortedLatencies.getOrElse(median(midIndex + 1, N).coerceAtMost(N - 1)) { Double.NaN }

        // Fires when the newest sample is at least 60 s old, as on a minute with no samples; the
        // latency tiers below are then skipped.
        if (System.currentTimeMillis() - lastKeyReceptionTime >= 60000 && canSendMessage(Severity.HIGH)) {
            val repository = Metamorphosis.instance?.telegramBotRepository!!
            repository.sendSeveritySticker(Severity.HIGH)

            // min and max come from latencyStat here because this branch is also taken with no
            // samples, when the sorted array has no first or last element; the time shown is then
            // one millisecond before the epoch.
            repository.sendAlerts(
                LatencyAlerts(
                Severity.HIGH,
                q1,
                median,
                q3,
                latencyStat.min,
                latencyStat.max,
                N,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(lastKeyReceptionTime), ZoneId.of("Asia/Seoul")),
                "Last message received has been more than 1 minute. Please check health of Redis"
            ).toString())

            // Clearing the OK message id lets the next healthy run send a fresh OK report, and the
            // recorded type feeds canSendMessage.
            Metrics.lastTelegramNoWarningMessageId = null
            Metrics.lastMessageType = Severity.HIGH
        }

        else if ((q1 > 15 || median >= 20) && canSendMessage(Severity.HIGH)) {
            val repository = Metamorphosis.instance?.telegramBotRepository!!
            repository.sendSeveritySticker(Severity.HIGH)

            repository.sendAlerts(LatencyAlerts(
                Severity.HIGH,
                q1,
                median,
                q3,
                sortedLatencies.first(),
                sortedLatencies.last(),
                N,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(lastKeyReceptionTime), ZoneId.of("Asia/Seoul")),
                "q1 > 15 || median >= 20"
            ).toString())

            Metrics.lastTelegramNoWarningMessageId = null
            Metrics.lastMessageType = Severity.HIGH
        }

        else if ((q3 > 20 || latencyStat.max >= 100 || median >= 15) && canSendMessage(Severity.MEDIUM)) {
            val repository = Metamorphosis.instance?.telegramBotRepository!!
            repository.sendSeveritySticker(Severity.MEDIUM)

            repository.sendAlerts(LatencyAlerts(
                Severity.MEDIUM,
                q1,
                median,
                q3,
                sortedLatencies.first(),
                sortedLatencies.last(),
                N,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(lastKeyReceptionTime), ZoneId.of("Asia/Seoul")),
                "q3 > 20 || max >= 100 || median >= 15"
            ).toString())

            Metrics.lastTelegramNoWarningMessageId = null
            Metrics.lastMessageType = Severity.MEDIUM
        }

        else if ((q3 > 15 || latencyStat.max >= 200 || median >= 10) && canSendMessage(Severity.MEDIUM)) {
            val repository = Metamorphosis.instance?.telegramBotRepository!!

            repository.sendAlerts(LatencyAlerts(
                Severity.MEDIUM,
                q1,
                median,
                q3,
                sortedLatencies.first(),
                sortedLatencies.last(),
                N,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(lastKeyReceptionTime), ZoneId.of("Asia/Seoul")),
                "q3 > 15 || max >= 200 || median >= 10"
            ).toString())

            Metrics.lastTelegramNoWarningMessageId = null
            Metrics.lastMessageType = Severity.MEDIUM
        }

        else if (Metrics.lastTelegramNoWarningMessageId == null && canSendMessage(Severity.NONE)){
            val repository = Metamorphosis.instance?.telegramBotRepository!!
            repository.sendSeveritySticker(Severity.NONE)

            repository.sendAlerts(LatencyAlerts(
                Severity.NONE,
                q1,
                median,
                q3,
                sortedLatencies.first(),
                sortedLatencies.last(),
                N,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(lastKeyReceptionTime), ZoneId.of("Asia/Seoul")),
                "OK!"
            ).toString(), Metrics.lastTelegramNoWarningMessageId) {
                // Stores the id of the sent message, replacing the 0 placeholder set below.
                message: Message ->
                    Metrics.lastTelegramNoWarningMessageId = message.message_id
            }
            // Set at once so that later runs skip this branch even before the callback stores the
            // real id.
            Metrics.lastTelegramNoWarningMessageId = 0L
            Metrics.lastMessageType = Severity.NONE
        }

        if (debug) {
            object : BukkitRunnable() {
                override fun run() {
                    Metamorphosis.instance?.logger?.let { logger ->
                        messages.forEach { logger.info(it) }
                    }
                }
            }.runTask(Metamorphosis.INSTANCE!!)
        }
    }

    /**
     * A severity passes when it differs from the last one recorded or when more than 60 s have
     * passed since Metrics.lastMessageSent. For example, MEDIUM right after HIGH passes at once,
     * while a second HIGH needs the gap.
     */
    private fun canSendMessage(severity: Severity): Boolean {
        return (Metrics.lastMessageType != severity || System.currentTimeMillis() - Metrics.lastMessageSent > 60000)
    }

    /**
     * r acts as one past the end of the range. median(0, 4) gives n = 5, and then (5 + 1) / 2 - 1
     * = 2, the upper middle of four samples.
     */
    private fun median(l: Int, r: Int): Int {
        var n = r - l + 1
        n = (n + 1) / 2 - 1
        return n + l
    }
}

/*
 * Keeps recent per-key latency samples in one shared, bounded priority queue. It hands a copy of
 * that queue to a background runnable, either once for a command sender or on a repeating timer
 * whose reports read and update the alert-state fields below.
 */
package fish.evatuna.metamorphosis

import fish.evatuna.metamorphosis.notification.data.alerts.Severity
import java.util.PriorityQueue
import org.bukkit.command.CommandSender
import org.bukkit.scheduler.BukkitRunnable

object Metrics {
    val MAX_SAMPLE_SIZE = 100000
    val queue = PriorityQueue<MetricData>(MAX_SAMPLE_SIZE)

    fun add(key: String, keyCreationTime: Long) {
        val metricData = MetricData(key, keyCreationTime, System.currentTimeMillis())
        // Once the queue is full, the head is polled before the new sample is offered, so no more
        // than MAX_SAMPLE_SIZE samples are kept.
        while (queue.size >= MAX_SAMPLE_SIZE || !queue.offer(metricData)) {
            queue.poll()
        }
    }

    fun sendMetricsToCommandSender(sender: CommandSender, after: Long) {
        val pq = PriorityQueue(queue)
        val runnable = SendMetricsToCommandSenderRunnable(sender, after, pq)
        runnable.runTaskAsynchronously(Metamorphosis.instance!!)
    }

    internal var lastMessageSent = 0L
    internal var lastMessageType: Severity = Severity.HIGH
    internal var lastTelegramNoWarningMessageId: Long? = null
    /**
     * duration is in milliseconds and is cut to whole seconds for the timer, so 1500 gives 20
     * ticks and anything under 1000 gives 0.
     */
    fun monitorMetricsRunnable(duration: Long, debug: Boolean = false) {
        // Delay and period are the duration converted from milliseconds to ticks
        object : BukkitRunnable() {
            override fun run() {
                // The copy is taken on the main thread every period, and the cutoff limits the
                // report to samples received within the last duration.
                val pq = PriorityQueue(queue)
                val runnable = ReportMetricsRunnable(System.currentTimeMillis() - duration, pq, debug)
                runnable.runTaskAsynchronously(Metamorphosis.instance!!)
            }
        }.runTaskTimer(Metamorphosis.instance!!, duration / 1000 * 20, duration / 1000 * 20)

    }
}

/*
 * Orders metrics by reception time only, so different records can compare as equal.
 */
package fish.evatuna.metamorphosis

data class MetricData(
    val key: String,
    val keyCreationTime: Long,
    val keyReceptionTime: Long
) : Comparable<MetricData> {
    override fun compareTo(other: MetricData): Int {
        return this.keyReceptionTime.compareTo(other.keyReceptionTime)
    }
}

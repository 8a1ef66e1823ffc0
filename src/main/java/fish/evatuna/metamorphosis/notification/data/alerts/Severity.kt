/*
 * Four alert levels; only HIGH and MEDIUM get their own icons in LatencyAlerts.toString.
 */
package fish.evatuna.metamorphosis.notification.data.alerts

enum class Severity {
    HIGH,
    MEDIUM,
    LOW,
    NONE
}

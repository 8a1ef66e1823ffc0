package fish.evatuna.metamorphosis.util

/**
 * Logs onto the plug-in's logger once setLogger has been called; before that nothing is logged.
 */
object Logger {
    private var logger: java.util.logging.Logger? = null

    fun setLogger(logger: java.util.logging.Logger) {
        this.logger = logger
    }

    fun info(message: String) {
        logger?.info(message)
    }

    fun warn(message: String) {
        logger?.warning(message)
    }

    fun error(message: String) {
        logger?.severe(message)
    }
}

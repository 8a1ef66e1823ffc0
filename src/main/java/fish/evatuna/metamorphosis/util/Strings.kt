package fish.evatuna.metamorphosis.util

/**
 * Characters that Telegram's MarkdownV2 reserves, the backslash among them.
 */
private val TELEGRAM_RESERVED = Regex("""[_*\[\]()~`>#+\-=|{}.!\\]""")

/**
 * Escapes this text for a Telegram message sent with parse_mode MarkdownV2, so it shows as written.
 */
fun String.escapeTelegram(): String = replace(TELEGRAM_RESERVED) { "\\" + it.value }

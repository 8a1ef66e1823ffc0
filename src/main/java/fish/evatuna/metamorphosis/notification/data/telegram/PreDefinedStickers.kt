/*
 * Keeps fixed sticker ids as named String values, so a SendStickerRequest can take a readable name
 * instead of an opaque id.
 */
package fish.evatuna.metamorphosis.notification.data.telegram

object PreDefinedStickers {
    val EXPLODING_DUCK = "CAACAgIAAxUAAWRO2l1Kk7HwJauz63b2ElZgiW00AAILAQACVp29Ck6x56YI--1JLwQ"
    val SCREAMING_VAULTBODY = "CAACAgEAAxUAAWRO3hJc2faL3LVbzg0mk6eUN9ZPAAIKAANHnhBMVmvF2wgO1novBA"
    val MOCOCO_THUMBSUP = "CAACAgUAAxUAAWRO3mpQn_kflRaka57ahpgFuxNkAAIwBQACLvEAAVU9hl-4qw0TuS8E"
    val THINKING_DUCK = "CAACAgIAAxkBAAMhZE7e_NMB0JXSPxixBApc2dlE5a0AAgIBAAJWnb0KTuJsgctA5P8vBA"
}

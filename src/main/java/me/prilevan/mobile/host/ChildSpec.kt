package me.prilevan.mobile.host

/**
 * Pure description of one child notification.
 */
data class ChildSpec(
    val id: Int,
    val tref: String,
    val generation: Int,
    val channel: Chan,
    val title: Title,
    val body: BodyKey,
    val name: String,
    val device: String,
    val size: String,
    val percent: Int,
    val days: Int,
    val noServiceLine: Boolean,
    val noticeLine: Boolean,
    val publicText: PublicKey,
    val ongoing: Boolean,
    val autoCancel: Boolean,
    val onlyAlertOnce: Boolean,
    val silent: Boolean,
    val groupAlert: GroupAlert,
    val timeoutMs: Long,
    val progress: Int?,
    val tap: Tap,
    val actions: List<TransferIds.Op>,
    val newOps: Set<TransferIds.Op>,
    val alert: Boolean,
)

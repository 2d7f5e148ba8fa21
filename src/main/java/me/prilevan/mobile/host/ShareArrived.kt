package me.prilevan.mobile.host

// What is known about an arrived share.
class ShareArrived(
  val id: String,
  val kind: ShareKind,
  val count: Int,
  val rateOk: Boolean,
  val notifOk: Boolean,
  val first: Boolean,
  val touch: Boolean,
)

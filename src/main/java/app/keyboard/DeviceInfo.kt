package app.keyboard

/**
 * The SDK's device information holder. Only its instance is taken here (JackpotLogSendManager).
 */
object DeviceInfo

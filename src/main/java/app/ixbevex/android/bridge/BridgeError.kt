package app.ixbevex.android.bridge

/** An error raised by the bridge, carrying a message. */
class BridgeError(message: String) : Exception(message)

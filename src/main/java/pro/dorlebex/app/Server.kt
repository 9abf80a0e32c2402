package pro.dorlebex.app

/**
 * One server this app has been used with, as kept in [ServerStore].
 * `lastLogin` is 0 when this device never logged in there.
 */
data class Server(val url: String, val name: String, val edition: String, val lastLogin: Long)

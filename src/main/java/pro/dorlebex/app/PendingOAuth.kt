package pro.dorlebex.app

/** Ожидающий обмен OAuth: сервер, PKCE-verifier и время старта. */
internal class PendingOAuth(
    val serverUrl: String,
    val verifier: String,
    val startedAtMillis: Long,
)

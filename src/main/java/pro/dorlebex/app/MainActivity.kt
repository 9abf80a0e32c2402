/*
 * Hosts a server's web app in a WebView and serves its JavaScript bridge. A page message must pass
 * the BridgeRules origin gate and parse into a call. It is then run by method name on the UI
 * thread or on BridgeWorker, and the reply goes back through the listener's proxy only while the
 * active server still matches the rule captured when the call arrived. open() is the one place
 * that switches servers: it persists the URL, rebinds the listener, loads the page and refreshes
 * the server's policy. Shares, the quick note action and returns from the browser arrive through
 * handle(), usually leaving a pending value that the page later collects with a take* or
 * billingReturn call. Single-slot fields (file chooser callback, voice request, push nonce, OAuth
 * start) are overwritten by a new request and cleared once a result arrives.
 */
package pro.dorlebex.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The web shell: hosts the server's web app, answers its bridge calls and takes returns from the browser. */
class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var servers: ServerDialog
    /**
     * Assigned in onCreate before the first open(), which calls bind on it, so open() must not run
     * earlier.
     */
    private lateinit var binding: BridgeBinding
    private val intake by lazy { IntakeFiles(this) }
    /**
     * FileProvider.getUriForFile throws if no provider is registered under this authority, so
     * camera capture and opening saved files both depend on it.
     */
    private val authority by lazy { "$packageName.files" }

    /**
     * Handoff slots written on the UI thread by handle() and read then cleared by bridge calls on
     * BridgeWorker, hence volatile; a second return before the page collects the first overwrites
     * it.
     */
    @Volatile private var pendingIntake: String? = null
    @Volatile private var pendingIntegration: IntegrationReturn.Parsed? = null
    @Volatile private var billingReturned = false
    /**
     * Written by startOAuth and read by signedIn, both on the UI thread (startOAuth is in
     * UI_METHODS), so it is not volatile.
     */
    private var pendingOAuth: PendingOAuth? = null
    /**
     * Limits the consent dialog to once per activity instance.
     */
    private var telemetryAsked = false

    /**
     * A Save As in progress: the temp file under cache/saves, the sanitized target name and the
     * raw MIME type. size counts the bytes appended so far, so MAX_BYTES can be checked before
     * each write.
     */
    private class Save(val file: File, val name: String, val mime: String?, var size: Long = 0)
    /**
     * Keyed by the random handle that saveBegin returns. Only the save* methods touch it, and they
     * run via BridgeWorker rather than the UI thread.
     */
    private val saves = HashMap<String, Save>()

    /**
     * The WebView callback for the open file chooser; it must receive exactly one value, or the
     * page's file input stays blocked.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The FileProvider URI handed to the camera. It is the answer when a capture returns no data
     * Intent.
     */
    private var cameraUri: Uri? = null
    private var voiceRequest: PermissionRequest? = null
    private var pushNonce: String? = null

    /**
     * Re-read from prefs on every access, so it names the new server as soon as open() has stored
     * it.
     */
    private val active get() = Prefs.serverUrl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // setUpWeb runs before any loadUrl so the clients are in place for the first navigation.
        web = view(R.id.web)
        setUpWeb()
        // The installer registers the AndroidX web message listener under BridgeRules.NAME,
        // allowing only the single origin rule it is given. It reports false on WebViews without
        // WEB_MESSAGE_LISTENER, after telling the user.
        binding = BridgeBinding(object : BridgeBinding.Installer {
            override fun install(rule: String): Boolean {
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    toast(getString(R.string.bridge_old_webview))
                    return false
                }
                WebViewCompat.addWebMessageListener(web, BridgeRules.NAME, setOf(rule),
                    WebViewCompat.WebMessageListener { _, message, origin, isMainFrame, proxy ->
                        onBridgeMessage(message.data, origin.toString(), isMainFrame) { proxy.postMessage(it) }
                    })
                return true
            }

            override fun remove() = WebViewCompat.removeWebMessageListener(web, BridgeRules.NAME)
        })
        // Picking a server just opens it; adding one stores it with its edition first, so it
        // appears in later listServers calls.
        servers = ServerDialog(this, onPick = ::open, onAdded = { url, edition ->
            ServerStore.add(this, url, edition = edition)
            open(url)
        })
        // Retry reopens the active server and does nothing when there is none.
        view<View>(R.id.error_retry).setOnClickListener { active?.let(::open) }
        view<View>(R.id.error_server).setOnClickListener { servers.showPicker() }
        view<View>(R.id.save_close).setOnClickListener { view<View>(R.id.save_bar).visibility = View.GONE }

        // Start order: a fixed server wins, then the last active server, then
        // ServerList.firstLaunchTarget over the stored list. When all three are null, the fork
        // dialog is shown instead of loading anything.
        val start = servers.fixedServer() ?: active
            ?: ServerList.firstLaunchTarget(ServerStore.load(this), null, null)
        if (start != null) open(start) else servers.showFork(false)
        Telemetry.start(this)
        if (Prefs.autoCheck(this)) UpdateFlow.check(this, loud = false)
        // Cleans the camera cache (CameraRules judges age against the current time) and the intake
        // staging files off the UI thread.
        BridgeWorker.post {
            CameraRules.sweep(File(cacheDir, CAMERA), System.currentTimeMillis())
            intake.sweep()
        }
        // Runs after open() so that active is set; handle() drops the intent when no server is
        // active.
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** Makes [url] the active server, rebinds the bridge, loads it and fetches its policy. */
    private fun open(url: String) {
        // Storing first means every later read of active, including the bridge gate and the reply
        // check, already names the new server.
        Prefs.setServerUrl(this, url)
        // Rebinding happens before loadUrl so the listener for the new origin is in place for the
        // document about to load.
        binding.bind(url)
        view<View>(R.id.error_box).visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl(url)
        // If fetchPolicy returns null, the stored policy is left as it was; on success
        // Telemetry.apply runs again because the policy can change what telemetry may do.
        BridgeWorker.post {
            ServerProbe.fetchPolicy(url)?.let {
                ShellPolicyStore.put(this, url, it)
                Telemetry.apply(this)
            }
        }
    }

    private fun setUpWeb() {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            // Navigation to the active server stays in the WebView. Anything else is handed to an
            // external app, with a missing handler ignored, and returning true stops the WebView
            // from loading it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (DownloadRules.isOwnUrl(request.url.toString(), active)) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs the server setup script after every page that finishes loading from the
                // active server, not only the first one.
                if (DownloadRules.isOwnUrl(url, active)) view.evaluateJavascript(BridgeRules.OPEN_SERVER_SETUP_JS, null)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources are ignored; only a failed main document replaces the
                // WebView with the error box.
                if (!request.isForMainFrame) return
                web.visibility = View.GONE
                view<TextView>(R.id.error_text).setText(R.string.error_unreachable)
                view<View>(R.id.error_box).visibility = View.VISIBLE
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                // An unanswered earlier callback is cancelled with null before it is replaced.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // Reset so that a photo URI from an earlier chooser cannot be returned for this
                // one.
                cameraUri = null
                var chooser = params.createIntent()
                // The camera option is offered only when the accepted types call for it. The photo
                // goes to a time-named file in cache/camera, with write and read grants on its
                // FileProvider URI.
                if (CameraRules.wantsCamera(params.acceptTypes)) {
                    val dir = File(cacheDir, CAMERA).apply { mkdirs() }
                    val uri = FileProvider.getUriForFile(this@MainActivity, authority,
                        File(dir, CameraRules.fileName(System.currentTimeMillis())))
                    cameraUri = uri
                    val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    chooser = CameraRules.chooserWith(chooser, camera)
                }
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(chooser, REQ_FILE)
                    true
                } catch (_: ActivityNotFoundException) {
                    // Returning false tells the WebView that no chooser was shown, so the callback
                    // is dropped rather than answered.
                    fileCallback = null
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                val osGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                // VoiceRules weighs the requesting origin, the current page, the active server,
                // the requested resources and whether the OS already granted RECORD_AUDIO.
                when (VoiceRules.decide(request.origin.toString(), web.url, active, request.resources, osGranted)) {
                    VoiceRules.Decision.GRANT -> request.grant(request.resources)
                    VoiceRules.Decision.ASK_OS -> {
                        // Parked until onRequestPermissionsResult grants or denies it; a second
                        // ASK_OS before then replaces it.
                        voiceRequest = request
                        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
                    }
                    VoiceRules.Decision.DENY -> request.deny()
                }
            }
        }
        // Page downloads pass no explicit name, so download() takes the file name from
        // Content-Disposition.
        web.setDownloadListener { url, _, disposition, mime, _ -> download(url, null, disposition, mime) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_FILE) return
        val clip = data?.clipData
        // A non-OK result gives null. Otherwise several picks come from clipData, a single pick
        // from data, and a camera capture, which often returns no data, falls back to cameraUri.
        // For example, RESULT_OK with a null Intent and a set cameraUri answers with that one URI.
        val picked = if (resultCode != RESULT_OK) null
        else clip?.let { c -> Array(c.itemCount) { c.getItemAt(it).uri } }
            ?: (data?.data ?: cameraUri)?.let { arrayOf(it) }
        fileCallback?.onReceiveValue(picked)
        fileCallback = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for one permission, so only the first result is checked; an empty
        // result counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        if (requestCode == REQ_AUDIO) voiceRequest?.let { if (granted) it.grant(it.resources) else it.deny() }
        if (requestCode == REQ_PUSH) pushNonce?.let { if (granted) enablePush(it) else pushResult(it, "denied") }
        // Both slots are cleared after any permission result so that a stale request cannot be
        // answered later.
        voiceRequest = null
        pushNonce = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SERVER, Menu.NONE, R.string.menu_server)
        menu.add(Menu.NONE, MENU_UPDATES, Menu.NONE, R.string.menu_updates)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_SERVER -> { servers.showPicker(); true }
        MENU_UPDATES -> { UpdateFlow.showSettings(this); true }
        else -> super.onOptionsItemSelected(item)
    }

    // ── Intents: shares, the Quick note shortcut, and returns from the browser ──

    private fun handle(intent: Intent?) {
        // Without an active server there is nowhere to send an intent, so it is discarded.
        val server = active ?: return
        val uri = intent?.dataString
        val host = getString(R.string.dorlebex_applinks_host)
        val images = ShareIntake.acceptsImageType(intent?.type)
        // The branches are tried in order. A text type accepted by ShareIntake is handled as a
        // text share before the image branch is reached.
        when {
            intent == null -> Unit
            intent.action == ShareIntake.ACTION_QUICK_NOTE -> showIntake(server, ShareIntake.captureJson())
            intent.action == Intent.ACTION_SEND && ShareIntake.acceptsType(intent.type) -> showIntake(server,
                ShareIntake.shareJson(intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getStringExtra(Intent.EXTRA_TEXT)))
            images && (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE) -> {
                @Suppress("DEPRECATION")
                val uris = if (intent.action == Intent.ACTION_SEND) listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                else intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // Staging copies the shared streams on BridgeWorker and returns to the UI thread
                // to load the entry page. If nothing could be staged, only a toast is shown.
                BridgeWorker.post {
                    val staged = intake.stage(uris)
                    runOnUiThread {
                        if (staged.isEmpty()) toast(getString(R.string.share_files_none))
                        else showIntake(server, ShareIntake.shareJson(subject, text, staged))
                    }
                }
            }
            BillingReturn.isReturn(uri) -> {
                // Set for the page to read and reset through billingReturn. BillingReturn.plan
                // either loads a URL or runs a script, depending on whether the WebView is already
                // on the active server.
                billingReturned = true
                when (val plan = BillingReturn.plan(server, DownloadRules.isOwnUrl(web.url, server))) {
                    is BillingReturn.Plan.Load -> web.loadUrl(plan.url)
                    is BillingReturn.Plan.Script -> web.evaluateJavascript(plan.js, null)
                }
            }
            else -> {
                // An integration return is checked first and returns early, so OAuth parsing never
                // sees it. If the integrations page is already showing, it is woken by script
                // instead of reloaded.
                IntegrationReturn.parse(uri, AppLinks.prefix(server, host, AppLinks.INTEGRATION_PATH))?.let {
                    pendingIntegration = it
                    val page = IntegrationReturn.integrationsUrl(server)
                    if (web.url == page) web.evaluateJavascript(IntegrationReturn.WAKE_JS, null) else web.loadUrl(page)
                    return
                }
                val parsed = OAuthReturn.parse(uri, AppLinks.prefix(server, host, AppLinks.AUTH_PATH))
                // viaHttps records whether the return came as an https link; signedIn feeds it
                // into the App Links fallback memo.
                if (parsed is OAuthParsed.Return) signedIn(server, parsed, uri!!.startsWith("https://"))
            }
        }
    }

    private fun showIntake(server: String, json: String?) {
        // A null payload loads nothing; otherwise the page collects the stored JSON through
        // takeIntake.
        json ?: return
        pendingIntake = json
        web.loadUrl(ShareIntake.entryUrl(server, ShareIntake.kindOf(json)))
    }

    private fun signedIn(server: String, parsed: OAuthParsed.Return, viaHttps: Boolean) {
        val version = BuildConfigCompat.versionName(this)
        // The memo is updated on every return, successful or not, with the app version and whether
        // the return came over https.
        Prefs.setAppLinksMemo(this, AppLinksFallback.returned(Prefs.appLinksMemo(this), version, viaHttps))
        val pending = pendingOAuth
        // A return without a code carries only a status, which is applied directly, and the
        // pending start is kept.
        val code = parsed.code ?: return applySignIn(server, parsed.status, parsed.wait)
        // The pending start is cleared before it is checked, so each start can be exchanged at
        // most once.
        pendingOAuth = null
        // A return for another server, or one that pendingFresh judges too old, is reported as
        // failed without contacting the server.
        if (pending == null || !ServerList.sameUrl(pending.serverUrl, server) ||
            !OAuthReturn.pendingFresh(pending.startedAtMillis, System.currentTimeMillis())
        ) return applySignIn(server, "failed", parsed.wait)
        // The code exchange runs on BridgeWorker. Any cookies it returns are set for the server on
        // the UI thread before the status is applied, and a null result counts as failed.
        BridgeWorker.post {
            val result = OAuthExchange.run(server, code, pending.verifier)
            runOnUiThread {
                result?.cookies?.forEach { CookieManager.getInstance().setCookie(server, it) }
                applySignIn(server, result?.status ?: "failed", parsed.wait)
            }
        }
    }

    private fun applySignIn(server: String, status: String, wait: Int?) =
        when (val plan = OAuthReturn.applyPlan(server, web.url, status, wait)) {
            is ApplyPlan.Load -> web.loadUrl(plan.url)
            is ApplyPlan.HashAndReload -> web.evaluateJavascript(plan.script, null)
        }

    // ── Bridge ──

    /** The web message listener's body: the gate, framing, the method and its reply. */
    internal fun onBridgeMessage(message: String?, sourceOrigin: String?, isMainFrame: Boolean, reply: (String) -> Unit) {
        // Messages failing the origin, main-frame or active-server gate get no reply at all.
        if (!BridgeRules.accepts(sourceOrigin, isMainFrame, active)) return
        // Messages that do not parse are also dropped silently.
        val call = BridgeRules.parse(message) ?: return
        // The rule for the server active on arrival is captured so the reply can be withheld if
        // the server changes while the call runs.
        val accepted = BridgeRules.ruleFor(active)
        // Every reply hops to the UI thread. Calls without an id are fire-and-forget and are never
        // answered.
        val answer = { value: Any?, error: String? ->
            runOnUiThread {
                val id = call.id
                if (id != null && BridgeRules.stillCurrent(accepted, active)) {
                    reply(if (error == null) BridgeRules.reply(id, value) else BridgeRules.error(id, error))
                }
            }
        }
        // A Unit result is sent as null. Any exception, including the check and error messages
        // such as no_save or too_large, becomes an error reply carrying its message, or failed
        // when the message is null.
        val work = Runnable {
            try {
                call(call) { answer(if (it is Unit) null else it, null) }
            } catch (e: Exception) {
                answer(null, e.message ?: "failed")
            }
        }
        // UI_METHODS run on the main thread; the rest go to BridgeWorker, and a refused post is
        // answered with busy.
        if (call.method in UI_METHODS) runOnUiThread(work) else if (!BridgeWorker.post(work)) answer(null, "busy")
    }

    private fun call(c: BridgeRules.Call, answer: (Any?) -> Unit) {
        // A snapshot of the active server for this call; switchServer may change the stored value
        // while the call runs.
        val server = active
        when (c.method) {
            "state" -> answer(JSONObject().put("server", server ?: JSONObject.NULL)
                .put("fixed", servers.fixedServer() != null).put("version", BuildConfigCompat.versionName(this)))
            "listServers" -> answer(JSONArray(ServerList.toBridgeJson(ServerStore.load(this), server)))
            "switchServer" -> {
                // Switching to an unknown id, or to the server already active, answers false and
                // reloads nothing.
                val url = ServerList.find(ServerStore.load(this), c.str(0))?.url?.takeUnless { ServerList.sameUrl(it, server) }
                url?.let(::open)
                answer(url != null)
            }
            "addServer" -> answer(servers.askOwn())
            "removeServer" -> answer(ServerStore.remove(this, c.str(0)))
            "changeServer" -> answer(servers.showPicker())
            "noteSignedIn" -> answer(ServerStore.noteSignedIn(this, c.str(0).orEmpty(), c.str(1).orEmpty()))
            "onLoggedOut" -> answer(ServerList.handleLoggedOut(server) { PushRegistration.disable(this, it) {} })
            "takeIntake" -> answer(pendingIntake?.let(::JSONObject).also { pendingIntake = null })
            "intakeFileChunk" -> answer(intake.chunk(c.str(0), c.index(1) ?: -1))
            "intakeFileDrop" -> answer(intake.drop(c.str(0)))
            "networkType" -> answer(networkType())
            "saveBegin" -> {
                // check throws IllegalStateException with too_many_saves, which the bridge returns
                // as an error.
                check(saves.size < DownloadRules.MAX_OPEN) { "too_many_saves" }
                // The random handle is also the temp file's name, so two saves never share a file.
                val handle = UUID.randomUUID().toString()
                val dir = File(cacheDir, SAVES).apply { mkdirs() }
                // The target name is sanitized now; the MIME type is kept raw until finishSave
                // resolves it.
                saves[handle] = Save(File(dir, handle), DownloadRules.sanitizeName(c.str(0)), c.str(1))
                answer(handle)
            }
            "saveChunk" -> {
                val save = checkNotNull(saves[c.str(0)]) { "no_save" }
                val data = c.str(1).orEmpty()
                // The length is checked before decoding, so an oversized chunk is never decoded;
                // malformed Base64 also gives null.
                val bytes = if (DownloadRules.chunkTooLong(data.length)) null
                else runCatching { Base64.decode(data, Base64.DEFAULT) }.getOrNull()
                // A null decode, a chunk above MAX_CHUNK_BYTES, or a running total above MAX_BYTES
                // ends the save. For example, if save.size is MAX_BYTES minus 10 and the chunk
                // decodes to 11 bytes, the temp file is deleted, the handle is dropped and the
                // caller must start over with saveBegin.
                if (bytes == null || bytes.size > DownloadRules.MAX_CHUNK_BYTES || save.size + bytes.size > DownloadRules.MAX_BYTES) {
                    saves.remove(c.str(0))?.file?.delete()
                    error("too_large")
                }
                // The file is opened in append mode, so chunks must arrive in order.
                FileOutputStream(save.file, true).use { it.write(bytes) }
                save.size += bytes.size
                answer(true)
            }
            "saveEnd" -> {
                // The save is removed from the map before copying, so the handle is freed even
                // when finishSave throws.
                val save = checkNotNull(saves.remove(c.str(0))) { "no_save" }
                finishSave(save)
                answer(true)
            }
            "saveAbort" -> {
                // Aborting an unknown handle is a no-op and still answers null.
                saves.remove(c.str(0))?.file?.delete()
                answer(null)
            }
            "downloadUrl" -> answer(download(c.str(0), c.str(1), null, null))
            "biometricAvailable" -> answer(Biometrics.available(this))
            "biometricAuthenticate" -> answer(authenticate(c.str(0), c.str(1), c.str(2)))
            "setSecureWindow" -> answer(
                if (c.bool(0)) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            )
            "setSystemBars" -> {
                // An unrecognized look answers false and leaves the bars untouched.
                val look = SystemBars.look(c.str(0))
                if (look != null) {
                    window.statusBarColor = look.background
                    window.navigationBarColor = look.background
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility = if (look.darkIcons)
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
                }
                answer(look != null)
            }
            "billingReturn" -> answer(billingReturned.also { billingReturned = false })
            "pushState" -> answer(pushState())
            "pushEnable" -> {
                // The immediate answer only says whether the nonce was accepted. The real outcome
                // arrives later through pushResult as a script keyed by that nonce.
                val nonce = c.str(0)?.takeIf(Biometrics::validNonce)
                answer(nonce != null)
                when {
                    nonce == null -> Unit
                    pushState() == "unavailable" -> pushResult(nonce, "unavailable")
                    // From Android 13, notifications need the runtime POST_NOTIFICATIONS grant.
                    // The nonce is parked until onRequestPermissionsResult enables push or reports
                    // denied.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED -> {
                        pushNonce = nonce
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_PUSH)
                    }
                    else -> enablePush(nonce)
                }
            }
            "pushDisable" -> {
                val nonce = c.str(0)?.takeIf(Biometrics::validNonce)
                // Without a valid nonce or an active server, the call answers false and nothing is
                // disabled.
                if (nonce == null || server == null) return answer(false)
                PushRegistration.disable(this, server) { pushResult(nonce, if (it) "off" else "failed") }
                answer(true)
            }
            "telemetryState" -> answer(Telemetry.state(this))
            "telemetryAsk" -> askTelemetry(server, answer)
            "telemetryRevoke" -> answer(chooseTelemetry(TelemetryRules.DENIED))
            "startOAuth" -> answer(startOAuth(server, c.str(0)))
            "takeIntegrationReturn" -> answer(pendingIntegration?.let {
                // Handed over once and then cleared; missing fields are sent as JSON null rather
                // than left out.
                JSONObject().put("provider", it.provider).put("state", it.state ?: JSONObject.NULL)
                    .put("code", it.code ?: JSONObject.NULL).put("status", it.status ?: JSONObject.NULL)
            }.also { pendingIntegration = null })
            else -> error("unknown")
        }
    }

    private fun networkType(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        val net = cm?.activeNetwork
        val caps = net?.let { cm.getNetworkCapabilities(it) }
        // Any transport check is false when the capabilities could not be read.
        fun has(t: Int) = caps?.hasTransport(t) == true
        return NetworkType.of(
            known = cm != null && (net == null || caps != null),
            hasActive = net != null,
            hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            wifi = has(NetworkCapabilities.TRANSPORT_WIFI),
            ethernet = has(NetworkCapabilities.TRANSPORT_ETHERNET),
            cellular = has(NetworkCapabilities.TRANSPORT_CELLULAR),
            notMetered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true,
        )
    }

    // ── Save As and downloads ──

    private fun finishSave(save: Save) {
        // The app-specific external Downloads folder is used when it exists; otherwise the file
        // goes to the app's internal files/saved folder.
        val shared = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val dir = shared ?: File(filesDir, "saved").apply { mkdirs() }
        val file = File(dir, save.name)
        try {
            // A file with the same name is overwritten.
            save.file.copyTo(file, overwrite = true)
        } catch (e: Exception) {
            runOnUiThread { toast(getString(R.string.save_failed)) }
            // The exception is rethrown so the bridge call ends in an error; the finally block
            // deletes the temp file either way.
            throw e
        } finally {
            save.file.delete()
        }
        val mime = DownloadRules.mimeFor(save.name, save.mime)
        runOnUiThread {
            view<TextView>(R.id.save_text).text =
                getString(if (shared != null) R.string.save_done else R.string.save_done_here, save.name)
            view<View>(R.id.save_open).setOnClickListener {
                val open = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(this, authority, file), mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(open)
                } catch (_: ActivityNotFoundException) {
                    toast(getString(R.string.save_no_app))
                }
            }
            view<View>(R.id.save_bar).visibility = View.VISIBLE
        }
    }

    /** Own-server URLs go to DownloadManager with the page's cookies; a blob: URL can't. */
    private fun download(url: String?, name: String?, disposition: String?, mime: String?): Boolean {
        // blob: URLs exist only inside the page, so DownloadManager cannot fetch them; the user is
        // told and the call answers false.
        if (url?.startsWith("blob:") == true) {
            runOnUiThread { toast(getString(R.string.save_blob_unsupported)) }
            return false
        }
        // URLs outside the active server are refused silently.
        if (!DownloadRules.isOwnUrl(url, active)) return false
        // An explicit name wins; otherwise the name comes from Content-Disposition, and either way
        // it is sanitized.
        val file = DownloadRules.sanitizeName(name ?: DownloadRules.nameFromDisposition(disposition))
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(DownloadRules.mimeFor(file, mime))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
        // The WebView's cookies are copied into the request because DownloadManager runs outside
        // the WebView and would otherwise fetch without the session.
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        getSystemService(DownloadManager::class.java)!!.enqueue(request)
        runOnUiThread { toast(getString(R.string.download_started)) }
        return true
    }

    // ── Biometrics, push, telemetry, OAuth ──

    private fun authenticate(nonce: String?, title: String?, subtitle: String?): Boolean {
        // Returns true only once the prompt is shown. The outcome reaches the page later as a
        // script carrying the nonce: an empty status on success, or Biometrics.statusFor of the
        // error code.
        if (!Biometrics.validNonce(nonce) || !Biometrics.available(this)) return false
        val done = { status: String ->
            Biometrics.resultScript(nonce, status)?.let { web.evaluateJavascript(it, null) }
            Unit
        }
        // onAuthenticationFailed is not overridden, so a rejected attempt leaves the prompt open
        // and reports nothing.
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = done("")
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = done(Biometrics.statusFor(errorCode))
        })
        // Title and subtitle are clipped to 100 characters. Only strong biometrics are allowed, so
        // a negative button text must be set.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle(Biometrics.clip(title, 100))
            .setSubtitle(Biometrics.clip(subtitle, 100))
            .setNegativeButtonText(getString(R.string.bio_cancel))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build())
        return true
    }

    /**
     * The state combines whether Firebase settings are present, the active server's stored policy
     * and whether this server is subscribed.
     */
    private fun pushState() = PushRules.state(FirebaseGate.ensureInit(this),
        ShellPolicyStore.get(this, active), PushRegistration.isSubscribed(this, active))

    private fun enablePush(nonce: String) {
        // With no active server, push is reported as failed without registering.
        val server = active ?: return pushResult(nonce, "failed")
        PushRegistration.enable(this, server) { pushResult(nonce, if (it) "on" else "failed") }
    }

    /**
     * Registration callbacks may arrive off the UI thread, so the script is evaluated on it.
     */
    private fun pushResult(nonce: String, status: String) = runOnUiThread {
        PushRules.resultScript(nonce, status)?.let { web.evaluateJavascript(it, null) }
    }

    private fun askTelemetry(server: String?, answer: (Any?) -> Unit) {
        val policy = ShellPolicyStore.get(this, server)
        // When TelemetryRules says not to ask (metrics unavailable, consent already given, policy,
        // or already asked), the current state is returned without a dialog.
        if (!TelemetryRules.shouldAsk(MetricaGate.AVAILABLE, Telemetry.consent(this), policy, telemetryAsked)) {
            return answer(Telemetry.state(this))
        }
        telemetryAsked = true
        // The dialog is not cancelable, so the pending bridge call is answered by one of its two
        // buttons rather than left open by a back press.
        AlertDialog.Builder(this)
            .setTitle(R.string.telemetry_title)
            .setMessage(R.string.telemetry_message)
            .setCancelable(false)
            .setPositiveButton(R.string.telemetry_allow) { _, _ -> answer(chooseTelemetry(TelemetryRules.GRANTED)) }
            .setNegativeButton(R.string.telemetry_deny) { _, _ -> answer(chooseTelemetry(TelemetryRules.DENIED)) }
            .show()
    }

    /**
     * The consent is stored before it is applied, so apply and state both see the new choice.
     */
    private fun chooseTelemetry(consent: String): String {
        Telemetry.setConsent(this, consent)
        Telemetry.apply(this)
        return Telemetry.state(this)
    }

    private fun startOAuth(server: String?, provider: String?): Boolean {
        if (server == null || provider == null || !OAuthReturn.validProvider(provider)) return false
        val host = getString(R.string.dorlebex_applinks_host)
        // AppLinksFallback decides from the stored memo, the app version and an App Links request
        // checked with linksVerified whether the return should use App Links. The updated memo is
        // persisted at once.
        val (appLinks, memo) = AppLinksFallback.start(Prefs.appLinksMemo(this), BuildConfigCompat.versionName(this),
            AppLinks.request(server, host, ::linksVerified))
        Prefs.setAppLinksMemo(this, memo)
        // Only the PKCE challenge goes into the URL; the verifier and start time stay in
        // pendingOAuth for the exchange and freshness check in signedIn. A second start replaces
        // the first.
        val verifier = Pkce.newVerifier()
        pendingOAuth = PendingOAuth(server, verifier, System.currentTimeMillis())
        val url = OAuthReturn.startUrl(server, provider, Pkce.challenge(verifier), appLinks)
        return try {
            // BROWSABLE limits the targets to apps that accept links opened from a browser.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            true
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.oauth_browser_failed))
            false
        }
    }

    /** Whether the system has verified this app's App Links for [host] (Android 12+ tells). */
    private fun linksVerified(host: String): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && runCatching {
        // On older releases the && skips this block. Any exception, including a missing service
        // reached through !!, reads as unverified.
        getSystemService(DomainVerificationManager::class.java)!!.getDomainVerificationUserState(packageName)
            ?.hostToStateMap?.get(host) == DomainVerificationUserState.DOMAIN_STATE_VERIFIED
    }.getOrDefault(false)

    /**
     * Throws if the id is missing from the inflated layout.
     */
    private fun <T : View> view(id: Int): T = findViewById(id)!!

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Request codes tell apart the results delivered to onActivityResult and
     * onRequestPermissionsResult; CAMERA and SAVES name the cache subfolders used by capture,
     * sweeping and Save As.
     */
    private companion object {
        const val REQ_FILE = 1
        const val REQ_AUDIO = 2
        const val REQ_PUSH = 3
        const val MENU_SERVER = 1
        const val MENU_UPDATES = 2
        const val CAMERA = "camera"
        const val SAVES = "saves"
        /** Methods that touch views, dialogs or other activities run on the UI thread. */
        val UI_METHODS = setOf(
            "switchServer", "addServer", "changeServer", "biometricAuthenticate",
            "setSecureWindow", "setSystemBars", "pushEnable", "telemetryAsk", "startOAuth",
        )
    }
}

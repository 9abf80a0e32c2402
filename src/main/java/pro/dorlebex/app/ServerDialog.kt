/*
 * Builds the server picker, the Cloud-or-own-server choice, the address prompt and the removal
 * confirmation as AlertDialogs on the given activity. A server that is already stored and picked
 * from the list goes to onPick. A new server goes to onAdded together with its edition, once it
 * has been checked. The address prompt normalizes what was typed and reopens itself with that text
 * on bad input. It picks known servers without checking them and otherwise probes the host on a
 * worker thread, then reports back on the UI thread. A non-null fixed server hides the Cloud
 * choice and the Add button, blocks removal and prefills the address field.
 */
package pro.dorlebex.app

import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.URI
import java.text.DateFormat
import java.util.Date

/** Server + fork dialogs - owns dialog chrome; Activity just handles callbacks. */
class ServerDialog(
  private val act: AppCompatActivity,
  private val onPick: (String) -> Unit,
  private val onAdded: (String, String) -> Unit,
) {
  /**
   * Null when the resource string does not normalize to a URL; a non-null value puts every dialog
   * here into single-server mode.
   */
  private val fixed: String? = ServerList.normalizeUrl(act.getString(R.string.fixed_server))

  fun fixedServer(): String? = fixed

  fun showPicker() {
    val list = ServerStore.load(act)
    val active: String? = Prefs.serverUrl(act)
    // With no stored servers there is nothing to list, so the non-cancelable fork opens instead
    // and the user must pick a server.
    if (list.isEmpty()) { showFork(cancelable = false); return }
    val labels = list.map { label(it, active) }.toTypedArray()
    val dlg = AlertDialog.Builder(act)
      .setTitle(R.string.servers_title)
      .setItems(labels) { _, i ->
        val picked = list[i]
        // Tapping the already active server does nothing, so onPick fires only on a real switch.
        if (!ServerList.sameUrl(picked.url, active)) onPick(picked.url)
      }
      .setNegativeButton(R.string.update_close, null)
    if (fixed == null) dlg.setPositiveButton(R.string.servers_add) { _, _ -> showFork(true) }
    val d = dlg.create()
    // The long-press listener is attached once the dialog shows, on its list view; returning true
    // consumes the long press.
    d.setOnShowListener {
      d.listView.setOnItemLongClickListener { _, _, pos, _ ->
        confirmRemove(list[pos], active)
        true
      }
    }
    d.show()
  }

  /** Cloud or own server; the Cloud choice is hidden when [fixed] is set. */
  fun showFork(cancelable: Boolean) {
    val dlg = AlertDialog.Builder(act)
      .setTitle(R.string.choose_title)
      .setMessage(R.string.choose_message)
      .setCancelable(cancelable)
      .setNeutralButton(R.string.choose_own) { _, _ -> askAddress(cancelable, "") }
    if (fixed == null) {
      dlg.setPositiveButton(R.string.choose_cloud) { _, _ ->
        onAdded(ServerList.CLOUD, "saas")
      }
    }
    if (cancelable) dlg.setNegativeButton(R.string.server_cancel, null)
    dlg.show()
  }

  fun askOwn() = askAddress(cancelable = true, prefill = "")

  private fun confirmRemove(server: Server, active: String?) {
    // Removal is refused for the active server, and for every server while a fixed server is set.
    if (fixed != null || ServerList.sameUrl(server.url, active)) {
      Toast.makeText(act, R.string.servers_cant_remove_active, Toast.LENGTH_LONG).show()
      return
    }
    AlertDialog.Builder(act)
      .setTitle(R.string.servers_remove_title)
      .setMessage(act.getString(R.string.servers_remove_message, title(server)))
      .setPositiveButton(R.string.servers_remove) { _, _ ->
        ServerStore.remove(act, server.url)
        // Both confirm and cancel reopen the picker, which reloads the store, so a removed entry
        // no longer appears.
        showPicker()
      }
      .setNegativeButton(R.string.server_cancel) { _, _ -> showPicker() }
      .show()
  }

  /** ● marks the active server, followed by title, edition and last login date. */
  private fun label(s: Server, active: String?): String {
    val dot = if (ServerList.sameUrl(s.url, active)) "● " else ""
    val edition = when (s.edition) {
      "saas" -> act.getString(R.string.edition_saas)
      "selfhosted" -> act.getString(R.string.edition_selfhosted)
      "enterprise" -> act.getString(R.string.edition_enterprise)
      else -> act.getString(R.string.edition_unknown)
    }
    // lastLogin is 0 when this device never logged in there; that case shows the "never" text
    // instead of a date.
    val last = if (s.lastLogin > 0)
      DateFormat.getDateInstance(DateFormat.SHORT).format(Date(s.lastLogin))
    else
      act.getString(R.string.servers_never)
    return dot + title(s) + " · " + edition + " · " + last
  }

  private fun title(s: Server): String =
    s.name.ifEmpty { hostOf(s.url) }

  /** Authority of [url], or [url] itself when it has none or cannot be parsed. */
  private fun hostOf(url: String): String =
    try {
      URI(url).authority ?: url
    } catch (_: Exception) {
      url
    }

  private fun askAddress(cancelable: Boolean, prefill: String) {
    val input = EditText(act).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
      hint = act.getString(R.string.server_hint)
      // A caller's prefill, such as the text kept for a retry, takes precedence; only an empty
      // prefill falls back to the fixed server.
      setText(if (fixed != null && prefill.isEmpty()) fixed else prefill)
      setSingleLine()
    }
    val dlg = AlertDialog.Builder(act)
      .setTitle(R.string.server_title)
      .setMessage(R.string.server_message)
      .setView(input)
      .setCancelable(cancelable)
      .setPositiveButton(R.string.server_ok) { _, _ ->
        val typed = input.text.toString()
        val url = ServerList.normalizeUrl(typed)
        if (url == null) {
          Toast.makeText(act, R.string.server_bad, Toast.LENGTH_LONG).show()
          // The prompt reopens with the raw typed text, so the user can correct it rather than
          // retype it.
          askAddress(cancelable, typed)
        } else if (ServerList.find(ServerStore.load(act), url) != null) {
          // Already known - no need to re-probe
          onPick(url)
        } else {
          // An unknown server is checked by the probe before it reaches onAdded.
          probe(url, cancelable)
        }
      }
    if (cancelable) dlg.setNegativeButton(R.string.server_cancel, null)
    dlg.show()
  }

  /**
   * [ServerProbe] runs on a worker thread; a non-null result is the server's
   * edition and null means the host is not Dorlebex or is unreachable.
   * Success hands the server to [onAdded]; failure offers a retry.
   */
  private fun probe(url: String, cancelable: Boolean) {
    val checking = AlertDialog.Builder(act)
      .setMessage(act.getString(R.string.server_checking, hostOf(url)))
      .setCancelable(false)
      .show()
    Thread {
      val edition = ServerProbe.fetchEdition(url)
      act.runOnUiThread {
        // The activity may have finished while the probe ran; the result is then dropped and no
        // further dialog is touched.
        if (act.isFinishing || act.isDestroyed) return@runOnUiThread
        checking.dismiss()
        if (edition != null) onAdded(url, edition) else {
          val dlg = AlertDialog.Builder(act)
            .setTitle(R.string.server_notkarexo_title)
            .setMessage(act.getString(R.string.server_notkarexo, hostOf(url)))
            .setPositiveButton(R.string.server_retry) { _, _ -> askAddress(cancelable, url) }
          if (cancelable) dlg.setNegativeButton(R.string.server_cancel, null)
          dlg.setCancelable(cancelable).show()
        }
      }
    }.start()
  }
}

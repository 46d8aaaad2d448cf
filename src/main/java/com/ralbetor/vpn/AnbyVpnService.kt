/*
 * Runs a VPN service that drives an Xray core through LibXray's single JSON invoke entry point.
 * Start and stop intents bump a generation counter under a shared lock, then queue tasks on a
 * single-thread executor, so the tasks run one at a time in arrival order. Connect work calls
 * checkGeneration and waitForXrayRunning, which abort with a CancellationException once a newer
 * request has moved the counter on. State is published both in volatile companion fields and as
 * package-scoped broadcasts. Teardown stops Xray, resets DNS, closes the TUN descriptor and only
 * then leaves the foreground.
 */
package com.ralbetor.vpn

import apicompat.BuilderApi36
import callback.ServiceCallback
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import collections.PresizedCollection
import notifycompat.BuilderApi29
import app.vpn.tasks.ServiceActionTask
import app.vpn.tasks.VpnConnectTask
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

class AnbyVpnService : VpnService() {
  /**
   * One worker thread serializes connect and teardown tasks, so stopVpn never runs alongside a
   * connect task queued on this executor.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Guards generation, tunFd, connected and dnsMonitor whenever they are read or changed together.
   */
  @JvmField
  val lock = Any()
  @JvmField
  val eventHandler = ServiceCallback(6, this)
  // Bumped on every start/stop request; a connect attempt is cancelled once it no longer matches.
  @Volatile
  @JvmField
  var generation = 0L

  /**
   * Owned by the service. stopVpn closes it and nulls it under lock, and a non-null value means
   * there is still something to tear down.
   */
  @JvmField
  var tunFd: ParcelFileDescriptor? = null
  @JvmField
  var connected = false
  @JvmField
  var dnsMonitor: ServiceCallback? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> {
        // The increment and the read happen in one critical section, so the task gets exactly the
        // new value. For example, generation 4 becomes 5 and the task holds 5. A later STOP makes
        // it 6, and checkGeneration(5) then throws.
        val requestId = synchronized(lock) {
          generation += 1
          generation
        }
        executor.execute(VpnConnectTask(this, intent, requestId))
      }
      ACTION_STOP -> {
        // Bumping here makes any connect task still in flight fail its next generation check
        // before the stop task runs.
        synchronized(lock) { generation += 1 }
        executor.execute(ServiceActionTask(this, 2))
      }
      // A null intent gets no work queued, so the service stops itself. START_NOT_STICKY keeps the
      // system from recreating it after a kill. Unknown actions do nothing.
      null -> stopSelf(startId)
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    synchronized(lock) { generation += 1 }
    // Broadcasts only on an actual change, so listeners that already saw "disconnected" get no
    // duplicate.
    if (state != STATE_DISCONNECTED) {
      state = STATE_DISCONNECTED
      broadcastState(state, null)
    }
    executor.execute(ServiceActionTask(this, 1))
    // shutdown still runs tasks already queued, including the teardown just submitted, but it
    // rejects later submissions.
    executor.shutdown()
    super.onDestroy()
  }

  override fun onRevoke() {
    synchronized(lock) { generation += 1 }
    // The companion fields are set before the broadcast, so a receiver that reads them back sees
    // the same error as the intent carries.
    state = "error"
    errorMessage = "VPN-доступ был отозван."
    broadcastState(state, errorMessage)
    executor.execute(ServiceActionTask(this, 0))
    super.onRevoke()
  }

  /**
   * CancellationException is unchecked, so it unwinds a connect task from any depth without each
   * caller declaring it.
   */
  fun checkGeneration(requestId: Long) {
    synchronized(lock) {
      if (generation != requestId) {
        throw CancellationException("connect cancelled")
      }
    }
  }

  // Builds the ongoing foreground notification on the "anby_vpn" channel.
  fun buildNotification(): Notification {
    val actions = ArrayList<Any>()
    val persons = ArrayList<Any>()
    val invisibleActions = ArrayList<Any?>()
    val notification = Notification()
    notification.`when` = System.currentTimeMillis()
    notification.audioStreamType = Notification.STREAM_DEFAULT
    var people = ArrayList<String>()
    // Text longer than 5120 characters is cut to its first 5120. These literals are far shorter
    // and pass through unchanged.
    val title: CharSequence =
      if ("Anby VPN".length > 5120) "Anby VPN".subSequence(0, 5120) else "Anby VPN"
    val text: CharSequence =
      if ("Подключение к Anby VPN".length > 5120) "Подключение к Anby VPN".subSequence(0, 5120)
      else "Подключение к Anby VPN"
    notification.icon = android.R.drawable.ic_secure
    // FLAG_ONGOING_EVENT, which setOngoing reads back below, keeps the notification from being
    // swiped away.
    notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
    val extras = Bundle()
    val sdkInt = Build.VERSION.SDK_INT
    // The channel id ties the notification to the channel created in createNotificationChannel.
    val builder = Notification.Builder(this, CHANNEL_ID)
    builder.setWhen(notification.`when`).setSmallIcon(notification.icon, notification.iconLevel)
      .setContent(notification.contentView).setTicker(notification.tickerText, null)
      .setVibrate(notification.vibrate)
      .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
      .setOngoing((notification.flags and Notification.FLAG_ONGOING_EVENT) != 0)
      .setOnlyAlertOnce((notification.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
      .setAutoCancel((notification.flags and Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
      .setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(null)
      .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
      .setNumber(0).setProgress(0, 0, false)
    builder.setLargeIcon(null as Icon?)
    builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT)
    val actionIterator = actions.iterator()
    if (actionIterator.hasNext()) {
      actionIterator.next().javaClass
      throw ClassCastException()
    }
    builder.setShowWhen(true)
    builder.setLocalOnly(false)
    builder.setGroup(null)
    builder.setSortKey(null)
    builder.setGroupSummary(false)
    builder.setCategory(null)
    builder.setColor(Notification.COLOR_DEFAULT)
    builder.setVisibility(Notification.VISIBILITY_PRIVATE)
    builder.setPublicVersion(null)
    builder.setSound(notification.sound, notification.audioAttributes)
    // Before API 28, any person URIs are placed ahead of the plain people strings in the merged
    // list.
    if (sdkInt < Build.VERSION_CODES.P) {
      val personUris = ArrayList<String>(persons.size)
      val personIterator = persons.iterator()
      if (personIterator.hasNext()) {
        personIterator.next().javaClass
        throw ClassCastException()
      }
      val combined = PresizedCollection<String>(people.size + personUris.size)
      combined.addAll(personUris)
      combined.addAll(people)
      people = ArrayList(combined)
    }
    if (people.isNotEmpty()) {
      val size = people.size
      var index = 0
      while (index < size) {
        val person = people[index]
        index++
        builder.addPerson(person)
      }
    }
    val carExtras: Bundle?
    if (invisibleActions.size > 0) {
      carExtras = Bundle()
      var carBundle = carExtras.getBundle("android.car.EXTENSIONS")
      if (carBundle == null) {
        carBundle = Bundle()
      }
      val carBundleCopy = Bundle(carBundle)
      val invisible = Bundle()
      if (invisibleActions.size > 0) {
        if (invisibleActions[0] == null) {
          throw NullPointerException()
        }
        throw ClassCastException()
      }
      carBundle.putBundle("invisible_actions", invisible)
      carBundleCopy.putBundle("invisible_actions", invisible)
      carExtras.putBundle("android.car.EXTENSIONS", carBundle)
      extras.putBundle("android.car.EXTENSIONS", carBundleCopy)
    } else {
      carExtras = null
    }
    builder.setExtras(carExtras)
    builder.setRemoteInputHistory(null as Array<CharSequence>?)
    builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
    builder.setSettingsText(null)
    builder.setShortcutId(null)
    builder.setTimeoutAfter(0L)
    builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
    // CHANNEL_ID is non-empty, so per-notification sound, defaults, lights and vibration are
    // cleared and the channel's settings decide alerting.
    if (!TextUtils.isEmpty(CHANNEL_ID)) {
      builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
    }
    if (sdkInt >= Build.VERSION_CODES.P) {
      val personIterator = persons.iterator()
      if (personIterator.hasNext()) {
        personIterator.next().javaClass
        throw ClassCastException()
      }
    }
    // These API-gated helpers are applied last, just before build, so the options they set land on
    // the finished builder.
    if (sdkInt >= Build.VERSION_CODES.Q) {
      BuilderApi29.applyOptions(builder)
      BuilderApi29.applyMetadata(builder)
    }
    if (sdkInt >= 36) {
      BuilderApi36.applyOptions(builder)
    }
    return builder.build()
  }

  fun createNotificationChannel() {
    val manager = getSystemService(NotificationManager::class.java)
    // IMPORTANCE_LOW posts the notification without sound.
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Anby VPN", NotificationManager.IMPORTANCE_LOW))
  }

  fun stopVpn(notify: Boolean) {
    Log.i(TAG, "stop requested")
    synchronized(lock) {
      // When there is no descriptor and no connection, nothing is torn down. A caller asking for
      // notification still hears "disconnected".
      if (tunFd == null && !connected) {
        if (notify) {
          broadcastState(STATE_DISCONNECTED, null)
        }
        return
      }
      // Clearing the flag inside the first critical section lets concurrent readers see the
      // teardown at once, even before the slow steps below finish.
      connected = false
    }

    // Each step is wrapped in runCatching, so a failed Xray stop or DNS reset cannot keep the TUN
    // descriptor from being closed.
    runCatching { callXray("stopXray", JSONObject()) }
    runCatching { if (dnsMonitor != null) LibXray.resetDNS() }

    synchronized(lock) {
      tunFd?.close()
      tunFd = null
      dnsMonitor = null
    }
    // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    state = STATE_DISCONNECTED
    if (notify) {
      broadcastState(state, null)
    }
    Log.i(TAG, "stopped and resources released")
  }

  fun waitForXrayRunning(requestId: Long): Boolean {
    // The loop polls at most 32 times with a 250 ms sleep before each poll, for about 8 seconds in
    // total. The generation is checked first each time, so a newer request cancels the wait.
    repeat(32) {
      checkGeneration(requestId)
      Thread.sleep(250L)
      val response = callXray("getXrayState", JSONObject())
      // A failed API call ends the wait at once rather than retrying.
      if (!response.optBoolean("success")) {
        return false
      }
      if (response.optJSONObject("data")?.optBoolean("running") == true) {
        return true
      }
    }
    return false
  }

  fun broadcastState(state: String, message: String?) {
    // setPackage limits delivery to receivers in this app.
    val intent = Intent(ACTION_STATE).setPackage(packageName)
    intent.putExtra("state", state)
    if (message != null) {
      intent.putExtra("error", message)
    }
    sendBroadcast(intent)
  }

  companion object {
    private const val TAG = "AnbyVpnService"
    private const val CHANNEL_ID = "anby_vpn"

    const val ACTION_START = "com.ralbetor.vpn.START"
    const val ACTION_STOP = "com.ralbetor.vpn.STOP"
    const val ACTION_STATE = "com.ralbetor.vpn.STATE"
    private const val STATE_DISCONNECTED = "disconnected"
    @Volatile
    @JvmField
    var state: String = STATE_DISCONNECTED

    @Volatile
    @JvmField
    var errorMessage: String? = null

    @JvmStatic
    fun String.toDnsHostPort(): String =
        if (indexOf(':') >= 0) "[$this]:53" else "$this:53"

    @JvmStatic
    fun callXray(method: String, payload: JSONObject): JSONObject =
        JSONObject(
            LibXray.invoke(
                JSONObject()
                    .put("apiVersion", XRAY_API_VERSION)
                    .put("method", method)
                    .put("payload", payload)
                    .toString()
            )
        )

    @JvmStatic
    fun addTunInbound(config: JSONObject, tunFd: Int, dns: String) {
      // These two keys are removed before the config is given to Xray.
      config.remove("anbyDns")
      config.remove("verificationUrl")
      val env = config.optJSONObject("env") ?: JSONObject().also { config.put("env", it) }
      // The descriptor number goes in as a string under env. This happens even when the early
      // return below skips adding the inbound.
      env.put("xray.tun.fd", tunFd.toString())
      val inbounds = config.optJSONArray("inbounds") ?: JSONArray().also { config.put("inbounds", it) }
      for (i in 0 until inbounds.length()) {
        // An existing tun inbound is kept as is, so calling this twice never adds a second one.
        if (inbounds.optJSONObject(i)?.optString("protocol") == "tun") {
          return
        }
      }
      inbounds.put(
          JSONObject()
              .put("port", 0)
              .put("protocol", "tun")
              .put("tag", "anby-tun")
              .put(
                  "settings",
                  JSONObject()
                      .put("name", "tun0")
                      .put("mtu", 1500)
                      .put("gateway", JSONArray().put("10.0.0.1/30").put("fd00:1::1/64"))
                      .put("dns", JSONArray().put(dns)),
              ),
      )
    }

    @JvmStatic
    fun isUrlReachable(url: String): Boolean =
        try {
          // A URL that is not HTTP or HTTPS fails this cast. That error, timeouts, and network
          // access on the main thread all land in the catch and give false.
          val conn = URL(url).openConnection() as HttpURLConnection
          conn.connectTimeout = 5000
          conn.readTimeout = 5000
          conn.requestMethod = "HEAD"
          val code = conn.responseCode
          conn.disconnect()
          // Only 2xx and 3xx responses to the HEAD request count as reachable.
          code in 200..399
        } catch (e: Throwable) {
          false
        }

    /**
     * Sent as apiVersion in every callXray envelope.
     */
    private const val XRAY_API_VERSION = 3
  }
}

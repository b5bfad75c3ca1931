/*
 * Routes Flutter method-channel calls to Android APIs: permission checks, toasts, sharing and
 * opening files, screen and brightness, a floating overlay window, a foreground monitoring
 * service, a wake lock, GNSS, Bluetooth serial links, app launching and the light sensor. Calls
 * enter through onMethodCall, which forwards to handleCall and turns a synchronously thrown
 * exception into a channel error. Most branches answer at once. Bluetooth connect, Bluetooth
 * writes and the app list work on other threads and come back to the main looper through handler.
 * State lives in singletons: the overlay views in OverlayManager, the socket and a connection
 * counter in BluetoothBridge under its lock, and listener state in LightSensorListener.
 */
package app.bridge

import android.Manifest
import android.animation.ValueAnimator
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.GestureDetector
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import a.PlatformCompat
import com.galralio.MainActivity
import com.galralio.MonitorService
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/** Platform channel + activity-for-result handling. */
internal object NativeCallHandler : MethodCallHandler {

    /**
     * A call arriving before this is assigned throws; onMethodCall reports that as a NATIVE error
     * instead of crashing.
     */
    lateinit var appContext: Context
    /**
     * Null when no activity is attached. Branches that need a window or startActivityForResult
     * then do nothing or report failure, and startActivitySafely falls back to the application
     * context.
     */
    @JvmField var activity: MainActivity? = null
    // Pending activity-for-result (overlay permission only).
    @JvmField var pendingResult: Result? = null
    /**
     * Non-null only between setKeepAwake(true) and setKeepAwake(false); null means no lock exists.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Lets worker threads hop back to the main thread, where Flutter results and event-sink calls
     * are expected.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * One worker runs listApps requests one after another, keeping package queries off the main
     * thread.
     */
    val executor = Executors.newSingleThreadExecutor()

    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            handleCall(call, result)
        } catch (e: Exception) {
            // Only exceptions thrown before handleCall returns land here; work handed to threads
            // or executors reports its own outcome.
            result.error("NATIVE", e.message, null)
        }
    }

    /**
     * Each branch must answer result exactly once, either directly or later from a posted task,
     * and unknown names end in notImplemented. Missing arguments fall back to empty strings, false
     * or defaults rather than failing the call.
     */
    fun handleCall(call: MethodCall, result: Result) {
        val ctx = appContext
        when (call.method) {

            // -------- Permissions / système --------
            "hasPermission" -> {
                // An absent argument becomes "", which hasPermission answers with false.
                val p = call.argument<String>("permission") ?: ""
                result.success(hasPermission(p))
            }
            "toast" -> {
                val text = call.argument<String>("text") ?: ""
                val long = call.argument<Boolean>("long") ?: false
                // LENGTH_LONG is used only when "long" is exactly true.
                Toast.makeText(ctx, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
                result.success(null)
            }
            "openLocationSettings" -> {
                // The Boolean from startActivitySafely is dropped; the caller always gets null.
                startActivitySafely(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                result.success(null)
            }

            // -------- Partage / ouverture de fichiers --------
            "shareFile" -> {
                val name = call.argument<String>("name") ?: ""
                val mime = call.argument<String>("mime") ?: "text/plain"
                val chooser = call.argument<String>("chooser") ?: ""
                // The file is looked up by name in filesDir/shared; mime defaults to text/plain
                // and the chooser title to empty.
                result.success(shareFile(name, mime, chooser))
            }
            "openPdf" -> {
                val asset = call.argument<String>("asset") ?: ""
                val chooser = call.argument<String>("chooser") ?: ""
                result.success(openPdfAsset(asset, chooser))
            }
            "openMap" -> {
                // latLon is inserted as given into both the point and the query, so "45.1,6.2"
                // becomes geo:45.1,6.2?q=45.1,6.2 and a map app marks that point.
                val latLon = call.argument<String>("latLon") ?: ""
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("geo:$latLon?q=$latLon"),
                )
                // Answers false when nothing can handle the geo URI.
                result.success(startActivitySafely(intent))
            }

            // -------- Écran --------
            "keepScreenOn" -> {
                val on = call.argument<Boolean>("on") ?: false
                // Without an activity the flag is untouched, yet the call still succeeds.
                activity?.window?.let {
                    if (on) it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(null)
            }
            "systemBrightness" -> {
                // getInt throws when the setting is missing or unreadable, and the catch then
                // answers 128 instead.
                val v = try {
                    Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                } catch (e: Exception) { 128 }
                result.success(v)
            }
            "windowBrightness" -> {
                // A missing value gives -1, the platform's no-override value, which hands the
                // window back to system brightness; otherwise a 0.0 to 1.0 fraction is expected,
                // e.g. 0.5 for half.
                val v = call.argument<Double>("value")?.toFloat() ?: -1f
                activity?.window?.let {
                    val lp = it.attributes
                    lp.screenBrightness = v
                    // The attributes copy must be assigned back before the window applies the
                    // change.
                    it.attributes = lp
                }
                result.success(null)
            }

            // -------- Overlay --------
            "canDrawOverlays" -> result.success(Settings.canDrawOverlays(ctx))
            "requestOverlayPermission" -> {
                // Déjà accordé ? Inutile de rediriger vers les réglages.
                if (Settings.canDrawOverlays(ctx)) { result.success(true); return }
                // A return inside a branch leaves handleCall, so nothing after the answer runs.
                val act = activity
                if (act == null) { result.success(false); return }
                // Only one overlay request is kept: an earlier one is answered false before being
                // replaced, so its Dart future never hangs.
                pendingResult?.success(false)
                // This result is left open here; this branch does not answer it once the settings
                // screen launches.
                pendingResult = result
                try {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${ctx.packageName}"),
                    )
                    // Android hands this request code back with the outcome in the activity's
                    // result callback.
                    act.startActivityForResult(intent, 4102)
                } catch (e: Exception) {
                    // When the settings screen can't open, the stored result is cleared and
                    // answered at once, so it is not answered twice.
                    pendingResult = null
                    result.success(false)
                }
            }
            "overlayShow" -> {
                // A second overlayShow reuses the existing view and only makes it visible, so one
                // call never adds a second window.
                val existing = OverlayManager.overlayView
                val shown = if (existing != null) {
                    existing.visibility = View.VISIBLE
                    true
                } else {
                    try {
                        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        // dpToPx turns the layout sizes below into device pixels.
                        val pad = OverlayManager.dpToPx(ctx, 10)
                        val panelBg = GradientDrawable()
                        // Alpha 150 matches the default that overlayUpdate uses when no alpha is
                        // sent.
                        panelBg.setColor(Color.argb(150, 18, 20, 24))
                        panelBg.setCornerRadius(OverlayManager.dpToPx(ctx, 14).toFloat())
                        panelBg.setStroke(OverlayManager.dpToPx(ctx, 2), OverlayManager.COLOR_GREY)
                        val root = FrameLayout(ctx)
                        root.background = panelBg
                        val column = LinearLayout(ctx)
                        column.orientation = LinearLayout.VERTICAL
                        column.setPadding(pad, OverlayManager.dpToPx(ctx, 7), pad, pad)
                        root.addView(
                            column,
                            FrameLayout.LayoutParams(OverlayManager.dpToPx(ctx, 250), FrameLayout.LayoutParams.WRAP_CONTENT),
                        )

                        // En-tête : pastille d'état, titre, bouton de fermeture.
                        val header = LinearLayout(ctx)
                        header.orientation = LinearLayout.HORIZONTAL
                        header.gravity = Gravity.CENTER_VERTICAL
                        val dot = View(ctx)
                        val dotBg = GradientDrawable()
                        dotBg.setShape(GradientDrawable.OVAL)
                        // The dot starts red; overlayUpdate turns it green only when connected is
                        // true.
                        dotBg.setColor(OverlayManager.COLOR_RED)
                        dot.background = dotBg
                        val dotLp = LinearLayout.LayoutParams(OverlayManager.dpToPx(ctx, 9), OverlayManager.dpToPx(ctx, 9))
                        dotLp.rightMargin = OverlayManager.dpToPx(ctx, 6)
                        header.addView(dot, dotLp)
                        val textColor = OverlayManager.COLOR_TEXT_PRIMARY
                        val title = OverlayManager.createTextView(ctx, 12f, textColor, false)
                        title.text = "Trailgauge"
                        // Zero width with weight 1 makes the title fill the space between dot and
                        // close glyph, pushing the glyph to the right edge.
                        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        val close = OverlayManager.createTextView(ctx, 17f, textColor, false)
                        close.text = "\u2715"
                        close.setPadding(OverlayManager.dpToPx(ctx, 10), 0, OverlayManager.dpToPx(ctx, 2), 0)
                        // A plain tap on the glyph does nothing; only a long press removes the
                        // overlay.
                        close.setOnLongClickListener { OverlayManager.remove(); true }
                        header.addView(close)
                        column.addView(header)

                        // Deux valeurs côte à côte.
                        val rows = LinearLayout(ctx)
                        rows.orientation = LinearLayout.HORIZONTAL
                        // addStatColumn hands back a (label, value) pair of views that
                        // overlayUpdate fills later.
                        val row1 = OverlayManager.addStatColumn(ctx, rows)
                        val label1 = row1.first
                        val value1 = row1.second
                        val row2 = OverlayManager.addStatColumn(ctx, rows)
                        val label2 = row2.first
                        val value2 = row2.second
                        val rowsLp = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        )
                        rowsLp.topMargin = OverlayManager.dpToPx(ctx, 6)
                        column.addView(rows, rowsLp)

                        // Carburant : texte puis jauge.
                        val fuel = OverlayManager.createTextView(ctx, 12f, textColor, false)
                        val fuelLp = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        )
                        fuelLp.topMargin = OverlayManager.dpToPx(ctx, 7)
                        column.addView(fuel, fuelLp)
                        val track = FrameLayout(ctx)
                        val trackBg = GradientDrawable()
                        trackBg.setColor(Color.rgb(42, 42, 48))
                        trackBg.setCornerRadius(OverlayManager.dpToPx(ctx, 3).toFloat())
                        track.background = trackBg
                        val bar = View(ctx)
                        val barBg = GradientDrawable()
                        barBg.setColor(OverlayManager.COLOR_EMERALD)
                        barBg.setCornerRadius(OverlayManager.dpToPx(ctx, 3).toFloat())
                        bar.background = barBg
                        // The bar starts at zero width; overlayUpdate sizes it as a fraction of
                        // the track width.
                        track.addView(bar, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
                        val trackLp = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            OverlayManager.dpToPx(ctx, 5),
                        )
                        trackLp.topMargin = OverlayManager.dpToPx(ctx, 4)
                        column.addView(track, trackLp)

                        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission; without it
                        // addView throws and the catch answers false. FLAG_NOT_FOCUSABLE leaves
                        // key input with the app underneath, and FLAG_KEEP_SCREEN_ON keeps the
                        // screen on while the window shows.
                        val params = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            PixelFormat.TRANSLUCENT,
                        )
                        // With TOP|START gravity, x and y are pixel offsets from the top-left
                        // corner, the same units as the saved values.
                        params.gravity = Gravity.TOP or Gravity.START
                        // On first launch nothing is saved, so the window opens 12 dp from each
                        // edge.
                        val prefs = ctx.getSharedPreferences("overlay", Context.MODE_PRIVATE)
                        params.x = prefs.getInt("x", OverlayManager.dpToPx(ctx, 12))
                        params.y = prefs.getInt("y", OverlayManager.dpToPx(ctx, 12))
                        val detector = GestureDetector(ctx, OverlayGestureListener(ctx))
                        // Touch slop is the system distance a finger may travel before movement
                        // counts as a drag; the listener gets it with the detector, the window
                        // params it moves, and fresh Ref holders for its own mutable state.
                        val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
                        // Déplacement de la fenêtre au doigt ; la position est mémorisée.
                        root.setOnTouchListener(
                            DragTouchListener(
                                detector, ctx, Ref.FloatRef(), Ref.FloatRef(), Ref.IntRef(), params,
                                Ref.IntRef(), Ref.BooleanRef(), touchSlop,
                            ),
                        )
                        // The window is added before any view is published to OverlayManager, so
                        // if addView throws none of those fields are set and the catch only has to
                        // clear overlayView.
                        wm.addView(root, params)
                        OverlayManager.windowManager = wm
                        OverlayManager.overlayView = root
                        OverlayManager.overlayParams = params
                        OverlayManager.background = panelBg
                        OverlayManager.statusDot = dot
                        OverlayManager.titleText = title
                        OverlayManager.label1Text = label1
                        OverlayManager.value1Text = value1
                        OverlayManager.label2Text = label2
                        OverlayManager.value2Text = value2
                        OverlayManager.fuelText = fuel
                        OverlayManager.fuelTrack = track
                        OverlayManager.fuelBar = bar
                        // Garde la fenêtre dans les limites de l'écran.
                        // The view's size is known only after layout, hence the post.
                        root.post(StartupTask(ctx, 0))
                        true
                    } catch (e: Exception) {
                        // With overlayView cleared, overlayIsOpen reports false after a failed
                        // build.
                        OverlayManager.overlayView = null
                        false
                    }
                }
                // true when the window was created or an existing one re-shown.
                result.success(shown)
            }
            "overlayUpdate" -> {
                // The whole argument map is one state snapshot; a non-map argument is treated as
                // empty, leaving defaults everywhere.
                val s = (call.arguments as? Map<String, Any?>) ?: emptyMap()
                val noValue = "-.-"
                val offColor = OverlayManager.COLOR_RED
                val root = OverlayManager.overlayView
                // With no open overlay the snapshot is dropped and the call still succeeds;
                // updates never create the window.
                if (root != null) {
                    // Only a Boolean true counts as connected; a missing key or any other value
                    // leaves the dot red.
                    val connected = s["connected"] == true
                    (OverlayManager.statusDot?.background as? GradientDrawable)
                        ?.setColor(if (connected) OverlayManager.COLOR_GREEN else offColor)
                    // An empty or missing name restores the default title.
                    OverlayManager.titleText?.text =
                        (s["name"] as? String)?.takeIf { it.isNotEmpty() } ?: "Trailgauge"
                    OverlayManager.label1Text?.text = s["l1"] as? String ?: ""
                    // A missing value shows "-.-" with the unit, styled in the column's accent
                    // color by buildStyledText.
                    OverlayManager.value1Text?.text = OverlayManager.buildStyledText(
                        OverlayManager.COLOR_ACCENT_BLUE,
                        s["v1"] as? String ?: noValue,
                        s["u1"] as? String ?: "",
                    )
                    OverlayManager.label2Text?.text = s["l2"] as? String ?: ""
                    OverlayManager.value2Text?.text = OverlayManager.buildStyledText(
                        OverlayManager.COLOR_AMBER,
                        s["v2"] as? String ?: noValue,
                        s["u2"] as? String ?: "",
                    )
                    OverlayManager.fuelText?.text = s["fuel"] as? String ?: ""
                    // The fuel row hides only when showFuel is exactly false; a missing key keeps
                    // it visible.
                    val hideFuel = s["showFuel"] == false
                    OverlayManager.fuelText?.visibility = if (!hideFuel) View.VISIBLE else View.GONE
                    OverlayManager.fuelTrack?.visibility = if (!hideFuel) View.VISIBLE else View.GONE
                    // Opacity is clamped: 20 becomes 40, 300 becomes 255, and a missing value
                    // gives 150, the build-time default.
                    val alpha = ((s["alpha"] as? Number)?.toInt() ?: 150).coerceIn(40, 255)
                    OverlayManager.background?.setColor(Color.argb(alpha, 18, 20, 24))
                    // The percentage is clamped too, so 130 gives 100 and -5 gives 0.
                    val pct = ((s["pct"] as? Number)?.toDouble() ?: 0.0).coerceIn(0.0, 100.0)
                    val fuelAlarm = s["fuelAlarm"] == true
                    val fuelLow = s["fuelLow"] == true
                    val track = OverlayManager.fuelTrack
                    val bar = OverlayManager.fuelBar
                    if (track != null && bar != null) {
                        // La largeur de la jauge dépend de celle du rail, connue après le layout.
                        track.post {
                            val lp = bar.layoutParams
                            // With a 200 px track and pct 37.5, the bar becomes 75 px wide; the
                            // posted block uses the values captured from this call.
                            lp.width = (track.width * pct / 100.0).toInt()
                            bar.layoutParams = lp
                            (bar.background as? GradientDrawable)?.setColor(
                                when {
                                    // Alarm takes priority: with both flags true the bar is red,
                                    // with only fuelLow it is amber, otherwise emerald.
                                    fuelAlarm -> OverlayManager.COLOR_RED
                                    fuelLow -> Color.rgb(251, 191, 36)
                                    else -> OverlayManager.COLOR_EMERALD
                                },
                            )
                        }
                    }
                    val viewCtx = root.context
                    val alarm = s["alarm"] == true
                    // The border changes only on a transition, so repeated updates in the same
                    // alarm state leave a running pulse alone.
                    if (alarm != OverlayManager.alarmOn) {
                        OverlayManager.alarmOn = alarm
                        val panelBg = OverlayManager.background
                        if (panelBg != null) {
                            val stroke = OverlayManager.dpToPx(viewCtx, 2)
                            // Any running pulse is cancelled before the border is reset or a new
                            // pulse starts, so two animators never write the stroke at once.
                            OverlayManager.animator?.cancel()
                            OverlayManager.animator = null
                            if (!alarm) {
                                panelBg.setStroke(stroke, OverlayManager.COLOR_GREY)
                            } else {
                                // Bordure clignotante tant que l'alarme est active.
                                val anim = ValueAnimator.ofArgb(Color.argb(90, 248, 113, 113), offColor)
                                // 700 ms each way with REVERSE and INFINITE gives a 1.4 s pulse
                                // between translucent and full red, until an update with alarm
                                // false cancels it.
                                anim.duration = 700L
                                anim.repeatMode = ValueAnimator.REVERSE
                                anim.repeatCount = ValueAnimator.INFINITE
                                anim.addUpdateListener {
                                    // Each frame rewrites the stroke color on the shared panel
                                    // drawable, which redraws the border.
                                    panelBg.setStroke(OverlayManager.dpToPx(viewCtx, 2), it.animatedValue as Int)
                                }
                                anim.start()
                                OverlayManager.animator = anim
                            }
                        }
                    }
                    // Any update also re-shows an overlay that was hidden.
                    root.visibility = View.VISIBLE
                }
                result.success(null)
            }
            "overlayClose" -> { OverlayManager.remove(); result.success(null) }
            "overlayIsOpen" -> result.success(OverlayManager.overlayView != null)

            // -------- Service de surveillance --------
            "startService" -> {
                val title = call.argument<String>("title") ?: ""
                val text = call.argument<String>("text") ?: ""
                // The texts are stored on MonitorService before the start request; true only means
                // that request did not throw.
                MonitorService.notificationTitle = title
                MonitorService.notificationText = text
                result.success(
                    try {
                        // A refused foreground-service start throws and is answered false.
                        ContextCompat.startForegroundService(
                            ctx, Intent(ctx, MonitorService::class.java),
                        )
                        true
                    } catch (e: Exception) { false },
                )
            }
            "updateServiceText" -> {
                val title = call.argument<String>("title") ?: ""
                val text = call.argument<String>("text") ?: ""
                MonitorService.notificationTitle = title
                MonitorService.notificationText = text
                try {
                    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Notifying again with id 1 replaces whatever notification was posted under
                    // that id.
                    nm.notify(1, PlatformCompat.buildNotification(ctx))
                } catch (e: Exception) { /* best-effort */ }
                result.success(null)
            }

            // -------- Wake lock --------
            "partialWakeLock" -> {
                // A missing "on" argument releases the lock.
                setKeepAwake(call.argument<Boolean>("on") ?: false)
                result.success(null)
            }

            // -------- SDK / langue --------
            "sdkInt" -> result.success(Build.VERSION.SDK_INT)
            "deviceLanguage" -> result.success(Locale.getDefault().language)

            // ==================== GNSS ====================
            "gpsEnabled" -> result.success(
                try { GpsTracker.locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true }
                catch (e: Exception) { false },
            )
            "startGnss" -> result.success(GpsTracker.start())
            "stopGnss" -> { GpsTracker.stop(); result.success(null) }

            // ==================== Bluetooth SPP + scan ====================
            "btPairedDevices" -> {
                val map = LinkedHashMap<String, String>()
                try {
                    // Devices are keyed by name, so two bonded devices with the same name keep
                    // only the later address; a name unreadable for lack of permission falls back
                    // to the address as key.
                    BluetoothBridge.adapter?.bondedDevices?.forEach { d ->
                        val name = try { d.name } catch (e: SecurityException) { null }
                        map[name ?: d.address] = d.address
                    }
                } catch (e: Exception) { /* ignoré */ }
                // The LinkedHashMap keeps the bonded set's iteration order; any failure gives an
                // empty map.
                result.success(map)
            }
            "btSetSavedMac" -> {
                BluetoothBridge.savedMac = call.argument<String>("mac") ?: ""
                result.success(null)
            }
            "btRequestEnable" -> {
                val act = activity
                // -99 means no activity or the launch failed; 0 only means the prompt was shown,
                // not that Bluetooth got enabled.
                if (act == null) result.success(-99)
                else try {
                    act.startActivityForResult(
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        4101,
                    )
                    result.success(0)
                } catch (e: Exception) { result.success(-99) }
            }
            "btConnect" -> {
                val mac = call.argument<String>("mac") ?: ""
                val adapter = BluetoothBridge.adapter
                val myId: Int
                // Under the lock the old socket closes and the counter advances, so this attempt
                // owns a fresh id; an attempt still holding 5 is superseded once this one takes 6.
                synchronized(BluetoothBridge) {
                    BluetoothBridge.closeSocket()
                    BluetoothBridge.connectionId += 1
                    myId = BluetoothBridge.connectionId
                }
                // Connecting blocks, so it runs on its own thread and the call answers null at
                // once; success arrives later as a btConnected event.
                Thread {
                    var ok = false
                    try {
                        if (adapter != null && mac.isNotEmpty()) {
                            // A running scan is cancelled first because discovery slows RFCOMM
                            // connects.
                            if (adapter.isDiscovering) adapter.cancelDiscovery()
                            val dev = adapter.getRemoteDevice(mac)
                            val s = try {
                                // The second UUID is tried only when creating the socket throws,
                                // not when connect fails.
                                dev.createRfcommSocketToServiceRecord(BluetoothBridge.SPP_UUID_ALT)
                            } catch (e: Exception) {
                                dev.createRfcommSocketToServiceRecord(BluetoothBridge.SPP_UUID)
                            }
                            // A socket whose connect fails is closed here, or each failed try
                            // would leak one.
                            try { s.connect() } catch (e: Exception) { s.close(); throw e }
                            // ok is set even when a newer attempt has taken over; the id checks
                            // below keep that socket out of BluetoothBridge.
                            ok = true
                            synchronized(BluetoothBridge) {
                                // A later connect or disconnect bumped connectionId during this
                                // connect, so this socket is closed instead of stored.
                                if (BluetoothBridge.connectionId != myId) {
                                    try { s.close() } catch (e: Exception) { /* ignoré */ }
                                } else {
                                    BluetoothBridge.socket = s
                                }
                            }
                        }
                    } catch (e: Exception) { /* échec connexion */ }
                    handler.post {
                        // The id is checked again on the main thread, since a disconnect can land
                        // between storing the socket and this post.
                        if (ok && BluetoothBridge.connectionId == myId) {
                            try { EventEmitter.sink?.success(mapOf("t" to "btConnected")) }
                            catch (e: Exception) { /* pont indisponible */ }
                        }
                    }
                }.start()
                result.success(null)
            }
            "btWrite" -> {
                val text = call.argument<String>("text") ?: ""
                var s: BluetoothSocket? = null
                var myId = 0
                // Socket and id are read together under the lock so a failed write can later tell
                // whether it belongs to the current connection.
                synchronized(BluetoothBridge) {
                    if (BluetoothBridge.socket != null) {
                        s = BluetoothBridge.socket
                        myId = BluetoothBridge.connectionId
                    }
                }
                if (s != null) {
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    // Writes queue on BluetoothBridge's executor, off the main thread and in call
                    // order.
                    BluetoothBridge.executor.execute {
                        try {
                            // s is a captured var, which Kotlin cannot smart-cast inside the
                            // lambda, hence the !!.
                            s!!.outputStream.write(bytes)
                            s!!.outputStream.flush()
                        } catch (e: Exception) {
                            val wasMine = synchronized(BluetoothBridge) {
                                // Only the connection that failed is torn down; if a newer connect
                                // already replaced it, that socket stays open and no btLost is
                                // sent.
                                if (BluetoothBridge.connectionId == myId) {
                                    BluetoothBridge.closeSocket()
                                    true
                                } else false
                            }
                            if (wasMine) {
                                handler.post {
                                    try { EventEmitter.sink?.success(mapOf("t" to "btLost")) }
                                    catch (e2: Exception) { /* pont indisponible */ }
                                }
                            }
                        }
                    }
                }
                // true means the bytes were queued on an open socket, not that they were
                // delivered.
                result.success(s != null)
            }
            "btDisconnect" -> {
                // Bumping the id makes any connect still in progress discard its socket when it
                // finishes.
                synchronized(BluetoothBridge) { BluetoothBridge.connectionId += 1; BluetoothBridge.closeSocket() }
                result.success(null)
            }
            "btStartDiscovery" -> result.success(
                try {
                    val a = BluetoothBridge.adapter
                    if (a == null) false
                    else {
                        // A running scan is cancelled so a new one starts; the answer is
                        // startDiscovery's own Boolean, or false with no adapter.
                        if (a.isDiscovering) a.cancelDiscovery()
                        a.startDiscovery()
                    }
                } catch (e: Exception) { false },
            )
            "btEnabled" -> result.success(
                try { BluetoothBridge.adapter?.isEnabled == true } catch (e: Exception) { false },
            )

            // ==================== Lancement d'applis ====================
            "launchApp" -> {
                val pkg = call.argument<String>("package") ?: ""
                // null when the package has no launch intent or cannot be resolved, which answers
                // false.
                val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
                result.success(intent != null && startActivitySafely(intent))
            }
            "listApps" -> executor.execute {
                val pm = appContext.packageManager
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                val apps = try {
                    // One entry per launcher activity, so a package with two such activities
                    // appears twice.
                    pm.queryIntentActivities(launcher, 0).map {
                        mapOf(
                            "package" to it.activityInfo.packageName,
                            "label" to it.loadLabel(pm).toString(),
                        )
                    }
                } catch (e: Exception) { emptyList() }
                // Posted to the main looper because the Flutter result is answered on the platform
                // thread.
                handler.post { result.success(apps) }
            }

            // ==================== Lecture ambiante (lux) ====================
            "lightAvailable" -> result.success(LightSensorListener.lightSensor != null)
            "lightStart" -> {
                // The run block returns false early when either the sensor manager or the light
                // sensor is missing.
                val ok = run {
                    val sm = LightSensorListener.sensorManager ?: return@run false
                    val sensor = LightSensorListener.lightSensor ?: return@run false
                    // A second lightStart while listening skips registration and answers true.
                    if (!LightSensorListener.listening) {
                        // registerListener returns false when registration fails, which leaves
                        // listening false.
                        LightSensorListener.listening =
                            sm.registerListener(LightSensorListener.INSTANCE, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                    }
                    LightSensorListener.listening
                }
                result.success(ok)
            }
            "lightStop" -> {
                if (LightSensorListener.listening) {
                    LightSensorListener.sensorManager?.unregisterListener(LightSensorListener.INSTANCE)
                    // The pending flush and its buffered lux value are dropped so nothing is
                    // delivered after stopping.
                    LightSensorListener.handler.removeCallbacks(LightSensorListener.flushTask)
                    LightSensorListener.pendingLux = null
                    LightSensorListener.listening = false
                }
                result.success(null)
            }

            // ==================== Divers ====================
            "filesDir" -> result.success(ctx.filesDir.absolutePath)
            "versionName" -> {
                // versionName can be null; both that and a failed lookup answer "".
                val v = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (e: Exception) { "" }
                result.success(v ?: "")
            }
            "immersive" -> { activity?.applyImmersiveMode(); result.success(null) }
            "finishActivity" -> { activity?.finish(); result.success(null) }
            "exitApplication" -> {
                // The same teardown as lightStop, run before the rest of shutdown.
                if (LightSensorListener.listening) {
                    LightSensorListener.sensorManager?.unregisterListener(LightSensorListener.INSTANCE)
                    LightSensorListener.handler.removeCallbacks(LightSensorListener.flushTask)
                    LightSensorListener.pendingLux = null
                    LightSensorListener.listening = false
                }
                OverlayManager.remove()
                GpsTracker.stop()
                // Bumping the id also makes an in-flight connect thread close its socket instead
                // of storing it.
                synchronized(BluetoothBridge) { BluetoothBridge.connectionId += 1; BluetoothBridge.closeSocket() }
                setKeepAwake(false)
                try {
                    appContext.stopService(Intent(appContext, MonitorService::class.java))
                } catch (e: Exception) { /* service déjà arrêté */ }
                // finishAndRemoveTask also removes the task from the recent-apps list.
                activity?.finishAndRemoveTask()
                // The kill runs 400 ms later on the main thread, after this branch has answered
                // below, so the reply and the activity's finishing can run before the process
                // ends.
                handler.postDelayed({ Process.killProcess(Process.myPid()) }, 400L)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    // ====================== Helpers communs ======================

    fun hasPermission(permission: String): Boolean {
        // An empty name answers false without asking the system.
        if (permission.isEmpty()) return false
        // Avant Android 10, la localisation en arrière-plan suit FINE.
        if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION && Build.VERSION.SDK_INT < 29) {
            // On API 28, for example, a background-location check returns the fine-location
            // answer.
            return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permission == Manifest.permission.BLUETOOTH_CONNECT ||
            permission == Manifest.permission.BLUETOOTH_SCAN
        ) {
            if (Build.VERSION.SDK_INT < 31) return true // octrois normaux avant Android 12
        }
        // Every remaining case asks PlatformCompat and compares with PERMISSION_GRANTED.
        return PlatformCompat.checkPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun setKeepAwake(on: Boolean) {
        if (on) {
            // Enabling while a lock is already held does nothing, so repeated calls never stack
            // locks.
            if (wakeLock?.isHeld == true) return
            val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trailgauge:gnss").apply {
                // Not reference-counted: one release frees the lock however many times acquire
                // ran; acquire has no timeout, so it holds until disabled.
                setReferenceCounted(false)
                acquire()
            }
        } else {
            // Releasing only a held lock avoids the exception release throws for one that is not
            // held.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
        }
    }

    fun startActivitySafely(intent: Intent): Boolean = try {
        val act = activity
        // An activity starts the intent in the current task; the application context needs
        // NEW_TASK, which is added to the caller's intent itself.
        if (act != null) act.startActivity(intent)
        else { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); appContext.startActivity(intent) }
        // true means startActivity did not throw; ActivityNotFoundException and the like give
        // false.
        true
    } catch (e: Exception) { false }

    /** Partage un fichier de filesDir/shared. */
    fun shareFile(name: String, mime: String, chooser: String): Boolean = try {
        // Only files already present in filesDir/shared are shared; nothing is written here.
        val dir = File(appContext.filesDir, "shared")
        val f = File(dir, name)
        if (f.exists()) {
            // The authority is the package name plus ".provider"; when no FileProvider with that
            // authority covers the path, getUriForFile throws and the call answers false.
            val uri = FileProvider.getUriForFile(
                appContext,
                appContext.packageName + ".provider",
                f,
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, name)
                // The read grant lets the receiving app open the content URI; the chooser wrapper
                // carries the same flag.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivitySafely(Intent.createChooser(send, chooser).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } else false
    } catch (e: Exception) { false }

    /** Ouvre un PDF des assets via FileProvider. */
    fun openPdfAsset(assetName: String, chooser: String): Boolean = try {
        // The shared directory is created when missing, so the copied PDF can go through the same
        // provider path as shareFile.
        val dir = File(appContext.filesDir, "shared").apply { mkdirs() }
        // Each call overwrites any earlier copy with the asset's current bytes.
        val out = File(dir, assetName)
        // Clé de lookup de l'asset Flutter.
        val assetLoader: FlutterLoader = FlutterInjector.instance().flutterLoader()
        // With flutterAssetsDir "flutter_assets" and assetName "guide.pdf", the key is
        // flutter_assets/assets/pdf/guide.pdf.
        val lookupKey = assetLoader.appInfo.flutterAssetsDir + File.separator + "assets/pdf/" + assetName
        // A missing asset makes open throw, answered false; use closes both streams even when
        // copying fails.
        appContext.assets.open(lookupKey).use { inp ->
            FileOutputStream(out).use { os ->
                val buf = ByteArray(8192)
                var n = inp.read(buf)
                // read returns -1 only at end of stream; a zero-byte read writes nothing and loops
                // again.
                while (n >= 0) { os.write(buf, 0, n); n = inp.read(buf) }
            }
        }
        val uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".provider", out)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The answer is whether a viewer chooser could be started, not whether a viewer opened the
        // file.
        startActivitySafely(Intent.createChooser(intent, chooser).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) { false }
}

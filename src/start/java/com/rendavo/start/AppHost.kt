package com.rendavo.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableArray
import com.rendavo.mobile.MainActivity
import com.rendavo.mobile.capture.CaptureService
import com.rendavo.mobile.capture.SONIOX_URL_PROPERTY
import com.rendavo.stubs.device.DeviceStandIns
import com.rendavo.stubs.servers.BackendServer
import com.rendavo.stubs.servers.SonioxServer
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Runs the app as Android and React Native would, for the start and the tests: launches
 * MainActivity (whose React host creates the native modules), calls bridge methods as JavaScript
 * does, collects the events JavaScript would get, and hands every started service intent to one
 * CaptureService while the main looper follows wall time.
 */
class AppHost(
    val app: Application,
    val backend: BackendServer = BackendServer(),
    val stt: SonioxServer = SonioxServer(backend::acceptsKey),
) : Closeable {
    val activity: ActivityController<MainActivity>
    val context: ReactApplicationContext
    val events = CopyOnWriteArrayList<Map<String, Any?>>()
    var onEvent: (Map<String, Any?>) -> Unit = {}
    var service: ServiceController<CaptureService>? = null
        private set
    private var startId = 0
    private var lastWallMs = System.currentTimeMillis()

    init {
        DeviceStandIns.install()
        System.setProperty(SONIOX_URL_PROPERTY, stt.url)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        context = (app as ReactApplication).reactHost.currentReactContext!!
        context.jsEventListeners.add { _, data ->
            val event = (data as ReadableMap).toHashMap()
            events += event
            onEvent(event)
        }
    }

    /** A bridge call's promise: [value] once resolved, [code] and [message] once rejected. */
    class Reply {
        @Volatile var settled = false
        @Volatile var value: Any? = null
        @Volatile var code: String? = null
        @Volatile var message: String? = null

        override fun toString(): String =
            if (code != null) "rejected $code: $message" else "resolved ${json(value)}"
    }

    /** Calls [module].[method] with JSON arguments; the promise, when the method takes one, comes last. */
    fun call(module: String, method: String, vararg args: Any?): Reply {
        val target = context.getNativeModule(module) ?: error("No native module $module")
        val function = target.javaClass.methods.firstOrNull {
            it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: error("$module has no bridge method $method")
        val reply = Reply()
        val promise = PromiseImpl(
            { value -> reply.value = plain(value); reply.settled = true },
            { code, message, _ -> reply.code = code; reply.message = message; reply.settled = true },
        )
        val values = args.mapIndexed { index, arg ->
            val value = bridgeValue(arg)
            when (function.parameterTypes.getOrNull(index)) {
                Int::class.javaPrimitiveType -> (value as Number).toInt()
                Double::class.javaPrimitiveType -> (value as Number).toDouble()
                else -> value
            }
        }.toMutableList()
        if (function.parameterCount == values.size + 1) values += promise
        function.invoke(target, *values.toTypedArray())
        step()
        return reply
    }

    /** Hands started service intents to the service, runs due main-looper work, follows wall time. */
    fun step() {
        val now = System.currentTimeMillis()
        val looper = shadowOf(Looper.getMainLooper())
        if (now > lastWallMs) looper.idleFor(Duration.ofMillis(now - lastWallMs)) else looper.idle()
        lastWallMs = now
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(CaptureService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            looper.idle()
        }
        val running = service
        if (running != null && shadowOf(running.get()).isStoppedBySelf) {
            running.destroy()
            service = null
        }
    }

    /** Steps until [condition] holds or [timeoutMs] of wall time pass; tells which. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (condition()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(10)
        }
    }

    fun await(reply: Reply, timeoutMs: Long = 10_000): Reply {
        check(await(timeoutMs) { reply.settled }) { "No answer within $timeoutMs ms" }
        return reply
    }

    fun eventsOf(type: String) = events.filter { it["type"] == type }

    fun awaitEvent(type: String, timeoutMs: Long = 10_000): Map<String, Any?> {
        check(await(timeoutMs) { eventsOf(type).isNotEmpty() }) { "No $type event within $timeoutMs ms" }
        return eventsOf(type).first()
    }

    /** Activities the app has started that no answer has closed yet, oldest first. */
    private val openActivities = mutableListOf<Intent>()

    /** Takes in the activities the app started since the last look (prompts among them); gives them, oldest first. */
    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(activity.get()).nextStartedActivityForResult?.intent }.toList().asReversed().also { openActivities += it }

    /** The screen-capture consent is the activity that MediaProjectionManager's own intent starts. */
    fun isScreenCaptureConsent(intent: Intent) =
        intent.filterEquals(app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())

    /** Closes and gives the open activity that [matches]; the others stay open. */
    private fun takeOpen(matches: (Intent) -> Boolean): Intent? {
        startedActivities()
        return openActivities.firstOrNull(matches)?.also { openActivities.remove(it) }
    }

    /** The user's answer to the microphone permission prompt that is open now. */
    fun answerMicrophone(grant: Boolean) {
        val request = shadowOf(activity.get()).lastRequestedPermission ?: error("No permission prompt is open")
        // The prompt is an activity started for a result; answering through it closes it as Android does.
        val prompt = takeOpen { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: error("No permission prompt is open")
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        shadowOf(activity.get()).receiveResult(prompt, Activity.RESULT_OK, answer)
        step()
    }

    /** The user's answer to the screen-capture consent that is open now. */
    fun answerScreenCapture(allow: Boolean) {
        val request = takeOpen(::isScreenCaptureConsent) ?: error("No screen-capture consent is open")
        if (allow) {
            shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, DeviceStandIns.allowScreenCapture())
        } else {
            shadowOf(activity.get()).receiveResult(request, Activity.RESULT_CANCELED, null)
        }
        step()
    }

    /** Prepares, answers the prompts with yes and runs the preflight for [mode]; gives the preflight's answer. */
    fun prepareAndPreflight(mode: String): Reply {
        val options = JSONObject().put("mode", mode)
        val prepared = call("AndroidCapture", "prepareSession", options)
        val prompt = shadowOf(activity.get()).peekNextStartedActivityForResult()?.intent?.action
        if (!prepared.settled && prompt == PackageManager.ACTION_REQUEST_PERMISSIONS) answerMicrophone(true)
        if (!prepared.settled && mode != "mic") answerScreenCapture(true)
        await(prepared)
        return await(call("AndroidCapture", "preflightSession", options))
    }

    /** The options JavaScript gives startSession, against the backend stand-in. */
    fun startOptions(mode: String, sessionId: String = "session-" + System.nanoTime()): JSONObject =
        JSONObject()
            .put("mode", mode)
            .put("apiBaseUrl", backend.url)
            .put("authToken", "token-1")
            .put("billingSessionId", sessionId)
            .put("sonioxConfigJson", JSONObject().put("model", "stt-rt-preview").toString())
            .put(
                "overlayTranslationConfigJson",
                JSONObject()
                    .put("mode", "translate-from-to")
                    .put("languages", JSONObject().put("from", "en").put("to", "fr").put("a", "en").put("b", "fr"))
                    .toString(),
            )

    override fun close() {
        service?.let { if (!shadowOf(it.get()).isStoppedBySelf) it.destroy() }
        stt.close()
        backend.close()
        System.clearProperty(SONIOX_URL_PROPERTY)
    }

    /** Moves the main looper's clock ahead by [ms] at once, running what falls due. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        step()
    }

    companion object {
        /** JSON objects become ReadableMaps and arrays ReadableArrays, as the bridge hands them over. */
        fun bridgeValue(value: Any?): Any? = when (value) {
            is JSONObject -> Arguments.createMap().also { map ->
                value.keys().forEach { key ->
                    when (val item = value.get(key)) {
                        JSONObject.NULL -> map.putNull(key)
                        is String -> map.putString(key, item)
                        is Boolean -> map.putBoolean(key, item)
                        is Number -> map.putDouble(key, item.toDouble())
                        is JSONObject -> map.putMap(key, bridgeValue(item) as ReadableMap)
                        is JSONArray -> map.putArray(key, bridgeValue(item) as ReadableArray)
                    }
                }
            }
            is JSONArray -> Arguments.createArray().also { array ->
                for (index in 0 until value.length()) {
                    when (val item = value.get(index)) {
                        JSONObject.NULL -> array.pushNull()
                        is String -> array.pushString(item)
                        is Boolean -> array.pushBoolean(item)
                        is Number -> array.pushDouble(item.toDouble())
                        is JSONObject -> array.pushMap(bridgeValue(item) as ReadableMap)
                        is JSONArray -> array.pushArray(bridgeValue(item) as ReadableArray)
                    }
                }
            }
            JSONObject.NULL -> null
            else -> value
        }

        fun plain(value: Any?): Any? = when (value) {
            is ReadableMap -> value.toHashMap()
            is ReadableArray -> value.toArrayList()
            else -> value
        }

        fun json(value: Any?): String = JSONObject.wrap(value).toString()
    }
}

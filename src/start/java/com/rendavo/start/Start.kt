/*
 * Drives the app by hand from standard input under Robolectric. main runs the single JUnit test,
 * whose run method builds an AppHost and starts a daemon thread that copies input lines into a
 * queue. The test thread then loops: it takes a line if there is one, runs it as a command, and
 * ticks. A bridge call returns at once with a reply that stays pending and is printed in a later
 * tick once it settles, so no command blocks while a prompt waits for its answer. Overlay commands
 * find the caption window by its tags and act on its views by child index.
 */
package com.rendavo.start

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.rendavo.stubs.device.AudioInput
import com.rendavo.stubs.device.DeviceStandIns
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The start: runs the app under Robolectric and reads one command a line (see the README). */
fun main() {
    // Runs the one test; the exit code is 0 only if it passed.
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { println("error ${it.exception}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** One Robolectric run that lasts until `quit` or the end of input. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    /**
     * Filled by the reader thread and drained by the test thread; poll does not block, so the loop
     * keeps ticking while no input arrives.
     */
    private val lines = LinkedBlockingQueue<String>()
    /**
     * Label and reply for each bridge call that has not settled yet.
     */
    private val pending = mutableListOf<Pair<String, AppHost.Reply>>()
    private lateinit var host: AppHost

    @Test
    fun run() {
        host = AppHost(RuntimeEnvironment.getApplication())
        host.onEvent = { println("event ${AppHost.json(it)}") }
        println("backend ${host.backend.url} (write it as \$API); archives go to ${host.backend.archiveDir}")
        println("speech-to-text ${host.stt.url}; ready, type commands")
        // A daemon thread, so it does not keep the process alive. End of input queues quit, so
        // piped input ends the run cleanly.
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        host.use {
            while (true) {
                val line = lines.poll()?.trim()
                if (line == "quit") break
                // Blank lines and lines starting with # are skipped, so command scripts can hold
                // notes.
                if (!line.isNullOrEmpty() && !line.startsWith("#")) {
                    try {
                        command(line)
                    } catch (error: Exception) {
                        // Bridge methods run through reflection, which wraps their exceptions, so
                        // the cause is printed when there is one.
                        println("error $line: ${error.cause ?: error}")
                    }
                }
                tick()
            }
        }
    }

    /** Runs due work, then prints settled promises and prompts that wait for the user. */
    private fun tick() {
        host.step()
        // Each reply is printed once, when it settles, and dropped in the same pass.
        pending.removeAll { (label, reply) -> reply.settled.also { if (it) println("$label $reply") } }
        // The permission prompt and the consent are activities started for a result, like any other screen.
        for (intent in host.startedActivities()) println(when {
            intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> "prompt microphone permission: answer `mic grant` or `mic deny`"
            host.isScreenCaptureConsent(intent) -> "prompt screen capture: answer `consent allow` or `consent cancel`"
            else -> "started activity ${intent.action ?: intent.component?.className}"
        })
        Thread.sleep(10)
    }

    private fun command(line: String) {
        // Splits on runs of whitespace; the first word is the command and the second, if present,
        // is its argument.
        val words = line.split(Regex("\\s+"))
        val arg = words.getOrNull(1)
        when (words[0]) {
            "mic" -> host.answerMicrophone(arg == "grant")
            "consent" -> host.answerScreenCapture(arg == "allow")
            "revoke" -> println("revoked ${DeviceStandIns.revokeScreenCapture()} screen capture(s)")
            "audio" -> {
                // Form is audio, then mic or any other word for system audio, then silence or a
                // WAV path, with an optional loop.
                val input = if (words[2] == "silence") AudioInput.silence() else AudioInput.wav(File(words[2]), words.getOrNull(3) == "loop")
                if (arg == "mic") DeviceStandIns.microphone = input else DeviceStandIns.systemAudio = input
            }
            "overlay-permission" -> ShadowSettings.setCanDrawOverlays(arg == "grant")
            "background" -> host.activity.pause().stop()
            "foreground" -> host.activity.restart().resume()
            "overlay" -> overlay(words)
            "stt" -> if (arg == "drop") host.stt.dropConnections() else host.stt.refuseConnections(words[2].toLong())
            "wait" -> {
                // Uptime moves only as step idles the main looper, which follows wall time, so
                // this waits about that many milliseconds of real time while ticks keep running.
                val end = SystemClock.uptimeMillis() + arg!!.toLong()
                while (SystemClock.uptimeMillis() < end) tick()
            }
            else -> {
                // Any other word is Module.method followed by JSON arguments. For example,
                // AndroidCapture.prepareSession {"mode":"mic"} becomes the array [{"mode":"mic"}]
                // after $API is replaced and brackets are added. A word with no dot fails here and
                // is printed as an error.
                val (module, method) = words[0].split(".", limit = 2)
                val json = line.substring(words[0].length).replace("\$API", host.backend.url)
                val args = JSONArray("[$json]")
                pending += "$module.$method" to host.call(module, method, *Array(args.length()) { args.get(it) })
            }
        }
    }

    private fun overlay(words: List<String>) {
        val windowManager = host.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The window is the window-manager view tagged overlay; with none, every overlay command
        // only prints that it is hidden.
        val window = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.firstOrNull { it.tag == "overlay" }
        if (window == null) return println("overlay hidden")
        val rows = window.findViewWithTag<ViewGroup>("overlay-captions")
        val header = window.findViewWithTag<ViewGroup>("overlay-drag")
        when (words[1]) {
            "rows" -> {
                println("overlay ${rows.childCount} row(s)")
                for (index in 0 until rows.childCount) {
                    val row = rows.getChildAt(index) as ViewGroup
                    // Relies on the row layout: child 0 the source text, 1 the spinner, 2 the
                    // block whose child 1 is the translation.
                    val translation = (row.getChildAt(2) as ViewGroup).getChildAt(1) as TextView
                    val translating = row.getChildAt(1).visibility == View.VISIBLE
                    // isShown is false while the translation block is hidden, so blank
                    // translations are not printed.
                    println("  $index ${(row.getChildAt(0) as TextView).text}" +
                        (if (translation.isShown) " -> ${translation.text}" else "") + (if (translating) " (translating)" else ""))
                }
            }
            "tap" -> rows.getChildAt(words[2].toInt()).performClick()
            "return" -> header.getChildAt(2).performClick()
            "size" -> window.findViewWithTag<View>("overlay-size").performClick()
            "drag" -> {
                val (dx, dy) = words[2].toFloat() to words[3].toFloat()
                // A down at (100, 100), then a move and an up at the full offset; with 50 and -20,
                // the move and the up land at (150, 80).
                listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f).forEach { (action, part) ->
                    val now = SystemClock.uptimeMillis()
                    header.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100 + dx * part, 100 + dy * part, 0))
                }
            }
            "png" -> {
                // Sized to at least 1 by 1, because a bitmap cannot have a zero side.
                val bitmap = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                window.draw(Canvas(bitmap))
                File(words[2]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("overlay saved to ${words[2]} (${bitmap.width}x${bitmap.height})")
            }
        }
    }
}

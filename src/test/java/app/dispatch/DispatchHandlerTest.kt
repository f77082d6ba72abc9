/*
 * Tests DispatchHandler, whose constructor overloads and kind numbers each select what it wraps
 * and which callback role it plays. Each test builds a fresh handler around plain objects from the
 * main sources, then checks the side effect that role is expected to have: stored preferences, a
 * chosen target, posted calls, logs or thrown errors. Work posted to the main looper, such as
 * camera callbacks, Task listeners and Handler posts, only runs when idle drains the looper. Tests
 * that assert on such work call idle first.
 */
package app.dispatch

import android.content.Context
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import capture.CameraSession
import capture.SessionStates
import channels.ChannelBridge
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import compat.ModernDeviceCompat
import components.Component
import di.InstanceProvider
import flags.FlagSet
import guarded.GuardedCollector
import holders.ComponentHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import playback.MediaReader
import providers.ValueProvider
import recording.AudioSource
import remote.RemoteClient
import remote.RemoteService
import renderers.AudioRenderer
import reports.ReportSender
import reports.ReportStore
import requests.RemoteRequest
import sdk.SdkState
import sessions.PendingSession
import settings.SettingsPaths
import storage.EventDatabase
import store.StoreReferrerClient
import streams.StreamCollector
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class DispatchHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)

    /**
     * Runs every task queued on the main looper; without it, posted callbacks would not have run
     * yet when the assertions execute.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun cachedSettingsAreReadOnlyWhenTheFileHoldsJson() {
        val handler = DispatchHandler(SettingsPaths(app.filesDir))
        // There is no settings file yet, so null is expected rather than an exception.
        assertNull(handler.readCachedSettings())
        val file = File(app.filesDir, "com.crashlytics.settings.json")
        file.writeText("""{"cache_duration":3600}""")
        assertEquals(3600, handler.readCachedSettings()!!.getInt("cache_duration"))
        // Unparsable content is also expected to give null instead of throwing, so a corrupt cache
        // reads as absent.
        file.writeText("not json")
        assertNull(handler.readCachedSettings())
    }

    // The store answers the connection with [code]; returns what the preferences then hold.
    private fun referrerPreferencesAfter(code: Int, referrer: String): Map<String, *> {
        // Cleared first so each case sees only its own writes, since every case shares one
        // preferences file.
        prefs.edit().clear().commit()
        val client = StoreReferrerClient(referrer)
        val handler = DispatchHandler(client, null)
        client.startConnection(object : InstallReferrerStateListener {
            // The code the store passes is ignored and the code under test is fed to the handler,
            // so one client can serve every code.
            override fun onInstallReferrerSetupFinished(returnCode: Int) = handler.onInstallReferrerSetupFinished(code)
            override fun onInstallReferrerServiceDisconnected() {}
        })
        // Whatever code arrived, the client is expected to be no longer ready afterwards.
        assertFalse(client.isReady)
        return prefs.all
    }

    @Test
    fun installReferrerIsStoredOnlyWhenItMatches() {
        SdkState.initialize(app)
        val updated = mapOf("is_referrer_updated" to true)
        // With code 0, a referrer that matches either accepted form is stored beside the updated
        // flag. A referrer matching neither form, as in the third case, only sets the flag.
        assertEquals(updated + ("install_referrer" to "utm_source=fb_ad"), referrerPreferencesAfter(0, "utm_source=fb_ad"))
        assertEquals(updated + ("install_referrer" to "facebook.com"), referrerPreferencesAfter(0, "facebook.com"))
        assertEquals(updated, referrerPreferencesAfter(0, "utm_source=google"))
        // Code 2 still marks the referrer as updated but stores none; code 1 leaves the
        // preferences untouched.
        assertEquals(updated, referrerPreferencesAfter(2, "utm_source=fb_ad"))
        assertEquals(emptyMap<String, Any>(), referrerPreferencesAfter(1, "utm_source=fb_ad"))

        prefs.edit().clear().commit()
        // With no client, codes 0 and 2 must neither throw nor write anything.
        val broken = DispatchHandler(null as InstallReferrerClient?, null)
        broken.onInstallReferrerSetupFinished(0)
        broken.onInstallReferrerSetupFinished(2)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun cameraDeviceIsWrappedOnModernApis() {
        val manager = app.getSystemService(CameraManager::class.java)!!
        // Registers a camera with id 0 so that openCamera can succeed under Robolectric.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        var device: CameraDevice? = null
        manager.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
            }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }, Handler(Looper.getMainLooper()))
        // onOpened is delivered through the main-looper Handler, so device stays null until idle
        // runs.
        idle()
        // The target is expected to be a ModernDeviceCompat holding the very same device instance.
        assertSame(device!!, (DispatchHandler(device, null as Handler?).target as ModernDeviceCompat).device)
        // A null device is expected to fail at construction with NullPointerException.
        assertThrows(NullPointerException::class.java) { DispatchHandler(null as CameraDevice?, null as Handler?) }
    }

    /**
     * Starts the block on this thread with an empty context and rethrows its failure. A block that
     * really suspends would return here with failure still null.
     */
    private fun runSuspending(block: suspend () -> Unit) {
        var failure: Throwable? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { failure = it.exceptionOrNull() })
        failure?.let { throw it }
    }

    @Test
    fun guardedStreamRefusesEmissionsOnceTheBlockEnds() {
        val seen = ArrayList<Any?>()
        val collector = object : StreamCollector {
            override suspend fun emit(value: Any?) {
                seen += value
            }
        }
        var escaped: GuardedCollector? = null
        // The wrapper is kept in escaped so the test can check, after the block returns, that it
        // has been released.
        runSuspending { DispatchHandler { c: GuardedCollector -> escaped = c; c.emit(1); c.emit(2) }.runSuspend(collector) }
        assertEquals(listOf(1, 2), seen)
        // Emitting after the block has ended must throw IllegalStateException, and 3 must never
        // reach the collector.
        assertThrows(IllegalStateException::class.java) { runSuspending { escaped!!.emit(3) } }

        // A block that throws must still release its wrapper, and its IOException must pass
        // through unchanged.
        val failing = DispatchHandler { c: GuardedCollector -> escaped = c; throw IOException() }
        assertThrows(IOException::class.java) { runSuspending { failing.runSuspend(collector) } }
        assertThrows(IllegalStateException::class.java) { runSuspending { escaped!!.emit(4) } }
        // Neither late emit arrived, so the list still holds only 1 and 2.
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun kindsChooseTheirTargets() {
        SdkState.initialize(app)
        val accessTokens = app.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE)
        // Each kind gives its own target: 6 the named preferences instance, 16 a latch, 17 an
        // access-ordered map, 19 a capped map, 27 an AtomicLong and 0 a FlagSet.
        assertSame(accessTokens, DispatchHandler(6).target)
        assertTrue(DispatchHandler(16).target is CountDownLatch)
        @Suppress("UNCHECKED_CAST")
        val accessOrder = DispatchHandler(17).target as MutableMap<Any?, Any?>
        accessOrder[1] = 1
        accessOrder[2] = 2
        // Reading key 1 moves it to the end, so iteration gives 2 then 1; an insertion-ordered map
        // would give 1 then 2.
        accessOrder[1]
        assertEquals(listOf(2, 1), accessOrder.keys.toList())
        @Suppress("UNCHECKED_CAST")
        val capped = DispatchHandler(19).target as MutableMap<Any?, Any?>
        // After six puts, keys 2 to 6 remain, so the map of kind 19 holds at most five entries and
        // drops the oldest first.
        for (i in 1..6) capped[i] = i
        assertEquals(listOf(2, 3, 4, 5, 6), capped.keys.toList())
        assertTrue(DispatchHandler(27).target is AtomicLong)
        assertTrue(DispatchHandler(0).target is FlagSet)
    }

    @Test
    fun latchIsReleasedBySuccessFailureOrCancel() {
        // One task per outcome: success, failure and cancellation must each bring the latch count
        // to zero.
        for (task in listOf(Tasks.forResult<Any?>(1), Tasks.forException<Any?>(Exception()), Tasks.forCanceled<Any?>())) {
            val handler = DispatchHandler(16)
            task.addOnSuccessListener(handler).addOnFailureListener(handler).addOnCanceledListener(handler)
            // Listeners added without an executor run on the main thread, so the looper must be
            // drained before the count is read.
            idle()
            assertEquals(0L, (handler.target as CountDownLatch).count)
        }
    }

    @Test
    fun applyFlagOnlyAdds() {
        val handler = DispatchHandler(0)
        // Setting 4, then clearing 4 and 8, still leaves {4}: a false flag never removes an entry.
        handler.applyFlag(4, true)
        handler.applyFlag(4, false)
        handler.applyFlag(8, false)
        assertEquals(setOf(4), handler.target)
    }

    @Test
    fun checkErrorThrowsTheLoadersErrorFirst() {
        val loaderError = IOException("loader")
        val loadError = IOException("load")
        val reader = MediaReader(MediaReader.Loader(loaderError), loadError)
        val handler = DispatchHandler(reader, 0)
        // The loader's fatal error wins while both errors are set. Only after it is cleared does
        // the load error surface, and with neither set checkError returns normally.
        assertSame(loaderError, assertThrows(IOException::class.java) { handler.checkError() })
        reader.loader.fatalError = null
        assertSame(loadError, assertThrows(IOException::class.java) { handler.checkError() })
        reader.loadError = null
        handler.checkError()
    }

    @Test
    fun acceptSendsTheRequestOneWayAndCompletes() {
        var received: String? = null
        var flags = -1
        // A transact on a local Binder calls onTransact directly on this thread, so the captured
        // values are set by the time accept returns.
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, f: Int): Boolean {
                // Throws SecurityException unless the data was written under the descriptor given
                // to RemoteService.
                data.enforceInterface("remote.IService")
                // Mirrors the parcel layout, in which a leading 1 marks a Bundle that is present.
                if (data.readInt() == 1) received = Bundle.CREATOR.createFromParcel(data).getString("key")
                flags = f
                return true
            }
        }
        val completion = TaskCompletionSource<Any?>()
        val request = RemoteRequest(Bundle().apply { putString("key", "value") })
        DispatchHandler(request, 0).accept(RemoteClient(RemoteService(binder, "remote.IService")), completion)
        assertEquals("value", received)
        // The call must carry FLAG_ONEWAY, so the caller does not wait for a reply.
        assertEquals(Binder.FLAG_ONEWAY, flags)
        // The completion source is expected to have succeeded as soon as accept returns.
        assertTrue(completion.task.isSuccessful)
    }

    @Test
    fun singleCueList() {
        val cues = DispatchHandler(listOf("cue"), 0)
        assertEquals(1, cues.type)
        // A delta of -5 is expected to give 0, while 0 and 5 give -1.
        assertEquals(listOf(0, -1, -1), listOf(-5L, 0L, 5L).map { cues.seekResult(it) })
        assertEquals(0L, cues.getOffset(0))
        assertThrows(IllegalArgumentException::class.java) { cues.getOffset(1) }
        // Requested time -1 is expected to give no items and time 0 the single cue; only seek
        // point 0 has an offset.
        assertEquals(emptyList<Any>(), cues.getItems(-1))
        assertEquals(listOf("cue"), cues.getItems(0))
    }

    @Test
    fun flushSessionFinishesBeforeCompleting() {
        val session = PendingSession()
        var finishedFirst = false
        // thenRun runs when the future completes, so it captures isFinished as it was at that
        // moment.
        session.completer.thenRun { finishedFirst = session.isFinished }
        DispatchHandler(session, 0).flushSession()
        // This holds only if flushSession marks the session finished before it completes the
        // future.
        assertTrue(finishedFirst)
    }

    @Test
    fun audioSourceReleaseLogsItsHash() {
        val source = AudioSource()
        val handler = DispatchHandler(source, 1)
        // Both outcomes must log under the Recorder tag, each naming the source's hash.
        handler.onSuccess(null)
        handler.onFailed(Exception())
        // Formatted the same way the messages embed the hash: a hashCode of 255 gives 0xff.
        val hash = "0x%x".format(source.hashCode())
        assertEquals(
            listOf("Released audio source successfully: $hash", "An error occurred while attempting to release audio source: $hash"),
            ShadowLog.getLogsForTag("Recorder").map { it.msg })
    }

    @Test
    fun failedOpenClosesTheSessionOnlyInStatesFourToSix() {
        for (state in SessionStates.values()) {
            for (t in listOf(IllegalStateException(), CancellationException())) {
                val session = CameraSession(state)
                DispatchHandler(session, 0).onFailed(t)
                assertTrue(session.opener.isStopped)
                // For example, OPENED (ordinal 5) with IllegalStateException ends RELEASED. OPENED
                // with CancellationException, or CLOSED (ordinal 3) with either throwable, keeps
                // its state, while the opener is stopped in every case.
                val closed = state.ordinal in 4..6 && t !is CancellationException
                assertEquals(if (closed) SessionStates.RELEASED else state, session.state)
            }
        }
    }

    @Test
    fun getBuildsWhatTheKindProvides() {
        val component = Component()
        // Kind 3 hands back the held component itself.
        assertSame(component, DispatchHandler(ComponentHolder(component), 3).get())
        // Kind 5 builds an EventDatabase from the context the provider returns.
        val database = DispatchHandler(ValueProvider { app }, 5).get() as EventDatabase
        assertEquals("com.google.android.datatransport.events", database.databaseName)
        // The query succeeds only if onCreate ran and the events table exists.
        database.readableDatabase.query("events", null, null, null, null, null, null).close()
        val store = ReportStore()
        // Kind 0 builds a ReportSender around whatever the provider returns.
        assertSame(store, (DispatchHandler(InstanceProvider { store }, 0).get() as ReportSender).store)
    }

    @Test
    fun sinkErrorsReachTheListenerOnlyThroughAHandler() {
        val errors = ArrayList<Exception?>()
        val error = Exception("sink")
        // With a Handler the error reaches the listener only after idle; with a null Handler it is
        // never delivered. Both calls log, giving two entries in all.
        DispatchHandler(AudioRenderer(AudioRenderer.EventDispatcher(Handler(Looper.getMainLooper())) { errors += it }), 0).onSinkError(error)
        DispatchHandler(AudioRenderer(AudioRenderer.EventDispatcher(null) { errors += it }), 0).onSinkError(error)
        idle()
        assertEquals(listOf(error), errors)
        assertEquals(2, ShadowLog.getLogsForTag("MediaCodecAudioRenderer").size)
    }

    @Test
    fun reportErrorPostsTheResultHandlerFirst() {
        val seen = ArrayList<Any>()
        // Each handler records its name and then the exception, so the order of the calls shows in
        // seen.
        val handler = DispatchHandler(ChannelBridge({ seen += "result"; seen += it }, { seen += "reply"; seen += it }), 0)
        val exception = Exception("failed")
        handler.reportError(exception)
        // Nothing has run before idle, because both handlers are posted rather than called.
        assertTrue(seen.isEmpty())
        idle()
        // The result handler runs first, then the reply handler, each with the same exception.
        assertEquals(listOf("result", exception, "reply", exception), seen)

        seen.clear()
        val error = Error("fatal")
        // A Throwable that is not an Exception is wrapped: both handlers get one Exception whose
        // cause is the Error.
        handler.reportError(error)
        idle()
        assertSame(error, (seen[1] as Exception).cause)
        assertSame(seen[1], seen[3])
    }
}

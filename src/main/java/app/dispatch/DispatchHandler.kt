/*
 * One class serves as the callback for many unrelated interfaces, including a settings file
 * reader, camera and recorder callbacks, task listeners, a binder call, a suspend stream body,
 * providers and an install-referrer listener. Each constructor fixes `kind` and stores one object
 * in `target`. The methods read `target` back by casting it to the type they need, and `onFailed`,
 * `onSuccess` and `get` also use `kind` to choose a branch. Because of this, the constructor used
 * decides which methods can run without a ClassCastException.
 */
package app.dispatch

import android.content.Context
import android.hardware.camera2.CameraDevice
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.util.Log

import appevents.ReferrerCallback
import appevents.ReferrerStore
import cache.BoundedMap
import capture.CameraSession
import capture.SessionStates
import channels.ChannelBridge
import channels.ErrorTask
import checks.Requirements
import compat.HandlerWrapper
import compat.LegacyDeviceCompat
import compat.ModernDeviceCompat
import di.InstanceFactory
import di.InstanceProvider
import files.IoUtils
import flags.FlagSet
import futures.CompletionCallback
import guarded.GuardedCollector
import holders.ComponentHolder
import jobs.JobCallback
import loading.ErrorSource
import logging.CameraLog
import logs.MediaLog
import media.PlaybackListener
import menus.PresenterCallback
import parcels.ParcelCodec
import playback.MediaReader
import providers.ValueProvider
import recording.AudioSource
import remote.RemoteClient
import remote.RemoteService
import renderers.AudioRenderer
import renderers.DispatchTask
import reports.ReportSender
import reports.ReportStore
import requests.RemoteRequest
import safety.CrashGuard
import sdk.SdkState
import sessions.PendingSession
import settings.SettingsPaths
import storage.EventDatabase
import streams.StreamCollector
import streams.StreamSource
import subtitles.CueList
import text.TextMatch
import threads.MainThread
import validation.Checks
import widgets.ScrollListener

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource

import java.io.File
import java.io.FileInputStream
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.coroutineContext

import org.json.JSONObject

/**
 * A method is only valid for the constructor that stored a matching `target` type. A method whose
 * cast does not match the stored object throws ClassCastException.
 */
class DispatchHandler :
io.flutter.view.SessionFlusher, JobCallback , ScrollListener, CompletionCallback, CueList, StreamSource, PlaybackListener, ErrorSource,
OnSuccessListener<Any?>, OnFailureListener, OnCanceledListener, PresenterCallback,
InstanceFactory, RemoteCall<Any?, TaskCompletionSource<Any?>>, InstallReferrerStateListener {

    /**
     * This selector picks branches in `onFailed`, `onSuccess` and `get`. The fixed-kind
     * constructors set it to 20, 26, 28 or 8.
     */
    @JvmField val kind: Int

    /**
     * Sets only `kind` and leaves `target` null, so any method that casts `target` to a non-null
     * type fails.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Uses kind 20. The target is the cached settings JSON file under `filesDir` that
     * `readCachedSettings` parses.
     */
    constructor(paths : SettingsPaths) {
        kind = 20
        target = File(paths.filesDir, "com.crashlytics.settings.json")
    }

    /**
     * Uses kind 26. The callback argument is not kept, and the nullable client becomes the target
     * read by `onInstallReferrerSetupFinished`.
     */
    constructor(client : InstallReferrerClient?, callback : ReferrerCallback?) {
        kind = 26
        target = client
    }

    /**
     * Uses kind 28. On API 28 and above the device is wrapped in the modern compat type, and
     * `requireNonNull` throws if it is null. Below API 28 the handler is wrapped and passed in
     * with the device.
     */
    constructor(device: CameraDevice?, handler : Handler?) {
        kind = 28
        target =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ModernDeviceCompat(Objects.requireNonNull(device), null)
            } else {
                LegacyDeviceCompat(
                    device,
                    HandlerWrapper(handler)
                )
            }
    }

    /**
     * Uses kind 8. The block stored here is run by `runSuspend`.
     */
    constructor(block: (suspend (GuardedCollector) -> Unit)?) {
        kind = 8
        target = block
    }

    /**
     * The target depends on kind. Kind 6 gets a private preferences file. Kind 16 gets a latch of
     * count 1. Kind 17 gets a LinkedHashMap with access order on, so iteration runs from least to
     * most recently accessed. Kind 19 gets a BoundedMap. Kind 27 gets an AtomicLong. Any other
     * kind gets the FlagSet that `applyFlag` uses.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            6 -> SdkState.getApplicationContext()
                .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE)
            16 -> CountDownLatch(1)
            17 -> LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            19 -> BoundedMap(5, 1.0f, false)
            27 -> AtomicLong()
            else -> FlagSet()
        }
    }

    @JvmField
    var target : Any ? = null

    /**
     * Returns the parsed settings, or null if the file is missing. It also returns null when
     * reading, parsing or the cast fails, because every Exception is caught and logged.
     */
    fun readCachedSettings(): JSONObject? {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }

        var fis: FileInputStream? = null

        try {
            val settingsFile = target as File

            if (!settingsFile.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
                return null
            }
            // The stream is opened only after the existence check. On the missing-file path `fis`
            // is still null when the finally block hands it to `closeOrLog`.
            fis = FileInputStream(settingsFile)
            return JSONObject(IoUtils.readStream(fis))
        } catch (ex: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", ex)
            return null
        } finally {
            IoUtils.closeOrLog(
                fis,
                "Error while closing settings cache file."
            )
        }
    }

    override val type : Int get() = 1

    /**
     * Flags are only added. Passing `enabled = false` does nothing and never removes a flag that
     * was added earlier.
     */
    fun applyFlag(flag: Int, enabled : Boolean) {
        val flags = target as FlagSet
        if (enabled) {
            flags.add(flag)
        }
    }

    /**
     * The loader's own error is checked first. The reader's stored `loadError` is thrown only if
     * the loader did not throw.
     */
    override fun checkError() {
        val reader = target as MediaReader
        reader.loader.maybeThrowError()
        val loadError = reader.loadError
        if (loadError != null) {
            throw loadError
        }
    }

    /**
     * The interface token has to be written before the request so the receiving side can check the
     * descriptor ahead of decoding.
     */
    override fun accept(client: Any?, completion: TaskCompletionSource<Any?>) {
        val service = (client as RemoteClient).getService() as RemoteService
        val request = target as RemoteRequest
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.descriptor)
        ParcelCodec.write(parcel, request)
        try {
            // FLAG_ONEWAY makes this a one-way call with no reply parcel. The task completes with
            // null without waiting for the remote side. If transact throws, the parcel is still
            // recycled but the task is never completed.
            service.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
        completion.setResult(null)
    }

    /**
     * A negative delta gives 0, and zero or any positive delta gives -1. For example, -5 returns 0
     * and 3 returns -1.
     */
    override fun seekResult(delta: Long): Int {
        return if (delta < 0L) 0 else -1

    }

    /**
     * `finish` returns before the completer is completed, so anything resumed by completion sees
     * the session already finished.
     */
    override fun flushSession() {
        val session = target as PendingSession
        session.finish()
        session.completer.complete(null)
    }

    override fun onIdle() {}

    /**
     * Kind 1 only logs the audio source's hash. Every other kind stops the opener under the
     * session lock and closes only in states 4 to 6. For example, state 5 with an IOException logs
     * a warning and calls `finishClose`, while state 5 with a CancellationException only stops the
     * opener.
     */
    override fun onFailed(t: Throwable?) {
        when (kind){
            1 -> {
                CameraLog.debug("Recorder", "An error occurred while attempting to release audio source: 0x%x".format((target as AudioSource).hashCode()))
            }
            else -> {
                val session = target as CameraSession
                synchronized(session.lock) {
                    session.opener.stop()
                    val state = SessionStates.ordinalOf(session.state)
                    if ((state == 4 || state == 5 || state == 6) && t !is CancellationException) {
                        CameraLog.warn("CaptureSession", "Opening session with fail " + SessionStates.nameOf(session.state), t)
                        session.finishClose()
                    }
                }
            }
        }
    }

    override fun onStatus(status: Int) {}

    override fun onCode(code: Int) {}

    /**
     * Only seek point 0 passes `checkArgument`, and its offset is always 0.
     */
    override fun getOffset(seekPoint: Int): Long {
        Checks.checkArgument(seekPoint == 0)
        return 0L
    }

    /**
     * A requested value of 0 or more returns the stored list, which may be null. A negative value
     * returns the shared immutable empty list.
     */
    override fun getItems(requested: Long): List<*>? {
        return if (requested >= 0L) {
            target as List<*>?
        } else Collections.EMPTY_LIST
    }

    override fun onLevel(scale: Int, level: Float) {}

    /**
     * Kind 3 returns the holder's component once `ensurePresent` has checked it. Kind 5 builds a
     * new event database from the provider's context. Every other kind builds a new ReportSender
     * around the provided store.
     */
    override fun get(): Any? {
        return when (kind) {
            3 -> {
                val holder = target as ComponentHolder
                val component = holder.component
                Requirements.ensurePresent(component)
                component
            }
            5 -> {
                val provider = target as ValueProvider
                val context = provider.get() as Context
                EventDatabase(EventDatabase.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
            }
            else -> {
                val provider = target as InstanceProvider
                val store = provider.get() as ReportStore
                ReportSender(store)
            }
        }
    }

    /**
     * The error is always logged. It reaches the renderer's listeners only if the dispatcher has a
     * handler, which receives a DispatchTask with code 8. If there is no handler, nothing is
     * posted.
     */
    fun onSinkError(audioSinkError: Exception?) {
        MediaLog.error("MediaCodecAudioRenderer", "Audio sink error", audioSinkError)
        val renderer = target as AudioRenderer
        val dispatcher = renderer.eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(DispatchTask(dispatcher, audioSinkError, 8))
        }
    }

    // The stored block emits into a checked wrapper that is released whether the block finishes or throws.
    override suspend fun runSuspend(collector: StreamCollector) {
        val safeCollector = GuardedCollector(collector, coroutineContext)
        try {
            val block = target as suspend (GuardedCollector) -> Unit
            block.invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * A Throwable that is not an Exception is wrapped so both posted tasks receive an Exception.
     * The result handler's task is posted before the reply handler's task.
     */
    fun reportError(t : Throwable) {
        val bridge = target as ChannelBridge
        Log.e("k", t.message ?: t.toString(), t)
        val exception: Exception = if (t is Exception) t else Exception(t)
        MainThread.post(ErrorTask(11, bridge.resultHandler, exception))
        MainThread.post(ErrorTask(9, bridge.replyHandler, exception))
    }

    /**
     * `onCanceled`, `onFailure` and kind-16 `onSuccess` all count down the same latch of count 1.
     * Whichever arrives first releases the waiters, and any later call leaves the count at zero.
     */
    override fun onCanceled() {
        (target as CountDownLatch).countDown()
    }

    override fun onFailure(exception: Exception?) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Kinds other than 1 and 16 ignore the result.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            1 -> {
                CameraLog.debug("Recorder", "Released audio source successfully: 0x%x".format((target as AudioSource).hashCode()))
            }
            16 -> {
                (target as CountDownLatch).countDown()
            }
        }
    }

    /**
     * Return codes OK and FEATURE_NOT_SUPPORTED both set is_referrer_updated. Any other code only
     * closes the connection and leaves the flag unset.
     */
    override fun onInstallReferrerSetupFinished(returnCode: Int) {
        // The client is cast as nullable, but each use below dereferences it with `!!`. A null
        // client throws NullPointerException, which the outer catch sends to CrashGuard.
        val referrerClient = target as InstallReferrerClient?
        if (CrashGuard.isCrashing(this)) {
            return
        }
        try {
            when (returnCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    val response: ReferrerDetails
                    try {
                        // A RemoteException returns right away. On that path `is_referrer_updated`
                        // is not written and `endConnection` is not reached, because the return
                        // happens before the when block ends.
                        response = referrerClient!!.installReferrer
                    } catch (e: RemoteException) {
                        return
                    }


                    val referrerUrl = response.installReferrer
                    if (referrerUrl != null) {
                        // The referrer string is kept only when `TextMatch.matches` accepts it
                        // against "fb" or "facebook". That write has its own guard and catch under
                        // ReferrerStore, so a failure there does not stop the flag from being set
                        // below.
                        if (TextMatch.matches(referrerUrl, "fb") ||
                            TextMatch.matches(
                                referrerUrl,
                                "facebook"
                            )
                        ) {
                            run {
                                if (CrashGuard.isCrashing(ReferrerStore::class.java)) {
                                    return@run
                                }
                                try {
                                    SdkState.getApplicationContext().getSharedPreferences(
                                        "com.facebook.sdk.appEventPreferences",
                                        Context.MODE_PRIVATE
                                    ).edit().putString(
                                        "install_referrer",
                                        referrerUrl
                                    ).apply()
                                } catch (t: Throwable) {
                                    CrashGuard.handle(ReferrerStore::class.java, t)
                                }
                            }
                        }
                    }
                    // For OK the flag is set whether the referrer was null, unmatched or stored.
                    SdkState.getApplicationContext().getSharedPreferences(
                        "com.facebook.sdk.appEventPreferences",
                        Context.MODE_PRIVATE
                    ).edit().putBoolean("is_referrer_updated", true)
                        .apply()
                }

                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    SdkState.getApplicationContext().getSharedPreferences(
                        "com.facebook.sdk.appEventPreferences",
                        Context.MODE_PRIVATE
                    ).edit().putBoolean("is_referrer_updated", true)
                        .apply()
                }
            }
            // This line is reached for every return code that did not take the early return.
            // Errors from `endConnection` are ignored.
            try {
                referrerClient!!.endConnection()
            } catch (_: Exception) {
            }
        } catch (e: Throwable) {
            // Any other Throwable from the steps above is passed to CrashGuard under this
            // instance.
            CrashGuard.handle(this, e)
        }
    }

    override fun onInstallReferrerServiceDisconnected() {}
}

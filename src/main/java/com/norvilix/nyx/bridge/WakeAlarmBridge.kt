/*
 * Exposes a React Native module named "WakeAlarm" that lets JS create, read, edit and delete alarm
 * schedules stored through AlarmScheduleDao, and keeps the OS alarm in step by calling
 * WakeAlarmScheduler after each write. Database calls each run in their own coroutine on
 * Dispatchers.IO and report back only through the promise they were given. Sound previews share
 * two fields, previewJob and previewPlayer: each new preview cancels the previous job and stops
 * the current player, and the player is installed under a lock on the bridge instance so a stop
 * cannot interleave. getNextAlarmInstance picks the earliest upcoming fire across enabled
 * schedules and formats it for JS, while the remaining platform methods return fixed defaults.
 */
package com.norvilix.nyx.bridge

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.norvilix.nyx.RiseHealthKit.data.daos.AlarmScheduleDao
import com.norvilix.nyx.RiseHealthKit.data.entities.AlarmSchedule
import com.norvilix.nyx.alarm.WakeAlarmScheduler
import com.norvilix.nyx.alarm.WakeAlarmService

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * React Native native module: WakeAlarm
 *
 * - Uses an EntryPoint to reach the Hilt-provided AlarmScheduleDao
 * - Database work runs on coroutines in Dispatchers.IO
 * - Sound previews play through MediaPlayer
 */
class WakeAlarmBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    // Hilt entry point for the DAO
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WakeAlarmBridgeEntryPoint {
        /**
         * The bridge is built with a plain constructor rather than injected, so it reaches the
         * singleton-scoped DAO through this entry point instead.
         */
        fun alarmScheduleDao(): AlarmScheduleDao
    }

    /**
     * Resolves the entry point from the application context on every call; the bridge caches no
     * DAO, so each coroutine below calls dao() once or more per request.
     */
    private fun dao(): AlarmScheduleDao =
        EntryPointAccessors.fromApplication(
            reactApplicationContext.applicationContext,
            WakeAlarmBridgeEntryPoint::class.java
        ).alarmScheduleDao()

    /**
     * Application context, not an activity, is what the scheduler, service intents, resource
     * lookups and MediaPlayer data sources all receive.
     */
    private val appContext: Context
        get() = reactApplicationContext.applicationContext

    /**
     * JS finds this module in NativeModules under this name, so changing it breaks every JS
     * caller.
     */
    override fun getName(): String = "WakeAlarm"

    // Preview playback state
    private var previewPlayer: MediaPlayer? = null
    /**
     * The coroutine currently preparing a preview. It is replaced on each preview call and
     * cancelled by stopPreviewAlarm and invalidate, while previewPlayer is only assigned inside a
     * lock on this instance.
     */
    private var previewJob: Job? = null

    /**
     * Cancelling the job before stopping the player means a preview still inside prepare() will
     * release its own player instead of installing it after teardown.
     */
    override fun invalidate() {
        previewJob?.cancel()
        previewJob = null
        stopPreviewPlayer()
        super.invalidate()
    }

    /**
     * The first entry is the default sound for new schedules, getAvailableSounds returns entries
     * in this order, and setSound uses the list to look up display titles.
     */
    companion object {
        /**
         * Available built-in sounds: (id, display title).
         * The id, with hyphens turned into underscores and lowercased, names a raw resource.
         */
        val AVAILABLE_SOUNDS: List<Pair<String, String>> = listOf(
            "african-marimba-melody_103bpm_C_major" to "African Marimba",
            "cheerful-marimba-loop-happy_120bpm_C_major" to "Cheerful Marimba",
            "happy-love-guitar-chords_100bpm_C_major" to "Happy Guitar",
            "guitar-mixer-melody_130bpm_C_minor" to "Guitar Mixer",
            "synth-guitar-song-loop_109bpm_C_major" to "Synth Guitar",
            "happy-upbeat-synth-pluck_124bpm_C_minor" to "Happy Synth",
            "happy-bright-piano-loop_C_major" to "Happy Piano",
            "tyga-type-piano-melody-bright-loop_106bpm_C_major" to "Tyga Piano",
            "i-like-it-spicy-type-salsa-piano_106bpm_C_major" to "Spicy Piano",
            "mula-lo-fi-bouncy-chords-piano-melody_112bpm_C_major" to "Mula Lo-fi Piano"
        )
    }

    // -------------------------------------------------------------------------
    // Native methods
    // -------------------------------------------------------------------------

    @ReactMethod
    fun getAlarmSchedules(promise: Promise) {
        // Each request launches its own unscoped coroutine, so concurrent JS calls may finish in
        // any order. An empty table resolves an empty array, and any exception becomes a DB_ERROR
        // rejection.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val schedules = dao().getAll()
                val array = Arguments.createArray()
                schedules.forEach { schedule ->
                    array.pushMap(schedule.toNativeMap())
                }
                promise.resolve(array)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun getAlarmSchedule(scheduleId: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val schedule = dao().getById(scheduleId)
                // An unknown id resolves null instead of rejecting.
                promise.resolve(schedule?.toNativeMap())
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun createAlarmSchedule(hour: Int, minute: Int, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // New schedules get a random UUID id and the first listed sound's id and title.
                // This method makes no WakeAlarmScheduler call, so nothing is armed with the OS
                // here.
                val schedule = AlarmSchedule(
                    UUID.randomUUID().toString(),
                    false,
                    "",
                    hour,
                    minute,
                    AVAILABLE_SOUNDS.first().first,
                    AVAILABLE_SOUNDS.first().second,
                    0,
                    true,
                    1.0
                )
                dao().insert(schedule)
                // Resolves the object just inserted, so JS learns the generated id without a
                // second read.
                promise.resolve(schedule.toNativeMap())
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun deleteAlarmSchedule(scheduleId: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The OS alarm is cancelled before the row is deleted. If the delete then throws,
                // the alarm is already gone and the promise rejects.
                WakeAlarmScheduler.cancel(appContext, scheduleId)
                dao().deleteById(scheduleId)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setEnabled(scheduleId: String, enabled: Boolean, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The flag is written first and the row re-read, so the scheduler receives the
                // stored schedule with its new flag. If no row is found, nothing is scheduled or
                // cancelled and the promise still resolves null.
                dao().setEnabled(scheduleId, enabled)
                val schedule = dao().getById(scheduleId)
                if (schedule != null) {
                    if (enabled) {
                        WakeAlarmScheduler.scheduleNext(appContext, schedule)
                    } else {
                        WakeAlarmScheduler.cancel(appContext, scheduleId)
                    }
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setDaysEnabled(scheduleId: String, days: ReadableArray, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Converts the JS array to List<Int> in order. Values are not range-checked here
                // before AlarmSchedule.daysToString encodes them.
                val dayList = (0 until days.size()).map { days.getInt(it) }
                dao().setDaysEnabled(scheduleId, AlarmSchedule.daysToString(dayList))
                // Each setter from here down follows the same pattern: write one column, then
                // re-arm or cancel through rescheduleIfEnabled so a pending OS alarm reflects the
                // change.
                rescheduleIfEnabled(scheduleId)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setAlarmTime(scheduleId: String, hour: Int, minute: Int, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                dao().setAlarmTime(scheduleId, hour, minute)
                rescheduleIfEnabled(scheduleId)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setSound(scheduleId: String, songId: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An id missing from AVAILABLE_SOUNDS is stored as its own title; for example,
                // songId "x" gets the title "x".
                val title = AVAILABLE_SOUNDS.find { it.first == songId }?.second ?: songId
                dao().setSound(scheduleId, songId, title)
                rescheduleIfEnabled(scheduleId)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setRampUpMinutes(scheduleId: String, rampUpMinutes: Int, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                dao().setRampUpMinutes(scheduleId, rampUpMinutes)
                rescheduleIfEnabled(scheduleId)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setHapticsEnabled(scheduleId: String, enabled: Boolean, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                dao().setHapticsEnabled(scheduleId, enabled)
                rescheduleIfEnabled(scheduleId)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setVolume(scheduleId: String, volume: Double, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                dao().setVolume(scheduleId, volume)
                rescheduleIfEnabled(scheduleId)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun setSkipNextAlarm(shouldSkip: Boolean, promise: Promise) {
        // No-op on Android
        promise.resolve(null)
    }

    @ReactMethod
    fun previewAlarm(scheduleId: String) {
        // Cancel any pending player, then stop the current one, so at most one preview is heard.
        previewJob?.cancel()
        stopPreviewPlayer()
        // The schedule is read on IO. A missing schedule ends the job silently, so no sound plays
        // and JS gets no error.
        previewJob = CoroutineScope(Dispatchers.IO).launch {
            val schedule = dao().getById(scheduleId) ?: return@launch
            // Checked after the database read, so no MediaPlayer is created when a newer preview
            // or a stop has already cancelled this job.
            if (!isActive) return@launch
            val uri = resolveSoundUri(schedule.soundId)
            // Any failure in setDataSource, prepare or start is swallowed and the player released,
            // so the preview just doesn't play and JS gets no signal.
            val player = MediaPlayer()
            try {
                player.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    setDataSource(appContext, uri)
                    isLooping = true
                    prepare()
                    start()
                }
                // prepare() blocks, so a stop or newer preview may cancel this job meanwhile. The
                // player is then released here instead of replacing whatever is current; the lock
                // keeps a stop from running between the check and the assignment.
                synchronized(this@WakeAlarmBridge) {
                    if (isActive) {
                        previewPlayer = player
                    } else {
                        player.stop()
                        player.release()
                    }
                }
            } catch (_: Exception) { player.release() }
        }
    }

    /**
     * Same playback path as previewAlarm, but the sound id comes straight from JS with no database
     * read.
     */
    @ReactMethod
    fun previewSound(soundId: String) {
        previewJob?.cancel()
        stopPreviewPlayer()
        // Replaces previewJob without waiting for the old job. The old job's own isActive check
        // under the lock decides whether its player is kept or released.
        previewJob = CoroutineScope(Dispatchers.IO).launch {
            val uri = resolveSoundUri(soundId)
            val player = MediaPlayer()
            try {
                player.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    setDataSource(appContext, uri)
                    isLooping = true
                    prepare()
                    start()
                }
                synchronized(this@WakeAlarmBridge) {
                    if (isActive) {
                        previewPlayer = player
                    } else {
                        player.stop()
                        player.release()
                    }
                }
            } catch (_: Exception) { player.release() }
        }
    }

    /**
     * Clearing previewJob leaves nothing for invalidate to cancel later. A job caught inside
     * prepare() still releases its player through the locked isActive check.
     */
    @ReactMethod
    fun stopPreviewAlarm() {
        previewJob?.cancel()
        previewJob = null
        stopPreviewPlayer()
    }

    @ReactMethod
    fun isAlarmPlaying(promise: Promise) {
        // Reads WakeAlarmService's static flag synchronously on the calling thread, with no
        // coroutine.
        promise.resolve(WakeAlarmService.isPlaying)
    }

    @ReactMethod
    fun stopAlarm() {
        // The stop request goes to WakeAlarmService as a startService intent carrying this action
        // string. There is no promise, so JS gets no confirmation that ringing stopped.
        val intent = Intent(appContext, WakeAlarmService::class.java).apply {
            action = "com.norvilix.nyx.alarm.STOP_ALARM"
        }
        appContext.startService(intent)
    }

    @ReactMethod
    fun getAvailableSounds(promise: Promise) {
        // Builds {id, title} maps in AVAILABLE_SOUNDS order without touching the database.
        val array = Arguments.createArray()
        AVAILABLE_SOUNDS.forEach { (id, title) ->
            val map = Arguments.createMap().apply {
                putString("id", id)
                putString("title", title)
            }
            array.pushMap(map)
        }
        promise.resolve(array)
    }

    @ReactMethod
    fun getNextAlarmInstance(promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // While the alarm is ringing, search from just after its wake time
                // so the ringing instance is not reported again.
                val now = if (WakeAlarmService.isPlaying && WakeAlarmService.playingWakeTimeMs > 0) {
                    // A playingWakeTimeMs of 0 counts as unset, so the search falls back to the
                    // current time. For wake time T, searching from T + 1000 ms skips the instance
                    // that is ringing.
                    WakeAlarmService.playingWakeTimeMs + 1000L
                } else {
                    System.currentTimeMillis()
                }
                val schedules = dao().getAll()
                // Only schedules that are enabled and have at least one day parsed from their
                // stored days are considered.
                val enabledSchedules = schedules.filter { it.enabled && it.parseDays().isNotEmpty() }

                // Schedules for which calculateNextFire returns null drop out. minByOrNull keeps
                // the first of equal times, so ties go to the earlier row in getAll order.
                val earliest = enabledSchedules
                    .mapNotNull { schedule -> WakeAlarmScheduler.calculateNextFire(schedule, now)?.let { schedule to it } }
                    .minByOrNull { it.second }
                if (earliest == null) {
                    promise.resolve(null)
                    return@launch
                }

                val (schedule, wakeMs) = earliest
                val wakeDate = Date(wakeMs)
                // For example, a wake at 07:00 with rampUpMinutes 15 gives a rampUpStart of 06:45
                // on the same instant scale.
                val rampUpStart = Date(wakeMs - schedule.rampUpMinutes * 60_000L)
                val tz = TimeZone.getDefault()
                // The offset is taken at the wake instant, so a daylight-saving change before that
                // date is reflected. An offset of +3,600,000 ms becomes 60, and zones west of UTC
                // give negative values.
                val utcOffset = tz.getOffset(wakeMs) / 60_000

                // ISO-8601 string in UTC with Z suffix.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    // Formatting in UTC is what makes the literal 'Z' suffix accurate. A new
                    // formatter is built per call because SimpleDateFormat instances are not
                    // shared here.
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // The Calendar uses the default zone, so "day" is the local weekday of the wake
                // time, not the UTC weekday.
                val wakeCal = Calendar.getInstance().apply { timeInMillis = wakeMs }

                val map = Arguments.createMap().apply {
                    // A fresh random uuid is generated on every call, so repeated calls for the
                    // same upcoming alarm return different uuids.
                    putString("uuid", UUID.randomUUID().toString())
                    putString("alarmScheduleId", schedule.scheduleId)
                    putString("rampUpStart", sdf.format(rampUpStart))
                    putString("wakeTime", sdf.format(wakeDate))
                    // Calendar.DAY_OF_WEEK: Sunday=1 … Saturday=7
                    putInt("day", wakeCal.get(Calendar.DAY_OF_WEEK))
                    putInt("utcOffset", utcOffset)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message)
            }
        }
    }

    /**
     * The module keeps these two methods as no-ops so JS event-emitter setup can call them.
     */
    @ReactMethod fun addListener(eventName: String) { /* no-op */ }
    @ReactMethod fun removeListeners(count: Double) { /* no-op */ }

    // -------------------------------------------------------------------------
    // Platform-specific stubs — resolve safe defaults
    // -------------------------------------------------------------------------

    @ReactMethod
    fun getScheduledWatchAlarmTime(promise: Promise) {
        // Always resolves null; no watch alarm time is stored on this side.
        promise.resolve(null)
    }

    @ReactMethod
    fun scheduleWatchSetupReminderForTonight() {
        // No-op on Android
    }

    @ReactMethod
    fun getAlarmKitEnabled(promise: Promise) {
        // Always false, and setAlarmKitEnabled below does not change it.
        promise.resolve(false)
    }

    @ReactMethod
    fun alarmKitAuthorizationStatus(promise: Promise) {
        // Both authorization methods resolve the fixed string "notDetermined" and never prompt.
        promise.resolve("notDetermined")
    }

    @ReactMethod
    fun requestAlarmKitAuthorization(promise: Promise) {
        promise.resolve("notDetermined")
    }

    @ReactMethod
    fun scheduleAppSnoozeDoneNotification() {
        // No-op on Android
    }

    @ReactMethod
    fun setAlarmKitEnabled(enabled: Boolean, promise: Promise) {
        promise.resolve(null)
    }

    @ReactMethod
    fun setSelectedAppShortcut(shortcutAsStringifiedJson: String) {
        // No-op on Android
    }

    @ReactMethod
    fun getSelectedAppShortcut(callback: Callback) {
        // Uses a callback rather than a promise, always passing null.
        callback.invoke(null)
    }

    @ReactMethod
    fun getAppShortcuts(callback: Callback) {
        // Like searchAppStore below, this always passes an empty array whatever the input.
        callback.invoke(Arguments.createArray())
    }

    @ReactMethod
    fun searchAppStore(query: String, callback: Callback) {
        callback.invoke(Arguments.createArray())
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /** Schedules the next alarm if the schedule is enabled, otherwise cancels it. */
    private suspend fun rescheduleIfEnabled(scheduleId: String) {
        // Re-reads the row so the scheduler sees every column as currently stored. A missing id
        // returns without scheduling or cancelling.
        val schedule = dao().getById(scheduleId) ?: return
        if (schedule.enabled) {
            WakeAlarmScheduler.scheduleNext(appContext, schedule)
        } else {
            WakeAlarmScheduler.cancel(appContext, scheduleId)
        }
    }

    /** Stops and releases the active preview MediaPlayer, if any. */
    @Synchronized
    private fun stopPreviewPlayer() {
        // Synchronized on the same monitor as the preview jobs' locked block. stop() runs before
        // release() because a released MediaPlayer cannot be stopped.
        previewPlayer?.stop()
        previewPlayer?.release()
        previewPlayer = null
    }

    /**
     * Maps a soundId to a Uri.
     * res/raw resources use underscores; soundId values use hyphens — normalise before lookup.
     * Falls back to the system default alarm sound if the resource isn't found.
     */
    private fun resolveSoundUri(soundId: String): Uri {
        if (soundId.isNotEmpty()) {
            // For example, "happy-bright-piano-loop_C_major" becomes
            // "happy_bright_piano_loop_c_major".
            val resourceName = soundId.replace('-', '_').lowercase()
            val resId = appContext.resources.getIdentifier(
                resourceName, "raw", appContext.packageName
            )
            // getIdentifier returns 0 when no such raw resource exists. That case and an empty
            // soundId both fall through to the default alarm ringtone URI.
            if (resId != 0) {
                return Uri.parse("android.resource://${appContext.packageName}/$resId")
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }
}

/*
 * Declares the Room database that holds the app's six entity tables and opens it on disk under the
 * name "RiseHealthKit". The schema is at version 4. Each of the three migrations creates only the
 * table added at its version, so a file at version 1, 2 or 3 is stepped up one version at a time
 * and keeps its existing rows. Room generates the code behind the DAO accessors.
 */
package com.norvilix.nyx.RiseHealthKit.data.databases

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.norvilix.nyx.RiseHealthKit.data.daos.ActivityTransitionDao
import com.norvilix.nyx.RiseHealthKit.data.daos.AlarmScheduleDao
import com.norvilix.nyx.RiseHealthKit.data.daos.BatteryStatusDao
import com.norvilix.nyx.RiseHealthKit.data.daos.SleepClassificationDao
import com.norvilix.nyx.RiseHealthKit.data.daos.SleepSegmentDao
import com.norvilix.nyx.RiseHealthKit.data.daos.UserActivityDao
import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition
import com.norvilix.nyx.RiseHealthKit.data.entities.AlarmSchedule
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

/**
 * exportSchema is false, so no schema file is written at build time. Any change to an entity's
 * columns needs a version bump and a matching Migration in build. No destructive fallback is set,
 * so Room fails to open an older file it cannot migrate.
 */
@Database(entities = [SleepSegment::class, SleepClassification::class, ActivityTransition::class, BatteryStatus::class, AlarmSchedule::class, UserActivity::class], version = 4, exportSchema = false)
abstract class AppDatabase: RoomDatabase() {
    abstract fun userActivityDao(): UserActivityDao
    abstract fun sleepSegmentDao(): SleepSegmentDao
    abstract fun sleepClassificationDao(): SleepClassificationDao
    abstract fun activityTransitionDao(): ActivityTransitionDao
    abstract fun batteryStatusDao(): BatteryStatusDao
    abstract fun alarmScheduleDao(): AlarmScheduleDao

    companion object {
        /**
         * The SQL must match ActivityTransition's columns, types and compound key exactly, or
         * Room's schema check after migrating fails.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `activity_transitions` (`timestamp` INTEGER NOT NULL, `activity_type` TEXT NOT NULL, `transition_type` TEXT NOT NULL, PRIMARY KEY(`timestamp`, `activity_type`, `transition_type`))")
            }
        }

        /**
         * battery_level is REAL because BatteryStatus stores it as a Float.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `battery_status` (`timestamp` INTEGER NOT NULL, `battery_state` TEXT NOT NULL, `battery_level` REAL NOT NULL, PRIMARY KEY(`timestamp`))")
            }
        }

        /**
         * The Boolean fields enabled and haptics_enabled are INTEGER columns, and the Double
         * volume is REAL, which is how Room maps those AlarmSchedule types.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `alarm_schedules` (`schedule_id` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `days_enabled` TEXT NOT NULL, `hour` INTEGER NOT NULL, `minute` INTEGER NOT NULL, `sound_id` TEXT NOT NULL, `sound_title` TEXT NOT NULL, `ramp_up_minutes` INTEGER NOT NULL, `haptics_enabled` INTEGER NOT NULL, `volume` REAL NOT NULL, PRIMARY KEY(`schedule_id`))")
            }
        }

        /**
         * Every call builds a new database object over the same file, and nothing here caches it.
         * Room chains the migrations, so a version 1 file runs 1→2, then 2→3, then 3→4.
         */
        fun build(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "RiseHealthKit"
            )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .build()
        }
    }
}

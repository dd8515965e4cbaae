/*
 * Supplies, through Hilt's singleton component, one AppDatabase for the app's lifetime and the
 * DAOs read from it, plus a private SharedPreferences file.
 */
package com.norvilix.nyx.di

import android.content.Context
import android.content.SharedPreferences
import com.norvilix.nyx.RiseHealthKit.data.daos.ActivityTransitionDao
import com.norvilix.nyx.RiseHealthKit.data.daos.AlarmScheduleDao
import com.norvilix.nyx.RiseHealthKit.data.daos.BatteryStatusDao
import com.norvilix.nyx.RiseHealthKit.data.daos.SleepClassificationDao
import com.norvilix.nyx.RiseHealthKit.data.daos.SleepSegmentDao
import com.norvilix.nyx.RiseHealthKit.data.daos.UserActivityDao
import com.norvilix.nyx.RiseHealthKit.data.databases.AppDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class DataModule{

    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext appContext: Context
    ): AppDatabase = AppDatabase.build(appContext)

    /**
     * The DAO providers are unscoped, so each injection calls the accessor again, and whether that
     * returns a new object depends on AppDatabase.
     */
    @Provides
    fun provideActivityTransitionDao(appDatabase: AppDatabase): ActivityTransitionDao = appDatabase.activityTransitionDao()

    @Provides
    fun provideBatteryStatusDao(appDatabase: AppDatabase): BatteryStatusDao = appDatabase.batteryStatusDao()

    @Provides
    fun provideSleepClassificationDao(appDatabase: AppDatabase): SleepClassificationDao = appDatabase.sleepClassificationDao()

    @Provides
    fun provideSleepSegmentDao(appDatabase: AppDatabase): SleepSegmentDao = appDatabase.sleepSegmentDao()

    @Provides
    fun provideUserActivityDao(appDatabase: AppDatabase): UserActivityDao = appDatabase.userActivityDao()

    @Provides
    fun provideAlarmScheduleDao(appDatabase: AppDatabase): AlarmScheduleDao = appDatabase.alarmScheduleDao()

    @Provides
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences {
        // The LoggerBridge entry point receives this instance and reads Nyx:PersonId from it, so
        // renaming the file changes where that key is looked up.
        return context.getSharedPreferences("react-native", Context.MODE_PRIVATE)
    }
}

package com.norvilix.nyx.di

import android.content.Context
import com.norvilix.nyx.RiseHealthKit.GoogleFitService
import com.norvilix.nyx.RiseHealthKit.HealthConnectService
import com.norvilix.nyx.utilities.RiseLogger
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class ServiceModule {

    /**
     * One instance app-wide: MainActivity sets its context and the bridge and workers read through
     * it.
     */
    @Provides
    @Singleton
    fun provideGoogleFitService(logger: RiseLogger): GoogleFitService = GoogleFitService(logger)

    /**
     * One instance app-wide: the permission callback set by requestPermissions is the one
     * MainActivity's launcher result calls.
     */
    @Provides
    @Singleton
    fun provideHealthConnectService(
        @ApplicationContext context: Context,
        logger: RiseLogger
    ): HealthConnectService = HealthConnectService(context, logger)
}

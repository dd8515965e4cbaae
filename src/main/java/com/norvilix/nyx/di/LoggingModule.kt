/*
 * Hilt binding for the app's single RiseLogger, which receives a Datadog Logger named "frontend"
 * as its front-end logger.
 */
package com.norvilix.nyx.di

import com.datadog.android.log.Logger
import com.norvilix.nyx.utilities.RiseLogger
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class LoggingModule {

    @Provides
    @Singleton
    fun provideRiseLogger(): RiseLogger = RiseLogger(Logger.Builder().setName("frontend").build())
}

/*
 * Hilt module that builds each of the five repositories from its matching DAO, which Hilt must be
 * able to provide from another module. No provider here is scoped, so every injection site gets
 * its own repository object. Repositories share state only through the DAO they wrap.
 */
package com.norvilix.nyx.di

import com.norvilix.nyx.RiseHealthKit.data.daos.ActivityTransitionDao
import com.norvilix.nyx.RiseHealthKit.data.daos.BatteryStatusDao
import com.norvilix.nyx.RiseHealthKit.data.daos.SleepClassificationDao
import com.norvilix.nyx.RiseHealthKit.data.daos.SleepSegmentDao
import com.norvilix.nyx.RiseHealthKit.data.daos.UserActivityDao
import com.norvilix.nyx.RiseHealthKit.domain.repositories.ActivityTransitionRepository
import com.norvilix.nyx.RiseHealthKit.domain.repositories.BatteryStatusRepository
import com.norvilix.nyx.RiseHealthKit.domain.repositories.SleepClassificationRepository
import com.norvilix.nyx.RiseHealthKit.domain.repositories.SleepSegmentRepository
import com.norvilix.nyx.RiseHealthKit.domain.repositories.UserActivityRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
class RepositoryModule {

    @Provides
    fun provideActivityTransitionRepository(dao: ActivityTransitionDao): ActivityTransitionRepository = ActivityTransitionRepository(dao)

    @Provides
    fun provideBatteryStatusRepository(dao: BatteryStatusDao): BatteryStatusRepository = BatteryStatusRepository(dao)

    @Provides
    fun provideSleepClassificationRepository(dao: SleepClassificationDao): SleepClassificationRepository = SleepClassificationRepository(dao)

    @Provides
    fun provideSleepSegmentRepository(dao: SleepSegmentDao): SleepSegmentRepository = SleepSegmentRepository(dao)

    /**
     * UserActivityRepository holds nothing but the DAO, so a new instance per injection carries no
     * separate state.
     */
    @Provides
    fun provideUserActivityRepository(dao: UserActivityDao): UserActivityRepository = UserActivityRepository(dao)
}

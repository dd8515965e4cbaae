package com.norvilix.nyx;

import androidx.hilt.work.HiltWorkerFactory;

import com.norvilix.nyx.RiseHealthKit.RiseWorkerManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills MainApplication's workerFactory and riseWorkerManager fields. Both must stay non-private
 * and non-final for the direct assignment to work.
 */
public final class MainApplication_MembersInjector implements MembersInjector<MainApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<RiseWorkerManager> riseWorkerManagerProvider;

  public MainApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<RiseWorkerManager> riseWorkerManagerProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.riseWorkerManagerProvider = riseWorkerManagerProvider;
  }

  public static MembersInjector<MainApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<RiseWorkerManager> riseWorkerManagerProvider) {
    return new MainApplication_MembersInjector(workerFactoryProvider, riseWorkerManagerProvider);
  }

  @Override
  public void injectMembers(MainApplication instance) {
    // The worker factory is set before the worker manager. If a provider throws, the field after
    // it is left unset.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectRiseWorkerManager(instance, riseWorkerManagerProvider.get());
  }

  public static void injectWorkerFactory(MainApplication instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectRiseWorkerManager(MainApplication instance,
      RiseWorkerManager riseWorkerManager) {
    instance.riseWorkerManager = riseWorkerManager;
  }
}

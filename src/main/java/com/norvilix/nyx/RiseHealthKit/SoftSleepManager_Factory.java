package com.norvilix.nyx.RiseHealthKit;

import android.content.Context;

import com.norvilix.nyx.RiseHealthKit.domain.interactors.ActivityTransitionInteractor;
import com.norvilix.nyx.RiseHealthKit.domain.interactors.BatteryStatusInteractor;
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepClassificationInteractor;
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepSegmentInteractor;
import com.norvilix.nyx.RiseHealthKit.domain.interactors.UserActivityInteractor;
import com.norvilix.nyx.RiseHealthKit.droidsleep.DroidSleepAlgorithm;
import com.norvilix.nyx.RiseHealthKit.droidsleep.ScreenSleepAlgorithm;
import com.norvilix.nyx.RiseHealthKit.droidsleepml.DroidSleepModelInference;
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleepAlgorithm;
import com.norvilix.nyx.utilities.RiseLogger;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a SoftSleepManager from fourteen providers. The provider fields, the constructor
 * parameters, create and newInstance all list the dependencies in the same order, and that order
 * must match the SoftSleepManager constructor.
 */
public final class SoftSleepManager_Factory implements Factory<SoftSleepManager> {
  private final Provider<DroidSleepAlgorithm> droidSleepAlgorithmProvider;

  private final Provider<DroidSleepModelInference> droidSleepMLAlgorithmProvider;

  private final Provider<ScreenSleepAlgorithm> screenSleepAlgorithmProvider;

  private final Provider<SoftSleepAlgorithm> softSleepAlgorithmProvider;

  private final Provider<SoftSleepAPI> softSleepAPIProvider;

  private final Provider<UserActivityInteractor> userActivityInteractorProvider;

  private final Provider<SleepSegmentInteractor> sleepSegmentInteractorProvider;

  private final Provider<SleepClassificationInteractor> sleepClassificationInteractorProvider;

  private final Provider<ActivityTransitionInteractor> activityTransitionInteractorProvider;

  private final Provider<BatteryStatusInteractor> batteryStatusInteractorProvider;

  private final Provider<HealthConnectService> healthConnectServiceProvider;

  private final Provider<GoogleFitService> googleFitServiceProvider;

  private final Provider<RiseLogger> loggerProvider;

  private final Provider<Context> contextProvider;

  /**
   * Only stores the providers. Nothing is resolved here, so building the factory creates no
   * dependency and touches no Context.
   */
  public SoftSleepManager_Factory(Provider<DroidSleepAlgorithm> droidSleepAlgorithmProvider,
      Provider<DroidSleepModelInference> droidSleepMLAlgorithmProvider,
      Provider<ScreenSleepAlgorithm> screenSleepAlgorithmProvider,
      Provider<SoftSleepAlgorithm> softSleepAlgorithmProvider,
      Provider<SoftSleepAPI> softSleepAPIProvider,
      Provider<UserActivityInteractor> userActivityInteractorProvider,
      Provider<SleepSegmentInteractor> sleepSegmentInteractorProvider,
      Provider<SleepClassificationInteractor> sleepClassificationInteractorProvider,
      Provider<ActivityTransitionInteractor> activityTransitionInteractorProvider,
      Provider<BatteryStatusInteractor> batteryStatusInteractorProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<GoogleFitService> googleFitServiceProvider, Provider<RiseLogger> loggerProvider,
      Provider<Context> contextProvider) {
    this.droidSleepAlgorithmProvider = droidSleepAlgorithmProvider;
    this.droidSleepMLAlgorithmProvider = droidSleepMLAlgorithmProvider;
    this.screenSleepAlgorithmProvider = screenSleepAlgorithmProvider;
    this.softSleepAlgorithmProvider = softSleepAlgorithmProvider;
    this.softSleepAPIProvider = softSleepAPIProvider;
    this.userActivityInteractorProvider = userActivityInteractorProvider;
    this.sleepSegmentInteractorProvider = sleepSegmentInteractorProvider;
    this.sleepClassificationInteractorProvider = sleepClassificationInteractorProvider;
    this.activityTransitionInteractorProvider = activityTransitionInteractorProvider;
    this.batteryStatusInteractorProvider = batteryStatusInteractorProvider;
    this.healthConnectServiceProvider = healthConnectServiceProvider;
    this.googleFitServiceProvider = googleFitServiceProvider;
    this.loggerProvider = loggerProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Each call resolves every provider again and always constructs a new SoftSleepManager. Whether
   * the dependencies it receives are shared instances is decided by the providers, not here.
   */
  @Override
  public SoftSleepManager get() {
    // Arguments are passed by position. Several share a type family, so swapping two providers of
    // compatible types would still compile but wire the wrong algorithm or interactor.
    return newInstance(droidSleepAlgorithmProvider.get(), droidSleepMLAlgorithmProvider.get(), screenSleepAlgorithmProvider.get(), softSleepAlgorithmProvider.get(), softSleepAPIProvider.get(), userActivityInteractorProvider.get(), sleepSegmentInteractorProvider.get(), sleepClassificationInteractorProvider.get(), activityTransitionInteractorProvider.get(), batteryStatusInteractorProvider.get(), healthConnectServiceProvider.get(), googleFitServiceProvider.get(), loggerProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point that wraps the providers in a factory. It performs no null checks, so a
   * null provider fails only later, when get() is called.
   */
  public static SoftSleepManager_Factory create(
      Provider<DroidSleepAlgorithm> droidSleepAlgorithmProvider,
      Provider<DroidSleepModelInference> droidSleepMLAlgorithmProvider,
      Provider<ScreenSleepAlgorithm> screenSleepAlgorithmProvider,
      Provider<SoftSleepAlgorithm> softSleepAlgorithmProvider,
      Provider<SoftSleepAPI> softSleepAPIProvider,
      Provider<UserActivityInteractor> userActivityInteractorProvider,
      Provider<SleepSegmentInteractor> sleepSegmentInteractorProvider,
      Provider<SleepClassificationInteractor> sleepClassificationInteractorProvider,
      Provider<ActivityTransitionInteractor> activityTransitionInteractorProvider,
      Provider<BatteryStatusInteractor> batteryStatusInteractorProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<GoogleFitService> googleFitServiceProvider, Provider<RiseLogger> loggerProvider,
      Provider<Context> contextProvider) {
    return new SoftSleepManager_Factory(droidSleepAlgorithmProvider, droidSleepMLAlgorithmProvider, screenSleepAlgorithmProvider, softSleepAlgorithmProvider, softSleepAPIProvider, userActivityInteractorProvider, sleepSegmentInteractorProvider, sleepClassificationInteractorProvider, activityTransitionInteractorProvider, batteryStatusInteractorProvider, healthConnectServiceProvider, googleFitServiceProvider, loggerProvider, contextProvider);
  }

  /**
   * Builds directly from already resolved instances, bypassing the providers. Use it where the
   * caller already holds each dependency; the argument order matches get().
   */
  public static SoftSleepManager newInstance(DroidSleepAlgorithm droidSleepAlgorithm,
      DroidSleepModelInference droidSleepMLAlgorithm, ScreenSleepAlgorithm screenSleepAlgorithm,
      SoftSleepAlgorithm softSleepAlgorithm, SoftSleepAPI softSleepAPI,
      UserActivityInteractor userActivityInteractor,
      SleepSegmentInteractor sleepSegmentInteractor,
      SleepClassificationInteractor sleepClassificationInteractor,
      ActivityTransitionInteractor activityTransitionInteractor,
      BatteryStatusInteractor batteryStatusInteractor, HealthConnectService healthConnectService,
      GoogleFitService googleFitService, RiseLogger logger, Context context) {
    return new SoftSleepManager(droidSleepAlgorithm, droidSleepMLAlgorithm, screenSleepAlgorithm, softSleepAlgorithm, softSleepAPI, userActivityInteractor, sleepSegmentInteractor, sleepClassificationInteractor, activityTransitionInteractor, batteryStatusInteractor, healthConnectService, googleFitService, logger, context);
  }
}

package com.norvilix.nyx;

import com.norvilix.nyx.RiseHealthKit.GoogleFitService;
import com.norvilix.nyx.RiseHealthKit.HealthConnectService;
import com.norvilix.nyx.utilities.RiseLogger;
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleRepo;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Assigns MainActivity's four injected fields directly from the providers. Those fields must
 * therefore stay visible to this package and must not be private or final.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<RiseLogger> loggerProvider;

  private final Provider<HealthConnectService> healthConnectServiceProvider;

  private final Provider<GoogleFitService> googleFitServiceProvider;

  private final Provider<EnergyScheduleRepo> energyScheduleRepoProvider;

  public MainActivity_MembersInjector(Provider<RiseLogger> loggerProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<GoogleFitService> googleFitServiceProvider,
      Provider<EnergyScheduleRepo> energyScheduleRepoProvider) {
    this.loggerProvider = loggerProvider;
    this.healthConnectServiceProvider = healthConnectServiceProvider;
    this.googleFitServiceProvider = googleFitServiceProvider;
    this.energyScheduleRepoProvider = energyScheduleRepoProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<RiseLogger> loggerProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<GoogleFitService> googleFitServiceProvider,
      Provider<EnergyScheduleRepo> energyScheduleRepoProvider) {
    return new MainActivity_MembersInjector(loggerProvider, healthConnectServiceProvider, googleFitServiceProvider, energyScheduleRepoProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each provider's get() runs once per call, in this order. If one throws, the fields after it
    // are left as they were.
    injectLogger(instance, loggerProvider.get());
    injectHealthConnectService(instance, healthConnectServiceProvider.get());
    injectGoogleFitService(instance, googleFitServiceProvider.get());
    injectEnergyScheduleRepo(instance, energyScheduleRepoProvider.get());
  }

  /**
   * These static setters let a single field be set to a chosen value without going through the
   * providers.
   */
  public static void injectLogger(MainActivity instance, RiseLogger logger) {
    instance.logger = logger;
  }

  public static void injectHealthConnectService(MainActivity instance,
      HealthConnectService healthConnectService) {
    instance.healthConnectService = healthConnectService;
  }

  public static void injectGoogleFitService(MainActivity instance,
      GoogleFitService googleFitService) {
    instance.googleFitService = googleFitService;
  }

  public static void injectEnergyScheduleRepo(MainActivity instance,
      EnergyScheduleRepo energyScheduleRepo) {
    instance.energyScheduleRepo = energyScheduleRepo;
  }
}

package com.norvilix.nyx;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.norvilix.nyx.RiseHealthKit.RiseHealthKit;
import com.norvilix.nyx.RiseHealthKit.receiver.ActivityTransitionReceiver_GeneratedInjector;
import com.norvilix.nyx.RiseHealthKit.receiver.AndroidSleepReceiver_GeneratedInjector;
import com.norvilix.nyx.RiseHealthKit.receiver.BatteryStatusReceiver_GeneratedInjector;
import com.norvilix.nyx.RiseHealthKit.receiver.UserActivityReceiver_GeneratedInjector;
import com.norvilix.nyx.RiseHealthKit.worker.ActivityTransitionWorker_HiltModule;
import com.norvilix.nyx.RiseHealthKit.worker.QualifiedTrialWorker_HiltModule;
import com.norvilix.nyx.RiseHealthKit.worker.RiseSleepApiWorker_HiltModule;
import com.norvilix.nyx.RiseHealthKit.worker.RiseSoftSleepWorker_HiltModule;
import com.norvilix.nyx.RiseHealthKit.worker.RiseUserActivityCleanupWorker_HiltModule;
import com.norvilix.nyx.RiseHealthKit.worker.SoftSleepBulkWorker_HiltModule;
import com.norvilix.nyx.RiseHealthKit.worker.UserActivityWorker_HiltModule;
import com.norvilix.nyx.alarm.WakeAlarmBootReceiver;
import com.norvilix.nyx.alarm.WakeAlarmReceiver;
import com.norvilix.nyx.bridge.LoggerBridge;
import com.norvilix.nyx.bridge.WakeAlarmBridge;
import com.norvilix.nyx.di.DataModule;
import com.norvilix.nyx.di.LoggingModule;
import com.norvilix.nyx.di.RepositoryModule;
import com.norvilix.nyx.di.ServiceModule;
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleWidget;
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleWidgetReceiver;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Declares the component tree. SingletonC is the root, with ActivityRetainedC and ServiceC as its
 * children. ActivityRetainedC is the parent of ActivityC and ViewModelC. ActivityC is the parent
 * of FragmentC and ViewC, and FragmentC is the parent of ViewWithFragmentC. A child sees every
 * binding of its ancestors.
 */
public final class MainApplication_HiltComponents {
  private MainApplication_HiltComponents() {
  }

  /**
   * Only views created inside a fragment get ViewWithFragmentC, because its builder module is
   * installed here and not in ActivityC.
   */
  @Subcomponent(
      modules = MainApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Implementing MainActivity_GeneratedInjector is the path by which this component fills
   * MainActivity's fields. Removing it removes that path.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          MainApplication_HiltComponents.FragmentCBuilderModule.class,
          MainApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  public static abstract class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * This is the parent of both ActivityC and ViewModelC, so anything scoped here is shared between
   * an activity and its view models and outlives activity recreation. SavedStateHandle comes from
   * the module installed here.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          MainApplication_HiltComponents.ActivityCBuilderModule.class,
          MainApplication_HiltComponents.ViewModelCBuilderModule.class
      }
  )
  public static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * It has no modules of its own, so services see only the bindings inherited from SingletonC.
   */
  @Subcomponent
  public static abstract class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * The same applies to plain views, which inherit from ActivityC.
   */
  @Subcomponent
  public static abstract class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  @Subcomponent
  public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * This is a leaf component. The installed module supplies what the view model factory reads
   * through ViewModelFactoriesEntryPoint.
   */
  @Subcomponent(
      modules = HiltWrapper_HiltViewModelFactory_ViewModelModule.class
  )
  public static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * This is the root component. Each worker's _HiltModule must be listed here for
   * HiltWorkerFactory to build that worker. A worker left out has no binding.
   */
  @Component(
      modules = {
          ActivityTransitionWorker_HiltModule.class,
          ApplicationContextModule.class,
          DataModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          LoggingModule.class,
          MainApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          MainApplication_HiltComponents.ServiceCBuilderModule.class,
          QualifiedTrialWorker_HiltModule.class,
          RepositoryModule.class,
          RiseSleepApiWorker_HiltModule.class,
          RiseSoftSleepWorker_HiltModule.class,
          RiseUserActivityCleanupWorker_HiltModule.class,
          ServiceModule.class,
          SoftSleepBulkWorker_HiltModule.class,
          UserActivityWorker_HiltModule.class
      }
  )
  @Singleton
  public static abstract class SingletonC implements MainApplication_GeneratedInjector, RiseHealthKit.RiseHealthKitEntryPoint, ActivityTransitionReceiver_GeneratedInjector, AndroidSleepReceiver_GeneratedInjector, BatteryStatusReceiver_GeneratedInjector, UserActivityReceiver_GeneratedInjector, WakeAlarmBootReceiver.WakeAlarmBootReceiverEntryPoint, WakeAlarmReceiver.WakeAlarmReceiverEntryPoint, LoggerBridge.LoggerBridgeEntryPoint, WakeAlarmBridge.WakeAlarmBridgeEntryPoint, EnergyScheduleWidget.EnergyScheduleEntryPoint, EnergyScheduleWidgetReceiver.EnergyScheduleWidgetEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  /**
   * Each builder module names one subcomponent, which makes it a child of whichever component
   * installs the module. It also exposes that subcomponent's Builder under the library builder
   * type that the component managers request.
   */
  @dagger.Module(
      subcomponents = MainApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * This only aliases the builder type; no wrapper object is created.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(MainApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = MainApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(MainApplication_HiltComponents.FragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = MainApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(MainApplication_HiltComponents.ViewC.Builder builder);
  }

  @dagger.Module(
      subcomponents = MainApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(MainApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * This module is installed in ActivityRetainedC, which is why ActivityC sits under it rather
   * than directly under SingletonC.
   */
  @dagger.Module(
      subcomponents = MainApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(MainApplication_HiltComponents.ActivityC.Builder builder);
  }

  @dagger.Module(
      subcomponents = MainApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * This module is installed in SingletonC, so every ActivityRetainedC is created from the root.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(MainApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  @dagger.Module(
      subcomponents = MainApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(MainApplication_HiltComponents.ServiceC.Builder builder);
  }
}

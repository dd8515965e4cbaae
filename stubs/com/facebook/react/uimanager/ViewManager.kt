// Stand-in for React Native's ViewManager (react-android): only the type ReactPackage's
// createViewManagers returns. The app has no native views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

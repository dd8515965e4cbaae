// Stand-in for React Native's ReactApplication (react-android): the Application gives its
// ReactNativeHost (here the stand-in host that runs the native modules).
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

package com.norvilix.nyx

import android.os.Looper
import backend.standin.BackendStandIn
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/** The start command (./start): boots the app under Robolectric and calls the module methods given as arguments. */
object Start {
  @JvmStatic
  fun main(args: Array<String>) {
    System.setProperty(CALLS, args.joinToString("\n"))
    val result = JUnitCore().run(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }

  const val CALLS = "nyx.start.calls"
}

/** Each argument is `Module.method [json args]`; run by Start, not by the test suite. */
@RunWith(RobolectricTestRunner::class)
class StartRun {
  @Test
  fun start() {
    // the app's backend URLs go to the local stand-in, never out
    val backend = BackendStandIn.start()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactNativeHost
    host.listener = { println(it) }
    System.getProperty(Start.CALLS).orEmpty().lines().filter { it.isNotBlank() }.forEach { line ->
      val (target, json) = (line.trim().split(Regex("\\s+"), limit = 2) + "[]").take(2)
      val (module, method) = target.split('.', limit = 2)
      host.invoke(module, method, json).await(idle = { shadowOf(Looper.getMainLooper()).idle() })
    }
    backend.stop()
  }
}

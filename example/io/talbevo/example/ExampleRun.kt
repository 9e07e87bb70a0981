/*
 * A forward loop keeps launching whatever the top screen started for a result until nothing new
 * starts. A backward loop then closes the screens from the top down and passes each result to the
 * screen below. The screens list, which pairs each activity with the intent that started it, is
 * what links the two loops.
 */
package io.talbevo.example

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.talbevo.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * Runs HostActivity under Robolectric against the stub server, starts each SDK screen the host's
 * request leads to and prints it, then quits like a user would (back, then yes) and prints what
 * the host gets back. Run: mvn -q test -Dtest=ExampleRun -Dflow=enrollment|recovery
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val server = StubServer(8765, File("target/models").apply { mkdirs() }).start()
        val hostIntent = Intent(app, HostActivity::class.java)
            .putExtra("flow", System.getProperty("flow", "enrollment"))
            .putExtra("enrollment", System.getProperty("enrollment"))
        // setup() runs the host through onCreate, so its SDK request has already started when the
        // loop begins. The host stays at index 0 and receives the last result.
        val screens = mutableListOf<Pair<Activity, Intent>>(Robolectric.buildActivity(HostActivity::class.java, hostIntent).setup().get() to hostIntent)
        while (true) {
            idle()
            val top = screens.last().first
            // Consumes the top screen's next start-for-result; null ends the forward loop.
            val started = shadowOf(top).nextStartedActivityForResult ?: break
            val permissions = shadowOf(top).lastRequestedPermission
            // Requesting permissions starts an intent with this action, so it is answered here
            // instead of being launched as a screen.
            if (permissions != null && started.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                // the user allows what the screen asks for
                shadowOf(app).grantPermissions(*permissions.requestedPermissions)
                // A zero-filled array reports PERMISSION_GRANTED, which is 0, for each requested
                // permission.
                top.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, IntArray(permissions.requestedPermissions.size))
                println("allowed: ${permissions.requestedPermissions.toList()}")
                continue
            }
            val name = app.packageManager.resolveActivity(started.intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent(started.intent)).setup().get()
            // The original intent is kept so that receiveResult can match it to the request when
            // unwinding.
            screens += screen to started.intent
            idle()
            println("showing: ${screen.javaClass.simpleName} ${(screen as? FragmentActivity)?.supportFragmentManager?.let(::fragments)}")
        }
        while (screens.size > 1) {
            val (screen, startIntent) = screens.removeAt(screens.size - 1)
            if (!screen.isFinishing) {
                screen.onBackPressed()
                idle()
                // With no dialog shown, the back press alone has to end the screen.
                ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                idle()
            }
            // Hands the popped screen's result code and data to the screen below, as the system
            // would after finish.
            shadowOf(screens.last().first).receiveResult(startIntent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        idle()
        server.stop()
    }

    /**
     * Depth-first: fragment A holding child B, followed by sibling C, gives [A, B, C].
     */
    private fun fragments(manager: FragmentManager): List<String> =
        manager.fragments.flatMap { listOf(it.javaClass.simpleName) + fragments(it.childFragmentManager) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/*
 * Builds the start intent from the system properties and resolves the class to run, following an
 * activity-alias to its target. It installs the host stores and drives the activity to the visible
 * state. The decor view is then measured, laid out and drawn at a fixed 480×800, and printTexts
 * walks the tree depth first.
 */
package com.veldaren.rocketl

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would: LauncherApp, then the manifest's launcher activity, or the
 * activity named by -Dactivity (with -Daction and -Dextras=key=value,...). Draws the screen to
 * target/screen.png and prints the texts it shows. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as LauncherApp
        HostStores.install()
        // A missing or blank name falls back to the launch intent; a name without a dot is taken
        // as a class in com.veldaren.rocketl.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() }
        val intent = if (name == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setComponent(ComponentName(app.packageName, if (name.contains('.')) name else "com.veldaren.rocketl.$name"))
        System.getProperty("action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        // Items without '=' are skipped, and each value is a String extra split at the first '=':
        // a=b=c gives key a and value b=c. Values cannot hold commas.
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(app.packageManager.resolveActivity(intent, 0)?.activityInfo?.targetActivity ?: intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().visible().get()
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist under the working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${type.name}; screen drawn to target/screen.png; texts shown:")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

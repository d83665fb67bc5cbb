package com.veldaren.rocketl

import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity

/** The launcher activities' base. Its own name, which a push without a link opens, is an alias of MainLauncher in the manifest. */
open class Launcher : AppCompatActivity() {
    /** The launcher's pages. */
    @JvmField val workspace = Workspace()

    companion object {
        /** The launcher activity behind [context], or null. */
        @JvmStatic
        fun getLauncher(context: Context?): Launcher? =
            generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? Launcher }
    }
}

package com.veldaren.rocketl.customcontent

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/** A page of the launcher's workspace left of home; the workspace tells it when it is shown and hidden. */
abstract class RightSwipeContentView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    open fun onContentShown(fromResume: Boolean): Boolean = true

    open fun onContentHidden(): Boolean = true

    /** The launcher hands each activity result to its pages; true when this page took it. */
    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    abstract fun getCustomScreenId(): Long

    abstract fun getType(): String

    /** True when the device navigates with on-screen keys (no hardware back or menu key). */
    fun hasSoftwareKeys(context: Context): Boolean =
        !ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
}

/*
 * Drives the launcher settings screen through its RecyclerView rows and the AlertDialogs those
 * rows open. It checks the values stored in the presenter and the activities, services and
 * overlays each choice starts. Rows are found by label after forcing a measure and layout of the
 * list, and every click is followed by a main-looper drain. Dialogs are answered through the
 * latest shown dialog, so each confirm or pick applies to whatever the previous step opened. Rows
 * hidden by default are put in place with showRows, and the default locale is restored after each
 * test.
 */
package com.veldaren.rocketl.settings

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.animations.AnimationSettingsActivity
import com.veldaren.rocketl.browser.BrowserActivity
import com.veldaren.rocketl.lockscreen.LockScreenService
import com.veldaren.rocketl.lockscreen.LockScreenSetActivity
import com.veldaren.rocketl.views.QuickShortcutOverlayView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsLauncherTest {
    /**
     * These are getters rather than fields, so each use reads the current application and the
     * presenter created after the reset.
     */
    private val app get() = RuntimeEnvironment.getApplication() as LauncherApp
    private val presenter get() = SettingsItemPresenter.getInstance(app)
    /**
     * Captured when the test instance is built, before any test changes the default locale.
     */
    private val locale = Locale.getDefault()

    @Before
    fun freshPresenter() {
        // The singleton keeps the preferences of the application it was first made with.
        SettingsItemPresenter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(intent: Intent = Intent(app, SettingsLauncherActivity::class.java)): Activity =
        Robolectric.buildActivity(SettingsLauncherActivity::class.java, intent).setup().visible().get().also { idle() }

    private fun rows(activity: Activity): List<SettingsItemView> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView_settings_launcher_main)
        // RecyclerView creates child views only during layout, so the list is laid out at 480 by
        // 800 pixels to bind the rows; rows that fall below that height would not be returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) as SettingsItemView }
    }

    private fun texts(activity: Activity) = rows(activity).map { it.getView<TextView>(R.id.textView_settings_item).text.toString() }

    /**
     * Matches by label prefix, because rows such as the search engine add a suffix like ": Yahoo";
     * first throws if no row matches.
     */
    private fun click(activity: Activity, label: Int): SettingsItemView =
        rows(activity).first { it.item.text.startsWith(app.getString(label)) }.also { it.performClick(); idle() }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Clicks the list entry at that position, which for a list-style AlertDialog selects that
     * choice.
     */
    private fun pick(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, position, it.getItemIdAtPosition(position)) }
        idle()
    }

    /**
     * Replaces the whole row list with models for the given labels; these models carry only their
     * text.
     */
    private fun showRows(activity: Activity, vararg labels: Int) =
        (activity.findViewById<RecyclerView>(R.id.recyclerView_settings_launcher_main).adapter as SettingsAdapter)
            .setSettingsRecyclerItems(labels.map { SettingsItemModel().apply { text = app.getString(it) } })

    @Test
    fun mainLauncherOpensSettingsWithTheListRows() {
        val main = Robolectric.buildActivity(MainLauncher::class.java).setup().get()
        // The main launcher's settings icon opens the settings screen, whose default rows are
        // news, search engine with Yahoo, and animations.
        main.findViewById<View>(R.id.launcher_settings).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingsLauncherActivity::class.java.name, started.component!!.className)
        assertEquals(listOf(app.getString(R.string.settings_pref_news), app.getString(R.string.settings_pref_search_engine) + ": Yahoo",
            app.getString(R.string.settings_launcher_animations)), texts(open(started)))
    }

    @Test
    fun aRecreatedScreenShowsOneSettingsList() {
        val controller = Robolectric.buildActivity(SettingsLauncherActivity::class.java).setup()
        controller.recreate()
        idle()
        // After recreate, exactly one SettingsLauncherFragment may be present; adding a fresh one
        // on top of the restored fragment would make two lists.
        assertEquals(1, controller.get().supportFragmentManager.fragments.filterIsInstance<SettingsLauncherFragment>().size)
    }

    @Test
    fun newsAndSearchEngineChangeThroughTheirDialogs() {
        val settings = open()
        // Turning news off takes two confirmations; the screen then finishes and starts the
        // launcher with the disable-news action and an event extra.
        click(settings, R.string.settings_pref_news)
        confirm()
        confirm()
        assertFalse(presenter.isNewsContentEnabled)
        assertTrue(settings.isFinishing)
        val launcher = shadowOf(settings).nextStartedActivity
        assertEquals(MainLauncher::class.java.name, launcher.component!!.className)
        assertEquals("com.myhomescreen.messenger.home.emoji.lite.action.DISABLE_NEWS", launcher.action)
        assertEquals("news_content_disabled", launcher.getStringExtra("extra_event"))

        val again = open()
        // For the search engine, confirming opens the engine list, where entry 1 is Bing; the
        // stored URL, the row label and the toast all update.
        val row = click(again, R.string.settings_pref_search_engine)
        confirm()
        pick(1)
        assertEquals("https://www.bing.com/search?q=", presenter.getEnabledSearchEngine())
        assertEquals(app.getString(R.string.settings_pref_search_engine) + ": Bing", row.getView<TextView>(R.id.textView_settings_item).text.toString())
        assertEquals("Bing is now default Search.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lockscreenTurnsOnWithSwipeOrASetPinAndOff() {
        val settings = open()
        showRows(settings, R.string.settings_pref_lockscreen)
        // A snapshot of the existing bindings, so the one made by enabling the lockscreen can be
        // picked out by difference.
        val before = shadowOf(app).boundServiceConnections.toList()
        click(settings, R.string.settings_pref_lockscreen)
        confirm()
        pick(0) // Swipe
        assertTrue(presenter.isLockscreenEnabled)
        val bound = shadowOf(app).boundServiceConnections - before
        // The swipe mechanism binds one service connection, and turning the lockscreen off unbinds
        // that same connection.
        assertEquals(1, bound.size)

        click(settings, R.string.settings_pref_lockscreen)
        confirm()
        assertFalse(presenter.isLockscreenEnabled)
        assertEquals(bound, shadowOf(app).unboundServiceConnections)

        val row = click(settings, R.string.settings_pref_lockscreen)
        confirm()
        pick(1) // PIN
        // PIN setup goes through LockScreenSetActivity for a result; the calling activity is set
        // before setup, so the screen treats the launch as coming from settings.
        val forResult = shadowOf(settings).nextStartedActivityForResult
        assertEquals(LockScreenSetActivity::class.java.name, forResult.intent.component!!.className)
        val controller = Robolectric.buildActivity(LockScreenSetActivity::class.java, forResult.intent)
        shadowOf(controller.get()).setCallingActivity(ComponentName(app, SettingsLauncherActivity::class.java))
        val setter = controller.setup().get()
        setter.findViewById<EditText>(R.id.lockscreen_code).setText("1234")
        setter.findViewById<View>(R.id.lockscreen_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(setter).resultCode)
        assertEquals("PIN", presenter.unlockMechanism)
        assertTrue(presenter.isLockscreenEnabled)
        // Passing the result back lets the settings screen redraw the row with the lockscreen-on
        // icon.
        shadowOf(settings).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(setter).resultIntent)
        assertEquals(R.drawable.ic_settings_lockscreen_on,
            shadowOf(row.getView<ImageView>(R.id.imageView_settings_item).drawable).createdFromResId)

        // Started by the service, the same screen locks until the PIN is given.
        val lock = Robolectric.buildActivity(LockScreenSetActivity::class.java).setup().get()
        val code = lock.findViewById<EditText>(R.id.lockscreen_code)
        // A wrong code keeps the screen open; only the code stored above, 1234, finishes it.
        code.setText("0000")
        lock.findViewById<View>(R.id.lockscreen_button).performClick()
        assertFalse(lock.isFinishing)
        code.setText("1234")
        lock.findViewById<View>(R.id.lockscreen_button).performClick()
        assertTrue(lock.isFinishing)
    }

    @Test
    fun quickShortcutOverlayTurnsOffAndOn() {
        val settings = open()
        // The window-manager shadow lists the views added as overlay windows.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        showRows(settings, R.string.settings_pref_quick_shortcut)
        // The overlay starts enabled: the first confirm turns it off, the second turns it back on
        // and adds exactly one overlay labeled with the app name, and the third removes it.
        click(settings, R.string.settings_pref_quick_shortcut)
        confirm()
        assertFalse(presenter.isQuickShortcutOverlayEnabled)
        click(settings, R.string.settings_pref_quick_shortcut)
        confirm()
        assertTrue(presenter.isQuickShortcutOverlayEnabled)
        val overlay = windows.views.filterIsInstance<QuickShortcutOverlayView>().single()
        assertEquals(app.getString(R.string.app_name), (overlay.getChildAt(0) as TextView).text.toString())
        click(settings, R.string.settings_pref_quick_shortcut)
        confirm()
        assertTrue(windows.views.none { it is QuickShortcutOverlayView })
    }

    @Test
    fun privacyConsentIsGrantedThenTheListShowsRevoke() {
        // With a German default locale, the grant-consent row appears; after granting, the list
        // shows the revoke row instead.
        Locale.setDefault(Locale.GERMANY)
        val settings = open()
        assertTrue(texts(settings).contains(app.getString(R.string.settings_pref_gdpr_consent_grant)))
        click(settings, R.string.settings_pref_gdpr_consent_grant)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(texts(settings).contains(app.getString(R.string.settings_pref_gdpr_consent_revoke)))
    }

    @Test
    fun rowsThatOpenAScreen() {
        val settings = open()
        // The animations screen lists four weather options; picking the second stores Snowy, and
        // reopening the screen shows a check on that row only.
        click(settings, R.string.settings_launcher_animations)
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(AnimationSettingsActivity::class.java.name, started.component!!.className)
        // It lists the weather animations and keeps the one picked, checked when it opens again.
        val animations = Robolectric.buildActivity(AnimationSettingsActivity::class.java, started).setup().get()
        assertEquals(listOf("Rainy", "Snowy", "Sunny", "Cloudy"), texts(animations))
        rows(animations)[1].performClick()
        assertEquals("Snowy", presenter.weatherAnimation)
        val checked = rows(Robolectric.buildActivity(AnimationSettingsActivity::class.java, started).setup().get())
            .map { row -> row.getView<ImageView>(R.id.imageView_settings_item).drawable?.let { shadowOf(it).createdFromResId } }
        assertEquals(listOf(null, R.drawable.ic_check, null, null), checked)
        // The browser screen opens through its custom action with a URL as data, and it loads that
        // URL into the WebView placed first in its content view.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java,
            Intent("com.myhomescreen.messenger.home.emoji.lite.action.BROWSER", android.net.Uri.parse("https://help.example/faq.html"))).setup().get()
        assertEquals("https://help.example/faq.html", shadowOf(browser.window.decorView.findViewById<View>(android.R.id.content)
            .let { (it as android.view.ViewGroup).getChildAt(0) as WebView }).lastLoadedUrl)
    }
}

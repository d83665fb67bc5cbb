package com.veldaren.rocketl.customcontent.sms.customizetheme

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment
import com.veldaren.rocketl.settings.SettingsItemPresenter

/** The chat theme screen: a preview and the text-size list; a tapped size is saved from the save bar. */
open class CustomizeThemeActivity : AppCompatActivity() {
    private lateinit var sizeAdapter: SizeSelectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customize_theme)
        CustomThemeUtility(this)
        sizeAdapter = SizeSelectionAdapter(this, CustomThemeUtility.Companion.Size.values().toList(), CustomThemeUtility.currentSize)
        findViewById<RecyclerView>(R.id.customize_size_rv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = sizeAdapter
        }
        setPreviewTextSize(CustomThemeUtility.currentSize)
        findViewById<View>(R.id.customize_save_btn).setOnClickListener { saveSize() }
    }

    fun setPreviewTextSize(size: CustomThemeUtility.Companion.Size) =
        findViewById<TextView>(R.id.customize_preview_tv).setTextSize(TypedValue.COMPLEX_UNIT_SP, size.fontSize)

    /** The save bar shows while the tapped size differs from the saved one. */
    fun showOrHideSaveBar() {
        findViewById<View>(R.id.customize_save_btn).visibility =
            if (sizeAdapter.mayApplySize != sizeAdapter.appliedSize) View.VISIBLE else View.GONE
    }

    /** A premium size is saved only once premium is bought; until then the premium offer shows. */
    private fun saveSize() {
        if (sizeAdapter.isMayApplySizePremium && !SettingsItemPresenter.getInstance(this).isIapPurchased) {
            IapPremiumFragment.create(Placement.SMS_CHAT, IAPOrigin.CHAT, IapPremiumFragment.SecondPromptType.NONE)
                .show(supportFragmentManager, "Iap")
            return
        }
        sizeAdapter.confirmMayApplySize()
        CustomThemeUtility.saveSize(this, sizeAdapter.appliedSize)
        showOrHideSaveBar()
    }
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

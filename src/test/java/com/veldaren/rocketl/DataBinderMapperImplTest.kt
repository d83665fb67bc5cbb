/*
 * Tests the generated data-binding mapper and binding classes under Robolectric: inflating into a
 * parent, resolving every registered tag both ways, picking the Portuguese variant under the pt
 * qualifier, and refusing roots whose tag is missing or belongs to another layout. The mapper's
 * tag map is the private sKeys of the nested InnerLayoutIdLookup, read by reflection.
 */
package com.veldaren.rocketl

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.databinding.ItemIapSubscriptionDiscountBinding
import com.veldaren.rocketl.databinding.ItemIapSubscriptionDiscountBindingImpl
import com.veldaren.rocketl.databinding.ViewEmojiUnlimitedBannerBinding
import com.veldaren.rocketl.databinding.ViewEmojiUnlimitedBannerBindingImpl
import com.veldaren.rocketl.databinding.ViewEmojiUnlimitedBannerBindingPtImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DataBinderMapperImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(app)
    private val mapper = DataBinderMapperImpl()

    @Test
    fun inflateBindsTheViewsOfTheLayoutAttachedToItsParent() {
        val parent = FrameLayout(app)
        val binding = ItemIapSubscriptionDiscountBinding.inflate(inflater, parent, true)
        assertTrue(binding is ItemIapSubscriptionDiscountBindingImpl)
        // With attachToParent true the root becomes the parent's first child, and the binding's
        // root is that same view.
        assertSame(parent.getChildAt(0), binding.root)
        assertEquals(R.id.priceText, binding.priceText.id)
        assertEquals(R.id.offerDot, binding.offerDot.id)
        assertSame(binding.rootCard, binding.subscriptionConstraintRoot.parent)
    }

    @Test
    fun everyTagOfTheMapperResolvesByIdAndByTag() {
        // The $ reaches the nested class; sKeys is a private static field, hence isAccessible and
        // get(null).
        val lookup = Class.forName("com.veldaren.rocketl.DataBinderMapperImpl\$InnerLayoutIdLookup").getDeclaredField("sKeys")
        lookup.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val tags = lookup.get(null) as Map<String, Int>
        for ((tag, layoutId) in tags) {
            val root = inflater.inflate(layoutId, FrameLayout(app), false)
            // Keys look like layout/item_sticker_0, and several folders can map to one layout id
            // (see the layout-pt key below), so the inflated root's tag is compared only after the
            // slash.
            assertEquals(tag.substringAfter('/'), (root.tag as String).substringAfter('/'))
            // getDataBinder goes by the root's tag, so the root gets the exact key under test
            // before the binder is asked for.
            root.tag = tag
            assertEquals(tag, layoutId, mapper.getLayoutId(tag))
            assertSame(tag, root, mapper.getDataBinder(null, root, layoutId).root)
        }
        assertEquals(68, tags.size)
        assertEquals(R.layout.view_emoji_unlimited_banner, mapper.getLayoutId("layout-pt/view_emoji_unlimited_banner_0"))
        // An unknown tag yields 0, not an exception.
        assertEquals(0, mapper.getLayoutId("layout/no_such_layout_0"))
        assertEquals("adUnit", mapper.convertBrIdToString(1))
    }

    @Test
    @Config(qualifiers = "pt")
    fun portugueseBannerGetsItsVariantBinding() {
        val binding = ViewEmojiUnlimitedBannerBinding.inflate(inflater, null, false)
        assertTrue(binding is ViewEmojiUnlimitedBannerBindingPtImpl)
        assertSame(binding.root, binding.bannerRoot)
        assertEquals(R.id.bannerHeaderText, binding.bannerHeaderText.id)
        assertEquals(R.id.bannerCloseBtn, binding.bannerCloseBtn.id)
    }

    @Test
    fun rootsWithoutTheLayoutsTagAreRejected() {
        val banner = R.layout.view_emoji_unlimited_banner
        // Without the pt qualifier the same layout binds to the plain Impl class.
        assertTrue(ViewEmojiUnlimitedBannerBinding.inflate(inflater, null, false) is ViewEmojiUnlimitedBannerBindingImpl)
        val root = FrameLayout(app)
        // No tag throws; another layout's tag throws IllegalArgumentException; activity_iap_push
        // with that same tag gives null instead.
        assertThrows(RuntimeException::class.java) { mapper.getDataBinder(null, root, banner) }
        root.tag = "layout/item_sticker_0"
        assertThrows(IllegalArgumentException::class.java) { mapper.getDataBinder(null, root, banner) }
        assertNull(mapper.getDataBinder(null, root, R.layout.activity_iap_push))
    }
}

/*
 * Tests each ApiWrappers method in a single Robolectric test. The BitmapFactory.Options setters
 * must store the exact object passed in, and the factories must build objects set up from their
 * arguments.
 */
package com.google.android.gms.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiWrappersTest {
    @Test
    fun platformWrappersDoWhatTheyName() {
        val options = BitmapFactory.Options()
        val srgb = ColorSpace.get(ColorSpace.Named.SRGB)
        ApiWrappers.setInPreferredColorSpace(options, srgb)
        assertSame(srgb, options.inPreferredColorSpace)
        ApiWrappers.setOutColorSpace(options, srgb)
        assertSame(srgb, options.outColorSpace)
        ApiWrappers.setOutConfig(options, Bitmap.Config.RGB_565)
        assertEquals(Bitmap.Config.RGB_565, options.outConfig)

        // reverseOrder turns the queue into a max-heap, so after adding 1, 3 and 2, poll returns
        // 3.
        val queue = ApiWrappers.newPriorityQueue(Comparator.reverseOrder<Int>())
        queue.addAll(listOf(1, 3, 2))
        assertEquals(3, queue.poll())

        assertTrue(ApiWrappers.newResourcesLoader().providers.isEmpty())
        val parent = javaClass.classLoader
        // Even with an empty dexPath, the loader must keep the given loader as its parent.
        assertSame(parent, ApiWrappers.newDelegateLastClassLoader("", parent).parent)
    }
}

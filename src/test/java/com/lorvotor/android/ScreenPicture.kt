/*
 * Renders the activity's window for pixel checks and saved pictures.
 */
package com.lorvotor.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/** Draws the whole window into a bitmap; needs Robolectric's native graphics. */
fun Activity.drawScreen(): Bitmap {
    val view = window.decorView
    // createBitmap rejects zero sizes, so the window must already be laid out.
    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(picture))
    return picture
}

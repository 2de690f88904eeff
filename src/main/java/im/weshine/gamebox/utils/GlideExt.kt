/*
 * Loads an image URL or resource into an ImageView through Glide, applying either rounded corners
 * or a circle crop. Some variants also show a placeholder while loading. The shared RequestOptions
 * are built once at file level and reused by every call.
 */
package im.weshine.gamebox.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import im.weshine.gamebox.R

/**
 * This fixed corner radius of 35 is used by the overloads that take no radius.
 */
private val cornerOptions =
    RequestOptions.bitmapTransform(RoundedCorners(35))
private val circleOptions = RequestOptions.circleCropTransform()

/**
 * Builds new options on each call so the caller sets the radius, and shows no placeholder.
 */
fun Context.corner(url: String, view: ImageView, corner: Int) {
    Glide.with(this)
        .load(url)
        .apply(RequestOptions.bitmapTransform(RoundedCorners(corner)))
        .into(view)
}


fun Context.corner(url: String, view: ImageView) {
    Glide.with(this)
        .load(url)
        .placeholder(R.mipmap.ic_home_place_holder)
        .apply(cornerOptions)
        .into(view)
}

fun Context.corner(resourceId: Int, view: ImageView) {
    Glide.with(this)
        .load(resourceId)
        .apply(cornerOptions)
        .into(view)
}

fun Context.circle(url: String, view: ImageView) {
    Glide.with(this)
        .load(url)
        .apply(circleOptions)
        .into(view)
}

fun Context.circle(resourceId: Int, view: ImageView) {
    Glide.with(this)
        .load(resourceId)
        .apply(circleOptions)
        .into(view)
}

/**
 * This radius of 24 is used only by fitWidth. Unlike the other options it is public.
 */
val widthOptions =
    RequestOptions.bitmapTransform(RoundedCorners(24))

fun Context.fitWidth(url: String, view: ImageView) {
    Glide.with(this)
        .load(url)
        .placeholder(R.mipmap.ic_home_place_holder)
        .apply(widthOptions)
        .into(view)
}

/**
 * Same as the URL corner overload but with the large placeholder image.
 */
fun Context.cornerLPH(url: String, view: ImageView) {
    Glide.with(this)
        .load(url)
        .placeholder(R.mipmap.ic_large_place_holder)
        .apply(cornerOptions)
        .into(view)
}

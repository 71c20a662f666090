package com.sylaria.aitunes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** The genre pictures shipped with the app (drawable genre_<key>), decoded once. */
object GenreArt {
    private val cache = HashMap<String, Bitmap>()

    /** Null when the genre has no picture; callers then show the genre's colour. */
    fun load(context: Context, genreKey: String): Bitmap? {
        cache[genreKey]?.let { return it }
        val res = context.resources
        val id = res.getIdentifier("genre_$genreKey", "drawable", context.packageName)
        if (id == 0) return null
        return BitmapFactory.decodeResource(res, id)?.also { cache[genreKey] = it }
    }
}

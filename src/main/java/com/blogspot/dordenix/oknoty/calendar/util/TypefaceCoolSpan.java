package com.blogspot.dordenix.oknoty.calendar.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Applies a typeface from assets/fonts both when measuring and when drawing, so measured widths
 * match drawn glyphs.
 */
public class TypefaceCoolSpan extends MetricAffectingSpan {
	
	/** An <code>LruCache</code> for previously loaded typefaces. */
	static LruCache<String, Typeface> sTypefaceCache =
		new LruCache<String, Typeface>(12);

	private Typeface mTypeface;

	/**
	 * Constructor that builds a TypefaceCoolSpan from the font file with
	 * given <code>typefaceName</code>.
	 *
	 * <p>Font files are searched for in the "assets/fonts" subdirectory of the app's
	 * main assets dir.  For example, to find the font definition for the typeface
	 * ExoticaBold.ttf, the file "assets/fonts/ExoticaBold.ttf" should be used.
	 *
	 * @param context The application's <code>Context</code>.
	 * @param typefaceName The name of the font resource, including the .ttf
	 * extension.
	 */
	public TypefaceCoolSpan(Context context, String typefaceName) {
		super();

		// Attempt to load the Typeface from the application's cache.
		mTypeface = sTypefaceCache.get(typefaceName);

		// The cache is shared by all spans and keyed by file name; it holds 12 typefaces before
		// evicting the least recently used.
		if (mTypeface == null) {
			// Didn't get a cache hit, so need to load the font from the assets
			mTypeface = Typeface.createFromAsset(
					context.getApplicationContext().getAssets(),
					String.format("fonts/%s", typefaceName));

			// Save that font in the cache
			sTypefaceCache.put(typefaceName, mTypeface);
		}
	}
	
	/**
	 * The returned Typeface may be shared with other spans through the cache.
	 */
	public Typeface get() {
		return mTypeface;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
	  p.setTypeface(mTypeface);
	  p.setTextSize(p.getTextSize());
	  // OR keeps the paint's existing flags and adds subpixel positioning.
	  p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setTextSize(tp.getTextSize());
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}

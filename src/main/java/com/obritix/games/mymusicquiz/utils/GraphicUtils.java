package com.obritix.games.mymusicquiz.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.obritix.games.mymusicquiz.activities.BaseActivity;

import java.io.InputStream;

/**
 * Utility class for graphics management
 * 
 */
public class GraphicUtils {

	/**
	 * Decrease the bitmap rendered size according to <code>reqWidth</code> and <code>reqHeight</code>.
	 * <p>
	 * These parameters could be useful for prevent error :<br>
	 * <i>java.lang.OutOfMemoryError: bitmap size exceeds VM budget</i>
	 * 
	 * @param context The Context
	 * @param resId The drawable resource to open
	 * @param reqWidth The requested width (in pixel) 
	 * @param reqHeight The requested height (in pixel)
	 * @param factor The multiplier applied to the computed sample size
	 * @return The converted BitmapDrawable of the specified drawable resource
	 */
	public static BitmapDrawable decodeImage(Context context, int resId, int reqWidth, int reqHeight, int factor) {
		BitmapDrawable bitmapDrawable = null;
		try {
			// First decode with inJustDecodeBounds = true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only outWidth and outHeight and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), resId, options);

			int inSampleSize = 1;
			int h = options.outHeight;
			int w = options.outWidth;
			// The ratio of the shorter side is used: a 1200x800 image with 400x400 requested gives
			// round(800/400) = 2, and factor 2 makes it 4, so about 300x200 is decoded.
			// BitmapFactory treats a sample size below 1 as 1.
			if(h > reqHeight || w > reqWidth) {
				if(w > h) {
					inSampleSize = Math.round((float)h/(float)reqHeight);
				} else {
					inSampleSize = Math.round((float)w/(float)reqWidth);
				}
			}
            options.inSampleSize = inSampleSize*factor;
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // Decode bitmap
            Bitmap resizedBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            // Any failure is swallowed, so callers get null instead of an exception.
            bitmapDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
		} catch(Exception e) {
		}
		return bitmapDrawable;
	}
	
	/**
	 * Decrease the bitmap rendered size according to <code>reqWidth</code> and <code>reqHeight</code>.
	 * <p>
	 * These parameters could be useful for prevent error :<br>
	 * <i>java.lang.OutOfMemoryError: bitmap size exceeds VM budget</i>
	 * 
	 * @param context The Context
	 * @param uri The drawable resource URI to open
	 * @param reqWidth The requested width (in pixel) 
	 * @param reqHeight The requested height (in pixel)
	 * @param factor The multiplier applied to the computed sample size
	 * @return The converted BitmapDrawable of the specified drawable resource
	 */
	public static BitmapDrawable decodeImage(Context context, Uri uri, int reqWidth, int reqHeight, int factor) {
		BitmapDrawable bitmapDrawable = null;
		try {
			// First decode with inJustDecodeBounds = true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream bounds = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();

			int inSampleSize = 1;
			int h = options.outHeight;
			int w = options.outWidth;
			// Same sample-size rule as the resource variant above.
			if(h > reqHeight || w > reqWidth) {
				if(w > h) {
					inSampleSize = Math.round((float)h/(float)reqHeight);
				} else {
					inSampleSize = Math.round((float)w/(float)reqWidth);
				}
			}
            options.inSampleSize = inSampleSize*factor;
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // Decode bitmap
            InputStream is = context.getContentResolver().openInputStream(uri);
            Bitmap resizedBitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            bitmapDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);			
		} catch(Exception e) {
		}
		return bitmapDrawable;
	}

	/**
	 * Set the background of the view
	 * 
	 * @param view
	 * @param drawable
	 */
	@SuppressLint("NewApi") public static void setBackgroundDrawable(View view, Drawable drawable) {
		// setBackground() exists only from JELLY_BEAN (API 16); older versions use the deprecated
		// setBackgroundDrawable().
		if (BaseActivity.getApiVersion() < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}
	
	/**
	 * Set the drawable object of the view
	 * 
	 * @param view
	 * @param drawable
	 */
	@SuppressWarnings("deprecation")
	public static void setDrawable(View view, Drawable drawable) {
		// ImageViews get the drawable as content; every other view gets it as background.
		if(view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		} else {
			setBackgroundDrawable(view, drawable);
		}
	}

	/**
	 * Set the background of the view
	 * 
	 * @param view The view
	 * @param context The Context
	 * @param id The drawable resource to open
	 * @param reqWidth The requested width (in pixel) 
	 * @param reqHeight The requested height (in pixel)
	 * @param factor The multiplier applied to the computed sample size
	 */
	@SuppressLint("NewApi") public static void setBackgroundResource(View view, Context context, int id, int reqWidth, int reqHeight, int factor) {
		if (BaseActivity.getApiVersion() < Build.VERSION_CODES.JELLY_BEAN) {
			// decodeImage() returns null on failure, and that removes the view's background.
			view.setBackgroundDrawable(decodeImage(context, id, reqWidth, reqHeight, factor));
		} else {
			view.setBackground(decodeImage(context, id, reqWidth, reqHeight, factor));
		}
	}
	
	/**
	 * Set the background of the view
	 * 
	 * @param view The view
	 * @param id The drawable resource to open
	 */
	public static void setBackgroundResource(View view, int id) {
		view.setBackgroundResource(id);
	}
	
	/**
	 * Sets a drawable as the content of this ImageView
	 * 
	 * @param view
	 * @param resId The resource identifier of the drawable
	 */
	@SuppressWarnings("deprecation")
	public static void setResource(View view, int resId) {
		if(view instanceof ImageView) {
			((ImageView) view).setImageResource(resId);
		} else {
			setBackgroundResource(view, resId);
		}
	}
	
	/**
	 * Optional value: Indicates the view's alpha value, ranging from 0.0 (fully transparent) to 1.0 (fully opaque). 
	 * 
	 * @param view
	 * @param alpha
	 * @see View#setAlpha
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setAlpha(View view, float alpha){
		// setAlpha() exists only from HONEYCOMB. Older versions use a zero-length animation with
		// fillAfter, so the alpha stays after it ends.
		if(BaseActivity.getApiVersion() >= Build.VERSION_CODES.HONEYCOMB){
			view.setAlpha(alpha);
		} else{
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}
	
	/**
	 * Gets the {@link Drawable} for a specific drawable file
	 * 
	 * @param id
	 * @return The Drawable for the specified drawable file
	 */
	public static Drawable getDrawableFromResource(int id) {
		Drawable img = ContextCompat.getDrawable(BaseActivity.getContext(), id);
		// Bounds are required wherever the drawable is used through setCompoundDrawables() or in
		// an HTML span; without them it draws at zero size.
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		return img;
	}
	
	/**
	 * Gets the {@link Drawable} for a specific drawable file
	 * 
	 * @param id
	 * @param dim
	 * @return The Drawable for the specified drawable file
	 */
	public static Drawable getDrawableFromResource(int id, int dim) {
		Drawable img = ContextCompat.getDrawable(BaseActivity.getContext(), id);
		// Always dim x dim, so a drawable that isn't square is stretched.
		img.setBounds(0, 0, dim, dim);
		return img;
	}
	
	/**
	 * Change the bitmap of the layer of the DrawableContainer
	 * 
	 * @param bitmapLayerId The unique identifier by which this child drawable can be retrieved
	 * @param resIdPressed The drawable resource ID
	 * @param resIdNormal The drawable resource ID
	 * @param pressedSize The size (in pixel), 0 to keep the original size
	 * @param normalSize The size (in pixel), 0 to keep the original size
	 */
	@SuppressWarnings("deprecation")
	public static void changeDrawableContainerBitmap(View view, int bitmapLayerId, int resIdPressed, int resIdNormal, int pressedSize, int normalSize) {
		Drawable dc = view.getBackground();
		if(dc instanceof DrawableContainer) {
			DrawableContainer d = (DrawableContainer)view.getBackground();
			Drawable.ConstantState s = d.getConstantState();
			if(s instanceof DrawableContainer.DrawableContainerState) {
				DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState)d.getConstantState();
				Drawable[] drawableList = containerState.getChildren();
				Resources res = BaseActivity.getActivityResources();
				for(Drawable child : drawableList) {
					if(child != null) {
						// Every non-null child must be a LayerDrawable; any other type throws
						// ClassCastException.
						LayerDrawable layerDrawable = (LayerDrawable) child;
						int[] stateSet = layerDrawable.getState();
						BitmapDrawable bitmapDrawable = null;
						// A child whose current state array is empty gets the pressed bitmap; any
						// other child gets the normal one. A resource id of 0 or less leaves that
						// child's layer as it is.
						if(stateSet.length == 0) {
							if(resIdPressed > 0) {
								Bitmap b = BitmapFactory.decodeResource(res, resIdPressed);
								if(pressedSize > 0) {
									// Scaled to a square of the given size; 0 keeps the decoded
									// size.
									b = Bitmap.createScaledBitmap(b, pressedSize, pressedSize, true);
								}
								bitmapDrawable = new BitmapDrawable(res, b);
								// CLAMP repeats the edge pixels instead of tiling the bitmap when
								// the layer is larger than the bitmap.
								bitmapDrawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							}
						} else {
							if(resIdNormal > 0) {
								Bitmap b = BitmapFactory.decodeResource(res, resIdNormal);
								if(normalSize > 0) {
									b = Bitmap.createScaledBitmap(b, normalSize, normalSize, true);
								}
								bitmapDrawable = new BitmapDrawable(res, b);
								bitmapDrawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							}
						}
						if(bitmapDrawable != null) {
							layerDrawable.setDrawableByLayerId(bitmapLayerId, bitmapDrawable);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Change the bitmap of the layer of the DrawableContainer
	 * 
	 * @param bitmapLayerId The unique identifier by which this child drawable can be retrieved
	 * @param resIdPressed The drawable resource ID 
	 * @param resIdNormal The drawable resource ID
	 */
	public static void changeDrawableContainerBitmap(View view, int bitmapLayerId, int resIdPressed, int resIdNormal) {
		changeDrawableContainerBitmap(view, bitmapLayerId, resIdPressed, resIdNormal, 0, 0);
	}

	/**
	 * Change the bitmap of the layer of the DrawableContainer
	 * 
	 * @param bitmapLayerId The unique identifier by which this child drawable can be retrieved
	 * @param resId The drawable resource ID 
	 */
	public static void changeDrawableContainerBitmap(View view, int bitmapLayerId, int resId) {
		changeDrawableContainerBitmap(view, bitmapLayerId, resId, resId, 0, 0);
	}
	
	/**
	 * Returns a bitmap with new text 
	 * 
	 * @param source The source bitmap
	 * @param text	The text
	 * @param startPercentX The percentage distance from x axis
	 * @param startPercentY The percentage distance from y axis
	 * @param textColor The color of the text
	 * @param textSizeDp The size of the text (in density-independent pixel) 
	 * @param typeface	The typeface
	 * @return The resulting bitmap
	 */
	public static Bitmap drawTextOnBitmap(Bitmap source, String text, float startPercentX, float startPercentY, int textColor, float textSizeDp, Typeface typeface){
		Bitmap.Config bitmapConfig = source.getConfig();
		if(bitmapConfig == null){
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// Drawing needs a mutable bitmap, so text goes onto a mutable copy and source is left
		// untouched. getConfig() can be null, and ARGB_8888 is the fallback then.
		Bitmap bitmap = source.copy(bitmapConfig, true);

		float scale = BaseActivity.getActivityResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor);
		paint.setFakeBoldText(true);
		// Converts dp to pixels and truncates: 14 dp at density 2.0 gives 28 px.
		paint.setTextSize((int)(textSizeDp * scale));

		if(typeface != null) {
			paint.setTypeface(typeface);
		}

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// The percentages are fractions from 0 to 1. With width 200, text width 60 and X 0.5, the
		// text starts at 70 and is centered. Y is the baseline: with height 100, text height 20
		// and Y 0.5, the baseline sits at 60, so the text spans about 40 to 60.
		float originX = (bitmap.getWidth() - bounds.width()) * startPercentX;
		float originY = (bitmap.getHeight() + bounds.height()) * startPercentY;

		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text, originX, originY, paint);
		return bitmap;
	}
	
	/**
	 * Returns a bitmap with new text 
	 * 
	 * @param source The source bitmap
	 * @param text	The text
	 * @param startPercentX The percentage distance from x axis
	 * @param startPercentY The percentage distance from y axis
	 * @param textColor The color of the text
	 * @param textSizeDp The size of the text (in density-independent pixel) 
	 * @return The resulting bitmap
	 */
	public static Bitmap drawTextOnBitmap(Bitmap source, String text, float startPercentX, float startPercentY, int textColor, float textSizeDp){
		return drawTextOnBitmap(source, text, startPercentX, startPercentY, textColor, textSizeDp, null);
	}
	
	/**
	 * @return The default maximum size of the image in a {@link HtmlImageGetter}
	 */
	public static int getDefalutHtmlImageGetterImageSize() {
		return (BaseActivity.isTablet()) ? 40 : 80;
	}

	/**
	 * Create HTML code for an image
	 * 
	 * @param resName The res name
	 * @return The HTML code for the image
	 */
	public static String getHtmlImg(String resName) {
		// resName is inserted as is, so it must not contain a single quote.
		return "<img src='" + resName + "'/>";
	}

	/**
	 * ImageGetter for TextView and HTML code 
	 */
	public static class HtmlImageGetter implements Html.ImageGetter {

		/** The maximum size of the image (in pixel), if 0 size is not applied */
		private int imageSize = 0;

		/**
		 * Class constructor
		 */
		public HtmlImageGetter() {
			this.imageSize = 0;
		}
		
		/**
		 * Class constructor
		 * 
		 * @param imageSize The maximum size of the image (in pixel)
		 */
		public HtmlImageGetter(int imageSize) {
			this.imageSize = imageSize;
		}

		/**
		 * This method is called when the HTML parser encounters an <img> tag.
		 * The source argument is the drawable resource name specified in the <img> tag, 
		 * as in:
		 * <code>&lt;img src='source'/&gt;</code>
		 * 
		 * @param source The value of the <img> attribute named 'src'
		 */
		@Override
		public Drawable getDrawable(String source) {
			Context context = BaseActivity.getContext();
			// Looks in the app's drawables first and then in the platform's "android" package; an
			// id of 0 means not found, and null is returned then.
			int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
			if(id == 0) {
				id = context.getResources().getIdentifier(source, "drawable", "android");
			}
			Drawable d = null;
			if(id != 0) {
				d = ContextCompat.getDrawable(context, id);
				if(imageSize > 0) {
					// The width becomes exactly imageSize and the height keeps the ratio, so
					// smaller images are enlarged too: 160x120 with imageSize 80 gives mul 0.5 and
					// 80x60.
					float mul = imageSize / (float)d.getIntrinsicWidth();
					int width = (int) (d.getIntrinsicWidth()*mul);
					int height = (int) (d.getIntrinsicHeight()*mul);
					d = new ScaleDrawable(d, 0, mul, mul).getDrawable();
					// These bounds decide the displayed size.
					d.setBounds(0, 0, width, height);
				} else {
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());					
				}
			}
			return d;
		}		
		
	}
	
}

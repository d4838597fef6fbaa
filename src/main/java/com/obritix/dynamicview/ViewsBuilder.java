/*
 * Turns a tree of AbstractView and AbstractElement descriptions into nested Android LinearLayouts
 * and widgets. buildView picks a directional, table or linear layout from the view's preferred
 * disposition, and each of these builders passes every child to buildComponent, which calls
 * buildView again for nested views or buildElement for leaf widgets. Each built widget is linked
 * back to its description through its id, its tag and setView. The static context, typeface and
 * text size are shared by every build; initialize must run before any default margin or padding is
 * resolved. The remaining helpers size quiz widgets from the screen size that BaseActivity
 * reports.
 */
package com.obritix.dynamicview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obritix.dynamicview.AbstractView.enumDisposition;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;

import java.util.List;

public class ViewsBuilder {
	
	protected static final String TAG = ViewsBuilder.class.getCanonicalName();
	
	/**
	 * Set by initialize and used only to resolve dimension resources; the builders create widgets
	 * with the Context passed to them, not this one.
	 */
	protected static Context context;
	
	/**
	 * When non-null, applied to every text element and to every button that has text.
	 */
	protected static Typeface typeface;
	/**
	 * Fallback text size in sp, used when an element's own size is not positive; a value of 0 or
	 * less leaves the widget's default size.
	 */
	protected static float textSize = 16;
	
	public static void initialize(Context context) {
		ViewsBuilder.context = context;
	}
	
	public static void setTypeface(Typeface typeface) {
		ViewsBuilder.typeface = typeface;
	}
	
	public static void setTextSize(float textSize) {
		ViewsBuilder.textSize = textSize;
	}
	
	/**
	 * Entry point for composite descriptions, also reached recursively through buildComponent. Any
	 * disposition other than DIRECTIONAL or TABLE, including LINEAR_VERTICAL, goes to
	 * buildLinearView.
	 */
	public static View buildView(AbstractView view, Context context) {
		View v;
		if (view.getPreferredDisposition().equals(enumDisposition.DIRECTIONAL)) {
			v = buildDirectionalView(view, context);
		}
		else if (view.getPreferredDisposition().equals(enumDisposition.TABLE)) {
			v = buildTableView(view, context);
		}
		else {
			v = buildLinearView(view, context);
		}
		v.setId(view.getIdentifier());
		v.setTag(view);
		v.setVisibility(view.getVisibility());
		view.setView(v);
		// The new params take the built layout's width and height so that the view's own margins
		// can be applied on top.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(v.getLayoutParams());
		int[] mar = view.getMargins();
		// Margin arrays are read as left, top, right, bottom, the setMargins order; a null array
		// leaves all margins at zero.
		if (mar != null) {
			lp.setMargins(mar[0], mar[1], mar[2], mar[3]);
		}
		v.setLayoutParams(lp);
		return v;
	}
	
	/**
	 * Lays out children in one row (LINEAR_HORIZONTAL) or one column (any other disposition). On
	 * the main axis the fill flag wins, then an explicit size, then wrap. Across it, an explicit
	 * size wins, else a row wraps and a column matches its parent. Example: a filled horizontal
	 * view with three children that give no width assigns each child width 0 and weight 1/3, so
	 * the row splits into equal thirds.
	 */
	private static View buildLinearView(AbstractView view, Context context) {
		LinearLayout layout = new LinearLayout(context);
		int lpWidth;
		int lpHeight;
		// A width or height of 0 means unset and falls through to the layout constants below.
		int width = view.getWidth();
		int height = view.getHeight();
		// Orientation and own size depend on the preferred disposition
		if (view.getPreferredDisposition().equals(enumDisposition.LINEAR_HORIZONTAL)) {
			layout.setOrientation(LinearLayout.HORIZONTAL);
			if (view.isFilledHorizontal()) {
				lpWidth = LayoutParams.MATCH_PARENT;
			}
			else if (width != 0) {
				lpWidth = width;
			}
			else {
				lpWidth = LayoutParams.WRAP_CONTENT;
			}
			if (height != 0) {
				lpHeight = height;
			}
			else {
				lpHeight = LayoutParams.WRAP_CONTENT;
			}
		}
		else {
			layout.setOrientation(LinearLayout.VERTICAL);
			if (width != 0) {
				lpWidth = width;
			}
			else {
				lpWidth = LayoutParams.MATCH_PARENT;
			}
			if (view.isFilledVertical()) {
				lpHeight = LayoutParams.MATCH_PARENT;
			}
			else if (height != 0) {
				lpHeight = height;
			}
			else {
				lpHeight = LayoutParams.WRAP_CONTENT;
			}
		}
		// Parent layout params
		layout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lpWidth, lpHeight);
		lp.gravity = Gravity.CENTER;
		layout.setLayoutParams(lp);
		List<? extends AbstractComponent> list;
		float weight;
		// Children come from the nested view list or the element list, and each gets an equal
		// weight share. With an empty list the division yields Infinity, but the loop below never
		// runs, so it is never used.
		if (view.getHasViews()) {
			list = view.getViewList();
			weight = 1f / view.getViewCount();
		}
		else {
			list = view.getElementList();
			weight = 1f / view.getElementCount();
		}
		for (AbstractComponent component : list) {
			View v = buildComponent(component, context);
			// Starts from the child's own width and height; any axis not set in the branches below
			// keeps that value.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(v.getLayoutParams());
			llp.gravity = Gravity.CENTER;
			int[] dim = component.getDimension();
			if (dim != null) {
				// Width
				if (dim[0] != 0) {
					llp.width = dim[0];
				}
				else {
					if (view.getPreferredDisposition().equals(enumDisposition.LINEAR_HORIZONTAL)) {
						// Parent has horizontal orientation
						if (view.isFilledHorizontal()) {
							// Width 0 plus a weight lets LinearLayout share the row's space among
							// the children in proportion to their weights.
							llp.width = 0;
							llp.weight = weight;
						}
						else {
							llp.width = LayoutParams.WRAP_CONTENT;
						}
					}
					else {
						// Parent has vertical orientation
						llp.width = LayoutParams.MATCH_PARENT;
					}
				}
				// Height
				if (dim[1] != 0) {
					llp.height = dim[1];
				}
				else {
					if (view.getPreferredDisposition().equals(enumDisposition.LINEAR_VERTICAL)) {
						// Parent has vertical orientation
						if (view.isFilledVertical()) {
							llp.height = 0;
							llp.weight = weight;
						}
						else {
							llp.height = LayoutParams.WRAP_CONTENT;
						}
					}
					else {
						// Parent has horizontal orientation
						llp.height = LayoutParams.MATCH_PARENT;
					}
				}
			}
			else {
				// With no dimension only the main-axis size is decided; the cross-axis size stays
				// as the child built it.
				if (view.getPreferredDisposition().equals(enumDisposition.LINEAR_HORIZONTAL)) {
					// Parent has horizontal orientation
					if (view.isFilledHorizontal()) {
						llp.width = 0;
						llp.weight = weight;
					}
					else {
						llp.width = LayoutParams.WRAP_CONTENT;
					}
				}
				else {
					// Parent has vertical orientation
					if (view.isFilledVertical()) {
						llp.height = 0;
						llp.weight = weight;
					}
					else {
						llp.height = LayoutParams.WRAP_CONTENT;
					}
				}
			}
			int[] mar = component.getMargins();
			// Without explicit margins each child, the first included, gets a small gap before it
			// on the main axis: left in a row, top in a column.
			if (mar == null) {
				int margin = getSmallMargin();
				if (view.getPreferredDisposition().equals(enumDisposition.LINEAR_HORIZONTAL)) {
					llp.setMargins(margin, 0, 0, 0);
				}
				else{
					llp.setMargins(0, margin, 0, 0);
				}
			}
			else {
				llp.setMargins(mar[0], mar[1], mar[2], mar[3]);
			}
			layout.addView(v, llp);
		}
		return layout;
	}
	
	/**
	 * Lays children out in a grid of r rows and c columns read from getTableDisposition, filled
	 * row by row: cell (i, j) takes list index i * c + j, so in a 2 x 3 table cell (1, 2) takes
	 * index 5. The chosen list must hold at least r * c items, or List.get throws. Each column
	 * without a fixed width gets weight 1/c, so columns share each row equally.
	 */
	private static View buildTableView(AbstractView view, Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				view.isFilledHorizontal() ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		layout.setLayoutParams(llp);
		int r = view.getTableDisposition()[0];
		int c = view.getTableDisposition()[1];
		// When c is 0 the result is Infinity, but the inner loop then never runs.
		float weight = 1f / c;
		for (int i=0; i<r; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// Row padding is resolved again for every row; when the view gives none, a small
			// padding is used on all four sides.
			int[] pad = view.getRowPadding();
			if (pad == null) {
				int padding = getSmallPadding();
				pad = new int[4];
				pad[0] = padding;
				pad[1] = padding;
				pad[2] = padding;
				pad[3] = padding;
			}
			row.setPadding(pad[0], pad[1], pad[2], pad[3]);
			LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			rlp.gravity = Gravity.CENTER;
			row.setLayoutParams(rlp);
			for (int j=0; j<c; j++) {
				AbstractComponent component;
				if (view.getHasViews()) {
					component = view.getViewList().get(i * c + j);
				}
				else {
					component = view.getElementList().get(i * c + j);
				}
				View v = buildComponent(component, context);
				// Each cell gets its own params, so one cell's size, weight and margins stay its own.
				rlp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				rlp.gravity = Gravity.CENTER;
				int[] dim = component.getDimension();
				// A nonzero width entry fixes the cell's width; otherwise the cell takes its 1/c
				// share of the row.
				if ((dim != null) && (dim[0] != 0)) {
					rlp.width = dim[0];
				}
				else {
					rlp.width = 0;
					rlp.weight = weight;
				}
				if ((dim != null) && (dim[1] != 0)) {
					rlp.height = dim[1];
				}
				else {
					rlp.height = LayoutParams.WRAP_CONTENT;
				}
				int[] mar = component.getMargins();
				if (mar != null) { 
					rlp.setMargins(mar[0], mar[1], mar[2], mar[3]);
				}
				else {
					// Default cell margins are small on the left, top and right, with none at the
					// bottom.
					int margin = getSmallMargin();
					rlp.setMargins(margin, margin, margin, 0);
				}
				row.addView(v, rlp);
			}
			// Every row is added with the table's own params object, so a row's width follows the
			// table's fill flag.
			layout.addView(row, llp);
		}
		return layout;
	}
	
	/**
	 * Arranges up to four children as a cross inside a vertical layout: up on top, left and right
	 * side by side in a horizontal middle row, down at the bottom. The up, middle and down blocks
	 * run in that order, which fixes their order on screen. numVerticalViews counts the rows in
	 * use, from 0 to 3, and each gets weight 1/n when the view fills vertically. Example: with up
	 * and down present and no sides, n is 2 and each takes half the height. With all four absent,
	 * an empty layout is returned and no division is ever done.
	 */
	private static View buildDirectionalView(AbstractView view, Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int width = view.getWidth();
		int height = view.getHeight();
		// An unset width fills the parent and an unset height wraps its content.
		if (width == 0) {
			width = LayoutParams.MATCH_PARENT;
		}
		if (height == 0) {
			height = LayoutParams.WRAP_CONTENT;
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.gravity = Gravity.CENTER;
		layout.setLayoutParams(lp);
		AbstractComponent upComponent;
		AbstractComponent leftComponent;
		AbstractComponent rightComponent;
		AbstractComponent downComponent;
		if (view.getHasViews()) {
			upComponent = view.getUpView();
			leftComponent = view.getLeftView();
			rightComponent = view.getRightView();
			downComponent = view.getDownView();
		}
		else {
			upComponent = view.getUpElement();
			leftComponent = view.getLeftElement();
			rightComponent = view.getRightElement();
			downComponent = view.getDownElement();
		}
		int numVerticalViews = 0;
		if (upComponent != null) {
			numVerticalViews++;
		}
		// Left and right share one middle row, so together they count as a single vertical slot.
		if ((leftComponent != null) || (rightComponent != null)) {
			numVerticalViews++;
		}
		if (downComponent != null) {
			numVerticalViews++;
		}
		LinearLayout middleLayout = null;
		LinearLayout.LayoutParams llp;
		if (upComponent != null) {
			View upView = buildComponent(upComponent, context);
			llp = new LinearLayout.LayoutParams(upView.getLayoutParams());
			int[] dim = upComponent.getDimension();
			if (dim != null) {
				if (dim[0] != 0) {
					llp.width = dim[0];
				}
				else {
					llp.width = LayoutParams.MATCH_PARENT;
				}
				if (dim[1] != 0) {
					llp.height = dim[1];
				}
				else {
					// A zero height with vertical fill takes an equal 1/n share of the column's
					// height.
					if (view.isFilledVertical()) {
						llp.height = 0;
						llp.weight = 1f/numVerticalViews;
					}
					else {
						llp.height = LayoutParams.WRAP_CONTENT;
					}
				}
			}
			else {
				llp.width = LayoutParams.MATCH_PARENT;
				if (view.isFilledVertical()) {
					llp.height = 0;
					llp.weight = 1f/numVerticalViews;
				}
				else {
					llp.height = LayoutParams.WRAP_CONTENT;
				}
			}
			layout.addView(upView, llp);
		}
		if (leftComponent != null) {
			// The left side runs first, so when present it creates the middle row; the right side
			// then reuses it.
			middleLayout = new LinearLayout(context);
			middleLayout.setOrientation(LinearLayout.HORIZONTAL);
			View leftView = buildComponent(leftComponent, context);
			llp = new LinearLayout.LayoutParams(leftView.getLayoutParams());
			int[] dim = leftComponent.getDimension();
			if (dim != null) {
				if (dim[0] != 0) {
					llp.width = dim[0];
				}
				else {
					// With horizontal fill the two sides split the middle row 0.5 and 0.5, and a
					// lone side takes all of it with weight 1.
					if (view.isFilledHorizontal()) {
						llp.width = 0;
						if (rightComponent != null) {
							llp.weight = 0.5f;
						}
						else {
							llp.weight = 1;
						}
					}
					else {
						llp.width = LayoutParams.WRAP_CONTENT;
					}
				}
				if (dim[1] != 0) {
					llp.height = dim[1];
				}
				else {
					llp.height = LayoutParams.WRAP_CONTENT;
				}
			}
			else {
				if (view.isFilledHorizontal()) {
					llp.width = 0;
					if (rightComponent != null) {
						llp.weight = 0.5f;
					}
					else {
						llp.weight = 1;
					}
				}
				else {
					llp.width = LayoutParams.WRAP_CONTENT;				
				}
				llp.height = LayoutParams.WRAP_CONTENT;
			}
			middleLayout.addView(leftView, llp);
			LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The middle row takes the same 1/n vertical share as the up and down views.
			if (view.isFilledVertical()) {
				rlp.height = 0;
				rlp.weight = 1f/numVerticalViews;
			}
			else {
				rlp.height = LayoutParams.WRAP_CONTENT;				
			}
			layout.addView(middleLayout, rlp);
		}
		if (rightComponent != null) {
			View rightView = buildComponent(rightComponent, context);
			llp = new LinearLayout.LayoutParams(rightView.getLayoutParams());
			int[] dim = rightComponent.getDimension();
			if (dim != null) {
				if (dim[0] != 0) {
					llp.width = dim[0];
				}
				else {
					if (view.isFilledHorizontal()) {
						llp.width = 0;
						if (leftComponent != null) {
							llp.weight = 0.5f;
						}
						else {
							llp.weight = 1;
						}
					}
					else {
						llp.width = LayoutParams.WRAP_CONTENT;
					}
				}
				if (dim[1] != 0) {
					llp.height = dim[1];
				}
				else {
					llp.height = LayoutParams.WRAP_CONTENT;
				}
			}
			else {
				if (view.isFilledHorizontal()) {
					llp.width = 0;
					if (leftComponent != null) {
						llp.weight = 0.5f;
					}
					else {
						llp.weight = 1;
					}
				}
				else {
					llp.width = LayoutParams.WRAP_CONTENT;
				}
				llp.height = LayoutParams.WRAP_CONTENT;
			}
			// With no left component the row is created here; only the up view can have been added
			// so far, so the row still lands between up and down.
			if (middleLayout == null) {
				middleLayout = new LinearLayout(context);
				middleLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (view.isFilledVertical()) {
					rlp.height = 0;
					rlp.weight = 1f/numVerticalViews;
				}
				else {
					rlp.height = LayoutParams.WRAP_CONTENT;
				}
				layout.addView(middleLayout, rlp);
			}
			middleLayout.addView(rightView, llp);
		}
		if (downComponent != null) {
			View downView = buildComponent(downComponent, context);
			llp = new LinearLayout.LayoutParams(downView.getLayoutParams());
			int[] dim = downComponent.getDimension();
			if (dim != null) {
				if (dim[0] != 0) {
					llp.width = dim[0];
				}
				else {
					llp.width = LayoutParams.MATCH_PARENT;
				}
				if (dim[1] != 0) {
					llp.height = dim[1];
				}
				else {
					if (view.isFilledVertical()) {
						llp.height = 0;
						llp.weight = 1f/numVerticalViews;
					}
					else {
						llp.height = LayoutParams.WRAP_CONTENT;
					}
				}
			}
			else {
				llp.width = LayoutParams.MATCH_PARENT;
				if (view.isFilledVertical()) {
					llp.height = 0;
					llp.weight = 1f/numVerticalViews;
				}
				else {
					llp.height = LayoutParams.WRAP_CONTENT;
				}
			}
			layout.addView(downView, llp);
		}
		return layout;
	}
	
	/**
	 * Builds one leaf widget by element type, and every type not listed falls to the TextView
	 * default. Afterwards it sets id, tag, visibility and the back reference. It then applies
	 * layout params that wrap content unless a dimension is given; in that case both entries are
	 * used verbatim, zero included. The parent builders copy only the width and height from these
	 * params and then apply their own rules.
	 */
	@SuppressLint("NewApi")
	private static View buildElement(final AbstractElement element, Context context) {
		View v;
		switch (element.getType()) {
		case IMAGE:
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Object image = element.getImageRes();
            // The image may be a resource id, a Drawable or a Bitmap; any other object leaves the
            // ImageView empty.
            if (image instanceof Integer) {
            	imageView.setImageResource(((Integer) image).intValue());
            }
            else if (image instanceof Drawable) {
            	imageView.setImageDrawable((Drawable) image);
            }
            else if (image instanceof Bitmap) {
            	imageView.setImageBitmap((Bitmap) image);
            }
			v = imageView;
			break;
		case BUTTON:
			Button button = new Button(context);
			if (element.hasText()) {
				button.setText(element.getText());
				if (element.isEllipsed()) {
					button.setEllipsize(TextUtils.TruncateAt.END);
				}
				// A line count of 0 leaves the widget's default line behaviour.
				if (element.getNumLines() != 0) {
					button.setLines(element.getNumLines());
				}
				if (typeface != null) {
					button.setTypeface(typeface);
				}
				// Text size precedence: the element's own positive size, then the shared static
				// size, both in sp.
				if (element.getTextSize() > 0) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, element.getTextSize());
				}
				else if (textSize > 0) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				}
				button.setGravity(Gravity.CENTER);
			}
			if (element.hasImage()) {
				Object bkgImage = element.getImageRes();
				// Only resource ids and Drawables become a button background; a Bitmap image is
				// not applied here.
				if (bkgImage instanceof Integer) {
					GraphicUtils.setBackgroundResource(button, ((Integer) element.getImageRes()).intValue());
				}
				else if (bkgImage instanceof Drawable) {
					GraphicUtils.setBackgroundDrawable(button, (Drawable) element.getImageRes());
				}
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					element.onClick();
				}
			});
			v = button;
			break;
		case PROGRESSBAR:
			ProgressBar progressBar;
			switch (element.getProgressType()) {
			case SMALL:
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
				break;
			case MEDIUM:
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
				break;
			case LARGE:
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
				break;
			case HORIZONTAL:
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				break;
			// Any other progress type gets the medium default style.
			default:
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
				break;
			}
			progressBar.setMax(element.getProgressMax());
			v = progressBar;
			break;
		default:
			TextView textView = new TextView(context);
			textView.setText(element.getText());
			if (element.isEllipsed()) {
				textView.setEllipsize(TextUtils.TruncateAt.END);
			}
			if (element.getNumLines() != 0) {
				textView.setLines(element.getNumLines());
			}
			if (typeface != null) {
				textView.setTypeface(typeface);
			}
			if (element.getTextSize() > 0) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, element.getTextSize());
			}
			else if (textSize > 0) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
			textView.setGravity(Gravity.CENTER);
			v = textView;
			break;
		}
		v.setId(element.getIdentifier());
		v.setTag(element);
		v.setVisibility(element.getVisibility());
		element.setView(v);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int[] dim = element.getDimension();
		if (dim != null) {
			lp.width = dim[0];
			lp.height = dim[1];
		}
		int[] mar = element.getMargins();
		if (mar != null) {
			lp.setMargins(mar[0], mar[1], mar[2], mar[3]);
		}
		v.setLayoutParams(lp);
		return v;
	}
	
	/**
	 * Dispatches on the component's runtime class. Callers use the result directly, so every
	 * component must be an AbstractView or an AbstractElement.
	 */
	private static View buildComponent(AbstractComponent component, Context context) {
		if (component instanceof AbstractView) {
			return buildView((AbstractView) component, context);
		}
		else if (component instanceof AbstractElement) {
			return buildElement((AbstractElement) component, context);
		}
		else {
			return null;
		}
	}
	
	// Utils for components construction
	
	protected static int getDimensionPixelSize(int id) {
		// Reads through the static context, so initialize must have been called first or this
		// throws NullPointerException.
		return context.getResources().getDimensionPixelSize(id);
	}
	
	protected static int getSmallMargin() {
		return getDimensionPixelSize(R.dimen.margin_small);
	}
	
	protected static int getSmallPadding() {
		return getDimensionPixelSize(R.dimen.padding_small);
	}
	
	// Specific elements for current activity
	
	public static int[] getAlbumDimension() {
		// Square album side of screen height / 4.5, truncated: a 1920 px tall screen gives 426 x
		// 426.
		final int screenHeight = BaseActivity.getScreenHeight();
		int[] albumDim = new int[2];
		albumDim[0] = albumDim[1] = (int) (screenHeight / 4.5f);
		return albumDim;
	}

	/**
	 * Smaller square of screen height / 6: 1920 px gives 320 x 320.
	 */
	public static int[] getHalfAlbumDimension() {
		final int screenHeight = BaseActivity.getScreenHeight();
		int[] albumDim = new int[2];
		albumDim[0] = albumDim[1] = (int) (screenHeight / 6f);
		return albumDim;
	}

	/**
	 * 75% of the screen width by 16% of its height: 1080 x 1920 gives 810 x 307 after truncation.
	 */
	public static int[] getButtonDimension() {
		final int screenWidth = BaseActivity.getScreenWidth();
		final int screenHeight = BaseActivity.getScreenHeight();
		int[] buttonDim = new int[2];
		buttonDim[0] = (int) (screenWidth * 0.75f);
		buttonDim[1] = (int) (screenHeight * 0.16f);
		return buttonDim;
	}

	/**
	 * Fixed choice size: 1080 / 2.2 truncates to 490 wide, and 1920 / 12 gives 160 high.
	 */
	public static int[] getChoiceDimension() {
		final int screenWidth = BaseActivity.getScreenWidth();
		final int screenHeight = BaseActivity.getScreenHeight();
		int[] choiceDim = new int[2];
		choiceDim[0] = (int) (screenWidth / 2.2f);
		choiceDim[1] = (int) (screenHeight / 12f);
		return choiceDim;
	}

	/**
	 * A width of 0 counts as unset, so the parent builders size the choice by fill and weight
	 * while its height stays fixed.
	 */
	public static int[] getChoiceFilledDimension() {
		final int screenHeight = BaseActivity.getScreenHeight();
		int[] choiceDim = new int[2];
		choiceDim[0] = 0;
		choiceDim[1] = (int) (screenHeight / 12f);
		return choiceDim;
	}

	/**
	 * Narrower choice size: 1080 / 3.1 truncates to 348 wide, with the same 1/12 screen-height
	 * height.
	 */
	public static int[] getChoiceLittleDimension() {
		final int screenWidth = BaseActivity.getScreenWidth();
		final int screenHeight = BaseActivity.getScreenHeight();
		int[] choiceDim = new int[2];
		choiceDim[0] = (int) (screenWidth / 3.1f);
		choiceDim[1] = (int) (screenHeight / 12f);
		return choiceDim;
	}

	/**
	 * As the filled choice: width left unset for weight-based sizing, height fixed at 1/12 of the
	 * screen.
	 */
	public static int[] getChoiceLittleFilledDimension() {
		final int screenHeight = BaseActivity.getScreenHeight();
		int[] choiceDim = new int[2];
		choiceDim[0] = 0;
		choiceDim[1] = (int) (screenHeight / 12f);
		return choiceDim;
	}

	/**
	 * Resolved through BaseActivity's resources rather than the static context, so it works before
	 * initialize is called.
	 */
	public static int getAlbumViewMargin() {
		return BaseActivity.getActivityResources().getDimensionPixelSize(R.dimen.margin_small);
	}

	public static int getAlbumMargin() {
		return BaseActivity.getActivityResources().getDimensionPixelSize(R.dimen.margin_large);
	}

	/**
	 * Scales with the screen instead of a resource: 1920 / 36 truncates to 53 px.
	 */
	public static int getChoiceViewMargin() {
		final int screenHeight = BaseActivity.getScreenHeight();
		return (int) (screenHeight / 36f);
	}

	public static int getChoiceMargin() {
		return BaseActivity.getActivityResources().getDimensionPixelSize(R.dimen.margin_small);
	}

	/**
	 * Horizontal-only padding in left, top, right, bottom order: left and right get the small
	 * padding and top and bottom stay 0; unlike the margin getters above, it needs initialize.
	 */
	public static int[] getRowPadding() {
		final int padding = getDimensionPixelSize(R.dimen.padding_small);
		int[] rowPadding = new int[4];
		rowPadding[0] = padding;
		rowPadding[2] = padding;
		return rowPadding;
	}
}

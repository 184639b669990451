/*
 * Keeps one shared set of fast-scroll thumb and preview drawables, loaded from the application's
 * resources. Tinted results are made as fresh copies in the accent colour at each call, so theme
 * changes apply without reloading.
 */
package app.lanrero;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import app.util.ThemeResolver;

public class FastScrollDrawables {
	private final Context context;
	private static FastScrollDrawables instance;
	private Drawable thumbDrawable;
	private Drawable thumbPressedDrawable;
	private Drawable previewLeftDrawable;
	private Drawable previewRightDrawable;
	private int tintColor;


	private FastScrollDrawables(Context context) {
		this.context = context;
		loadDrawables();
	}

	/**
	 * Created lazily on first use, with the application context taken from App.instanceRef.
	 */
	public static FastScrollDrawables getInstance() {
		if (instance == null) {
			instance = new FastScrollDrawables(App.instanceRef.get().getApplicationContext());
		}

		return instance;
	}

	/**
	 * Copies through the constant state and mutates the copy, so the tint does not reach other
	 * users of the same resource. Without a constant state, the passed drawable itself is tinted.
	 */
	public static Drawable tintDrawable(Context context, Drawable drawable, int color) {
		Drawable.ConstantState constantState = drawable.getConstantState();

		if (constantState != null) {
			drawable = constantState.newDrawable(context.getResources()).mutate();
		}

		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	public Drawable getPreviewDrawable(boolean right) {
		Drawable previewOriginal = (right) ? previewRightDrawable : previewLeftDrawable;
		return tintDrawable(context, previewOriginal, ThemeResolver.getAccentColor());
	}

	/**
	 * The uncoloured thumb is the shared loaded instance, not a copy.
	 */
	public Drawable getThumbDrawable(boolean colored) {
		if (colored) {
			return tintDrawable(context, thumbPressedDrawable, ThemeResolver.getAccentColor());
		} else {
			return thumbDrawable;
		}
	}

	public void loadDrawables() {
		Resources res = context.getResources();
		thumbDrawable = res.getDrawable(R.drawable.fastscroll_thumb);
		thumbPressedDrawable = res.getDrawable(R.drawable.fastscroll_thumb_pressed);
		previewLeftDrawable = res.getDrawable(R.drawable.fastscroll_preview_left);
		previewRightDrawable = res.getDrawable(R.drawable.fastscroll_preview_right);
		tintColor = ThemeResolver.getAccentColor();
	}
}

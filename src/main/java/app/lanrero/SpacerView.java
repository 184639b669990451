/*
 * Draws a strip in one fixed color whose width is whatever the parent offers and whose height is
 * Dimens.dp(size) plus Dimens.dp(2) above and below.
 */
package app.lanrero;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.notify.Dimens;

public class SpacerView extends FrameLayout {

	private int size;
	
	public SpacerView(Context context, int height) {
		super(context);
		this.size = height;
		setBackgroundColor(0xFFEFEBE9);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Called for the base measuring only; its result is overwritten by setMeasuredDimension
		// below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Spacer size plus 2dp above and below
		int h = Dimens.dp(2) + Dimens.dp(size) + Dimens.dp(2);
  		// The width is taken from the spec whatever its mode, so the spacer fills the space it is
  		// offered.
  		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), h);
		
	}

	/**
	 * Stores the size that onMeasure reads.
	 */
	public void setMSize(int size) {
		this.size = size;
	}
}

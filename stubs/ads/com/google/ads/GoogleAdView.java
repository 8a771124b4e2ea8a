// Stand-in for the ad service's ad view (no ad service here): it keeps the spec it is shown and
// draws a plain box in the spec's colours, sized by its format scaled to the view's width.
package com.google.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View
{
	public AdSenseSpec shownSpec = null;
	private final Paint paint = new Paint();

	public GoogleAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void showAds(AdSenseSpec spec)
	{
		shownSpec = spec;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int w = MeasureSpec.getSize(widthSpec);
		int h = (shownSpec == null) ? 0 : shownSpec.adFormat.height * w / 320;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas g)
	{
		if (shownSpec == null)
		{
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#" + shownSpec.colorBorder));
		g.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(Color.parseColor("#" + shownSpec.colorBackground));
		g.drawRect(4, 4, getWidth() - 4, getHeight() - 4, paint);
		paint.setColor(Color.parseColor("#" + shownSpec.colorText));
		paint.setTextSize(20);
		g.drawText("Ad: " + shownSpec.keywords, 12, 30, paint);
	}
}

package com.valvilix.tpdialer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws its text flush against its tight glyph bounds, without font padding, so the digits take as
 * little space as possible.
 */
public class DialpadTextView extends TextView
{
	private String text; //text captured in onMeasure and drawn in draw
	private Rect textBounds = new Rect(); //don't allocate objects in onMeasure or draw

	public DialpadTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas)
	{
		//draw using the top left of the text's bounding box as the origin
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		// text is set only in onMeasure, so drawing depends on a measure pass having run first.
		// The negated bounds move the glyphs' top-left corner to the view origin.
		canvas.drawText(text, -textBounds.left, -textBounds.top, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		//get the bounding rect of the text
		text = getText().toString();
		Paint textPaint = getPaint();
		textPaint.getTextBounds(text, 0, text.length(), textBounds); 

		// resolveSize still follows EXACTLY and AT_MOST parent specs, so the tight bounds are only
		// the preferred size.
		setMeasuredDimension(resolveSize(textBounds.width(), widthMeasureSpec),
				resolveSize(textBounds.height(), heightMeasureSpec));
	}
}

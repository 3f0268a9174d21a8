/*
 * An edit field for dialled digits that keeps the soft keyboard hidden and shrinks its text to fit
 * its width. The base size comes from the layout's text size. The floor comes from the
 * ResizingText styleable and falls back to the base when that attribute is absent. Both sizes are
 * fixed at construction. Every size change and every text change reruns fitTextToWidth. Because
 * that method resets to the base size before measuring, the text can grow back as digits are
 * removed.
 */
package com.valvilix.tpdialer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class DigitsEditText extends EditText {
	private final int baseTextSize;
	private final int minTextSize;
	
	public DigitsEditText(Context context, AttributeSet set) {
		super(context, set);
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        baseTextSize = (int) getTextSize(); // Starts with layout specified size
        TypedArray resizingTextAttrs = context.obtainStyledAttributes(set, R.styleable.ResizingText );
        minTextSize = (int)resizingTextAttrs.getDimension(R.styleable.ResizingText_resizing_text_min_size, baseTextSize);
        resizingTextAttrs.recycle();
	}
	
    @Override protected void onFocusChanged(boolean hasFocus,
    		int direction,
    		Rect previouslyFocusedRect)
    {
    	super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	// The keyboard is hidden only when the input method is serving this view. Focus changes
    	// and touches both come through this check, so the keyboard stays down after either.
    	if (imm != null && imm.isActive(this))
    		imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
    }

	// Shrinks the text size so the text fits the view width, but not below minTextSize
	public static void fitTextToWidth(TextView tv, int baseTextSize, int minTextSize) {
		Paint tp = tv.getPaint();
		int textSize = baseTextSize;
		
		int vw = tv.getWidth();
		
		if (vw == 0) return; // The layout has not computed the view width as yet
		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Example: a 300 px wide view with text measuring 400 px at a 40 px base gives a
		// multiplier of 0.75, so the size becomes max(min, 30) px. Text measuring 200 px gives
		// 1.5, which keeps the base size. Empty text measures 0, making the float division
		// infinite, so the base size also stays.
		float multiplier = vw / tp.measureText(tv.getText().toString());
		if (multiplier <= 1.0F) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minTextSize, multiplier * textSize));
		}
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitTextToWidth(this, baseTextSize, minTextSize);
	}
	
	@Override protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitTextToWidth(this, baseTextSize, minTextSize);
	}

    @Override public boolean onTouchEvent(MotionEvent me)
    {
    	boolean result = super.onTouchEvent(me);
    	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (imm != null && imm.isActive(this))
    		imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
    	return result;
    }
}

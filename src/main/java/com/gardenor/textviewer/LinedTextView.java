/*
 * TextView that, on each touch down, moves the cursor to the touched character and caches the word
 * around it for getSelectedWord. updateSelection maps the touch to a text offset and then calls
 * findSelectedWord, which widens a range outward from the selection end. onDraw can rule a line
 * under every text line before the text itself is painted.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinedTextView extends TextView {

    private Paint mPaint;
	private Rect bounds;
	private boolean drawLines;
 	/**
 	 * Word under the last touch down, or null when none was found there.
 	 */
 	private String selectedWord;


	public LinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        
        bounds = new Rect();
        
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xffffffcc);
        
        drawLines = false;
	}      
    
    /**
     * Clamps the touch into the area inside the padding and adds the scroll so it addresses the
     * whole layout, then takes the nearest line and offset. A touch above the top padding counts
     * as y 0, the top row of the visible text.
     */
    private void updateSelection(TextView widget, Spannable text, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        if (x < 0) {
            x = 0;
        } else if (x >= widget.getWidth() - widget.getTotalPaddingRight()) {
            x = widget.getWidth() - widget.getTotalPaddingRight() - 1;
        }

        if (y < 0) {
            y = 0;
        } else if (y >= widget.getHeight() - widget.getTotalPaddingBottom()) {
            y = widget.getHeight() - widget.getTotalPaddingBottom() - 1;
        }

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int at = layout.getOffsetForHorizontal(line, x);

        // A collapsed selection puts the cursor at the offset, which findSelectedWord reads back
        // through getSelectionEnd.
        Selection.setSelection(text, at);
        selectedWord = findSelectedWord();
    }

    public String getSelectedWord()
    {
        return selectedWord;
    }

    /**
     * Returns the run of letters, digits and apostrophes around the selection end, or null with no
     * selection, an empty run, or a run over 48 chars. With the cursor at 2 in "don't stop" it
     * gives "don't".
     */
    public String findSelectedWord()
    {
		int start = getSelectionEnd();
		if (start >= 0) {
			CharSequence text = getText();
			TransformationMethod meth = getTransformationMethod();
			CharSequence content;
			
			// Reads the transformed text so the word matches what is displayed.
			if (meth != null) {
				content = meth.getTransformation(text, this);
			} else {
				content = text;
			}
			
			int len = text.length();
			int end = start;

			// Expand around the cursor over letters, digits and apostrophes.
			for (; start > 0; start--) {
				char ch = content.charAt(start - 1);
				int type = Character.getType(ch);
				
				if (!(ch == '\'' || type == Character.UPPERCASE_LETTER || type == Character.LOWERCASE_LETTER || type == Character.TITLECASE_LETTER
										 || type == Character.MODIFIER_LETTER || type == Character.OTHER_LETTER
										 || type == Character.DECIMAL_DIGIT_NUMBER)) {
					break;
				}
			}
				
			for (; end < len; end++) {
				char ch = content.charAt(end);
				int type = Character.getType(ch);
				
				if (!(ch == '\'' || type == Character.UPPERCASE_LETTER || type == Character.LOWERCASE_LETTER || type == Character.TITLECASE_LETTER
										 || type == Character.MODIFIER_LETTER || type == Character.OTHER_LETTER
										 || type == Character.DECIMAL_DIGIT_NUMBER)) {
					break;
				}
			}
				
			if (start == end) {
				return null;
			}
			if (end - start > 48) {
				return null;
			}
			return TextUtils.substring(content, start, end);
		}
        
        return null;
    }
    
    protected void onDraw(Canvas canvas)
    {
        // Each rule sits 3px below the line's baseline and is inset 2px at each side; it is drawn
        // before super.onDraw so the text lies over it.
        if (drawLines) {
            int count = getLineCount();
            Rect r = bounds;
            Paint paint = mPaint;

            for (int i = 0; i < count; i++) {
                int baseline = getLineBounds(i, r); 

                canvas.drawLine(r.left + 2, baseline + 3, r.right - 2,
                        baseline + 3, paint);
            }
        }

        super.onDraw(canvas);
    }

	public boolean onTouchEvent(MotionEvent event) {
  		boolean result = super.onTouchEvent(event);

 		int action = event.getAction();

  		// Runs after super.onTouchEvent, so the cursor set here is the one left after the event;
  		// the cast needs getText() to be Spannable or it throws ClassCastException.
  		if (action == MotionEvent.ACTION_DOWN) {
			updateSelection(this, (Spannable) getText(), event);
		}

 		return result;
	}
}

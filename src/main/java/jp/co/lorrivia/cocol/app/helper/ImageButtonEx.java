/*
 * Image button that tints itself while pressed: each constructor installs a touch listener that
 * applies a semi-transparent orange color filter on press and clears it on release or cancel.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ImageButtonEx extends ImageButton {
    public ImageButtonEx(Context context) {
        super(context);
        highlight();
    }

    public ImageButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlight();
    }

    public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        highlight();
    }
    
    private void highlight() {
    	this.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				
				// A disabled button is never tinted.
				if ( isEnabled() ) {
					
					if ( me.getAction() == MotionEvent.ACTION_DOWN ) {
						setColorFilter( Color.argb( 150, 255, 155, 0 ) );
					} else if ( me.getAction() == MotionEvent.ACTION_UP
							|| me.getAction() == MotionEvent.ACTION_CANCEL ) {
						setColorFilter(null);
					}
				}
				// Returning false leaves the event unconsumed, so the button's own press and click
				// handling still runs.
				return false;
			}
		});
    }
}

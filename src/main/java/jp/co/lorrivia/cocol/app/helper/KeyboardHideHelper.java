/*
 * Attaches a touch listener to a view and to every view beneath it, skipping text fields. Each
 * listener hides the soft keyboard from the focused view's window. The activity is kept both for
 * finding the focus and for reaching the input method service.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard when a view other than a text field is touched.
 */
public class KeyboardHideHelper {

    private final Activity activity;

    public KeyboardHideHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Goes down through the ViewGroups under view. The listener returns false, so the touch still
     * reaches the view.
     */
    public void setupUI(View view) {
        // EditTexts get no listener, so tapping a field never hides the keyboard that field needs.
        if (!(view instanceof EditText)) {
            // This replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Covers only the children present at this call; views added later get no listener
            // unless setupUI runs on them.
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i));
            }
        }
    }

    private void hideKeyboard() {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide from, so nothing happens.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}

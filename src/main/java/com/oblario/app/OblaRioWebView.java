/*
 * Adds a switchable raw terminal keyboard mode to the Capacitor WebView. setRawTerminalInput flips
 * a flag and restarts the input method so onCreateInputConnection runs again. While the flag is
 * set, that method rewrites the editor attributes to a visible-password text type with no
 * suggestions and no fullscreen extract UI, and on Android O and later with no personalized
 * learning.
 */
package com.oblario.app;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.getcapacitor.CapacitorWebView;

/**
 * A minimal WebView bridge that coordinates the front-end terminal's IME mode
 * without opting every page into terminal behavior.
 */
public class OblaRioWebView extends CapacitorWebView {
  private boolean rawTerminalInput = false;

  public OblaRioWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setRawTerminalInput(boolean enabled) {
    // Returning early avoids a needless keyboard restart when the mode is unchanged.
    if (rawTerminalInput == enabled) return;

    rawTerminalInput = enabled;
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.restartInput(this);
    }
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection connection = super.onCreateInputConnection(outAttrs);
    if (rawTerminalInput) {
      // This replaces the input type set by the superclass instead of adding flags to it.
      outAttrs.inputType =
          InputType.TYPE_CLASS_TEXT |
          InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
      }
    }
    return connection;
  }
}

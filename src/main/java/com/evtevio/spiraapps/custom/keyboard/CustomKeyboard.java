/*
 * Replaces the system soft keyboard with an in-app LatinKeyboardView for registered EditTexts. The
 * view switches between four layouts: letters, shifted letters, symbols and shifted symbols.
 * registerEditText swaps an EditText's focus, click and touch handling so that a tap or gaining
 * focus shows the view and losing focus hides it. It keeps the old focus listener and input type
 * in a map for unregisterEditText to restore. Keys reach the action listener, which edits
 * whichever EditText holds window focus: separators, delete, shift, cancel, Enter and mode change
 * are handled as commands, and other codes are inserted as text.
 */
package com.evtevio.spiraapps.custom.keyboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.ui.ClearableAutoCompleteTextView;

import java.util.HashMap;
import java.util.Map;

public class CustomKeyboard {
    public LatinKeyboardView mKeyboardView;
    public Activity mHostActivity;
    public String mWordSeparators;
    public Keyboard latinKeyboardQwerty;
    public Keyboard latinKeyboardQwertyShift;
    public Keyboard latinKeyboardSymbols;
    public Keyboard latinKeyboardSymbolsShift;
    /**
     * The thirteen codes 0xFFF0 to 0xFFFC are all distinct; handleCharacter maps each to a fixed
     * string instead of inserting the code itself.
     */
    public final static int REF = 0xFFF2;
    public final static int RA_FLA = 0xFFF0;
    public final static int ZA_FLA = 0xFFF1;
    public final static int AR_1 = 0xFFF8;
    public final static int AR_2 = 0xFFF9;
    public final static int AR_3 = 0xFFFA;
    public final static int KH_1 = 0xFFF3;
    public final static int TA_1 = 0xFFF4;
    public final static int TA_2 = 0xFFF5;
    public final static int TA_3 = 0xFFF6;
    public final static int TA_4 = 0xFFF7;
    public final static int BN_1 = 0xFFFB;
    public final static int BN_2 = 0xFFFC;

    /**
     * One try covers every step, so an exception, for instance a missing word_separators string,
     * skips the rest: no layouts, no preview setting and no action listener.
     */
    public CustomKeyboard(Activity keyboardHostActivity, LatinKeyboardView keyboardView) {
        try {
            mHostActivity = keyboardHostActivity;
            mKeyboardView = keyboardView;
            mKeyboardView.setOnConfigurationChangeListener(new LatinKeyboardView.OnConfigurationChangeListener() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    initKeyboards();
                }
            });
            mWordSeparators = mHostActivity.getResources().getString(R.string.word_separators);
            initKeyboards();
            mKeyboardView.setPreviewEnabled(false);
            mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
            // Keeps the system input method hidden for this window so it does not open next to the
            // custom view.
            mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New Keyboard objects are built on each call, so the identity checks in onKey and handleShift
     * only match these; the view is reset to the plain letter layout.
     */
    public void initKeyboards() {
        try {
            Log.e("dgdfgfht", "initKeyboards: "+mHostActivity.getPackageName().endsWith(".hi"));
            latinKeyboardQwerty = new HindiKeyboard(mHostActivity, R.xml.qwerty);
            latinKeyboardQwertyShift = new HindiKeyboard(mHostActivity, R.xml.qwerty_shift);
            latinKeyboardSymbols = new HindiKeyboard(mHostActivity, R.xml.symbols);
            latinKeyboardSymbolsShift = new HindiKeyboard(mHostActivity, R.xml.symbols_shift);
            mKeyboardView.setKeyboard(latinKeyboardQwerty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * The layout is applied 200 ms later, so a hideCustomKeyboard call inside that delay is
     * followed by this runnable making the view visible again.
     */
    public void showCustomKeyboard(View v) {
        if (v != null) {
            ((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        mKeyboardView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mKeyboardView.setKeyboard(latinKeyboardQwerty);
                mKeyboardView.setVisibility(View.VISIBLE);
                mKeyboardView.setEnabled(true);
                // Every show starts from unshifted letters, dropping any symbols or shift state
                // left from before.
                mKeyboardView.setShifted(false);
            }
        }, 200);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * Registering the same EditText twice saves the already replaced focus listener, so a later
     * unregister restores that one rather than the first.
     */
    public void registerEditText(EditText editText) {
        DefaultValues defaultValues = new DefaultValues();
        defaultValues.onFocusChangeListener = editText.getOnFocusChangeListener();
        defaultValues.inputType = editText.getInputType();
        mapping.put(editText, defaultValues);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });
        // The default touch handling runs while the field has TYPE_NULL, and the real type is put
        // back after; returning true consumes the event so it is not handled a second time.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    EditText edittext = ((EditText) v);
                    int inType = edittext.getInputType();
                    edittext.setInputType(InputType.TYPE_NULL);
                    edittext.onTouchEvent(event);
                    edittext.setInputType(inType);
                    if (v instanceof ClearableAutoCompleteTextView) {
                        if (v instanceof ClearableAutoCompleteTextView)
                            ((ClearableAutoCompleteTextView) v).onCustomTouch(event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        int inputType = editText.getInputType();
        // The flag is added after the type was saved, so unregistering restores the type without
        // it.
        inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        editText.setInputType(inputType);
    }

    /**
     * Does nothing for an EditText that is not in the map; the new touch handler forwards events
     * without the TYPE_NULL switch, and clicks get an empty listener rather than a saved one.
     */
    public void unregisterEditText(EditText editText) {
        DefaultValues defaultValues = mapping.get(editText);
        if (defaultValues != null) {
            editText.setOnFocusChangeListener(defaultValues.onFocusChangeListener);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        EditText edittext = ((EditText) v);
                        edittext.onTouchEvent(event);
                        if (v instanceof ClearableAutoCompleteTextView) {
                            ((ClearableAutoCompleteTextView) v).onCustomTouch(event);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            editText.setInputType(defaultValues.inputType);
            mapping.remove(editText);
        }
    }

    private class DefaultValues {
        View.OnFocusChangeListener onFocusChangeListener;
        int inputType;
    }

    /**
     * Keeps a strong reference to each registered EditText until unregisterEditText removes it.
     */
    private Map<View, DefaultValues> mapping = new HashMap<>();

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onPress(int primaryCode) {
        }

        // Keys go only to an EditText holding the window's focus; any other focused view, or none,
        // makes the caller drop the key.
        private View getCurrentFocus() {
            View v = mHostActivity.getWindow().getCurrentFocus();
            if (v == null || !(v instanceof EditText)) {
                return null;
            }
            return v;
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = getCurrentFocus();
            if (focusCurrent != null) {
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();
                int start = edittext.getSelectionStart();
                // Separators are tested before the command codes, so any code whose char is in
                // word_separators goes to sendKey even if a branch below would also match it.
                if (isWordSeparator(primaryCode)) {
                    sendKey(primaryCode);
                    updateShiftKeyState();
                } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    // Deletes the selection, or else the single char before the cursor; a
                    // surrogate pair or combined glyph loses only one unit.
                    int end = edittext.getSelectionEnd();
                    // With selection start 2 and end 5, characters 2 to 4 are removed; with the
                    // cursor at 3 and no selection, index 2 is removed; with the cursor at 0,
                    // nothing is removed.
                    if (editable != null && start != end) editable.delete(Math.min(start, end), Math.max(start, end));
                    else if (editable != null && start > 0) editable.delete(start - 1, start);
                } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                    handleShift();
                } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                    hideCustomKeyboard();
                } else if (primaryCode == 10) {
                    // A 10 that is not a separator is sent as an Enter key down and up, so the
                    // EditText's own key handling decides what Enter does.
                    edittext.dispatchKeyEvent(new KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
                    edittext.dispatchKeyEvent(new KeyEvent(0, 0, android.view.KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
                } else if (primaryCode == -100) {
                } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && mKeyboardView != null) {
                    // Mode change is a toggle: either symbols layout goes to plain letters and any
                    // other layout goes to plain symbols, and the new layout is always unshifted.
                    Keyboard current = mKeyboardView.getKeyboard();
                    if (current == latinKeyboardSymbols || current == latinKeyboardSymbolsShift) {
                        current = latinKeyboardQwerty;
                        mKeyboardView.setKeyboard(current);
                        if (current == latinKeyboardQwerty) {
                            current.setShifted(false);
                        }
                    } else {
                        current = latinKeyboardSymbols;
                        mKeyboardView.setKeyboard(current);
                        if (current == latinKeyboardSymbols) {
                            current.setShifted(false);
                        }
                    }
                } else {
                    handleCharacter(primaryCode, keyCodes);
                }
            }
        }

        // Shift swaps to the paired layout and marks both the old and the new one, letters to
        // shifted letters and symbols to shifted symbols and back; any other keyboard is left
        // alone.
        private void handleShift() {
            if (mKeyboardView == null) {
                return;
            }
            Keyboard currentKeyboard = mKeyboardView.getKeyboard();
            if (currentKeyboard == latinKeyboardQwerty) {
                latinKeyboardQwerty.setShifted(true);
                mKeyboardView.setKeyboard(latinKeyboardQwertyShift);
                latinKeyboardQwertyShift.setShifted(true);
            } else if (currentKeyboard == latinKeyboardQwertyShift) {
                latinKeyboardQwertyShift.setShifted(false);
                mKeyboardView.setKeyboard(latinKeyboardQwerty);
                latinKeyboardQwerty.setShifted(false);
            } else if (currentKeyboard == latinKeyboardSymbols) {
                latinKeyboardSymbols.setShifted(true);
                mKeyboardView.setKeyboard(latinKeyboardSymbolsShift);
                latinKeyboardSymbolsShift.setShifted(true);
            } else if (currentKeyboard == latinKeyboardSymbolsShift) {
                latinKeyboardSymbolsShift.setShifted(false);
                mKeyboardView.setKeyboard(latinKeyboardSymbols);
                latinKeyboardSymbols.setShifted(false);
            }
        }

        private void handleCharacter(int primaryCode, int[] keyCodes) {
            View focusCurrent = getCurrentFocus();
            if (focusCurrent != null) {
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();
                // The selection is normalised first: with start 5 and end 2, characters 2 to 4 are
                // removed and the new text goes in at 2.
                int start = Math.min(edittext.getSelectionStart(), edittext.getSelectionEnd());
                // A selection is replaced by the typed key.
                editable.delete(start, Math.max(edittext.getSelectionStart(), edittext.getSelectionEnd()));
                StringBuilder ch;
                // When the view is shifted the code goes through Character.toUpperCase, so 'a'
                // (97) is inserted as 'A' (65).
                if (mKeyboardView.isShifted()) {
                    primaryCode = Character.toUpperCase(primaryCode);
                }
                // Each private code inserts a fixed multi-char cluster at the cursor start.
                if (BN_1 == primaryCode) {
                    ch = new StringBuilder();
                    // Each number is cast to char and appended as one UTF-16 unit, and the three
                    // units are inserted together at start.
                    ch.append(Character.toString((char) 2453));
                    ch.append(Character.toString((char) 2509));
                    ch.append(Character.toString((char) 2487));
                    editable.insert(start, ch);
                } else if (BN_2 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append(Character.toString((char) 2460));
                    ch.append(Character.toString((char) 2509));
                    ch.append(Character.toString((char) 2462));
                    editable.insert(start, ch);
                } else if (RA_FLA == primaryCode) {
                    ch = new StringBuilder();
                    ch.append(Character.toString((char) 2509));
                    ch.append(Character.toString((char) 2480));
                    editable.insert(start, ch);
                } else if (ZA_FLA == primaryCode) {
                    ch = new StringBuilder();
                    ch.append(Character.toString((char) 2509));
                    ch.append(Character.toString((char) 2479));
                    editable.insert(start, ch);
                } else if (REF == primaryCode) {
                    ch = new StringBuilder();
                    ch.append(Character.toString((char) 2480));
                    ch.append(Character.toString((char) 2509));
                    editable.insert(start, ch);
                } else if (KH_1 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u17c1\u17c7");
                    editable.insert(start, ch);
                } else if (TA_1 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u0BA4\u0BCD\u0BB0");
                    editable.insert(start, ch);
                } else if (TA_2 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u0B95\u0BCD\u0BB7");
                    editable.insert(start, ch);
                } else if (TA_3 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u0BB7\u0BCD\u0BB0");
                    editable.insert(start, ch);
                } else if (TA_4 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u0BB8\u0BCD\u0BB0\u0BC0");
                    editable.insert(start, ch);
                } else if (AR_1 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u0644\u0623");
                    editable.insert(start, ch);
                } else if (AR_2 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u0644\u0627");
                    editable.insert(start, ch);
                } else if (AR_3 == primaryCode) {
                    ch = new StringBuilder();
                    ch.append("\u0644\u0622");
                    editable.insert(start, ch);
                } else {
                    ch = new StringBuilder();
                    // The cast keeps only the low 16 bits, so a code above 0xFFFF such as 0x1F600
                    // would be inserted as 0xF600.
                    ch.append(Character.toString((char) primaryCode));
                    editable.insert(start, ch);
                }
            }
        }

        private String getWordSeparators() {
            return mWordSeparators;
        }

        public boolean isWordSeparator(int code) {
            String separators = getWordSeparators();
            // The code is cast to char and looked up as a one-character string, so a negative
            // command code matches only if its 16-bit char is in the separator string.
            return separators.contains(String.valueOf((char) code));
        }

        private void keyDownUp(int keyEventCode) {
            View focusCurrent = getCurrentFocus();
            if (focusCurrent != null) {
                EditText edittext = (EditText) focusCurrent;
                edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
                edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
            }
        }

        // Code 10 becomes an Enter key event and the digits '0' to '9' become digit key events;
        // any other separator replaces the current selection with its char.
        private void sendKey(int keyCode) {
            switch (keyCode) {
                case 10:
                    keyDownUp(KeyEvent.KEYCODE_ENTER);
                    break;
                default:
                    if (keyCode >= '0' && keyCode <= '9') {
                        // For '7' (55): 55 - 48 + KEYCODE_0 gives KEYCODE_7.
                        keyDownUp(keyCode - "0".charAt(0) + KeyEvent.KEYCODE_0);
                    } else {
                        View focusCurrent = getCurrentFocus();
                        if (focusCurrent != null) {
                            EditText edittext = (EditText) focusCurrent;
                            Editable editable = edittext.getText();
                            int start = Math.min(edittext.getSelectionStart(), edittext.getSelectionEnd());
                            // The range is normalised as in handleCharacter, so a separator typed
                            // over selected text replaces it.
                            editable.replace(start, Math.max(edittext.getSelectionStart(), edittext.getSelectionEnd()), String.valueOf((char) keyCode));
                        }
                    }
                    break;
            }
        }

        private boolean mCapsLock;
        private long mLastShiftTime;
        int caps = 0;

        // After a separator on either letter layout, the view's shift is set from mCapsLock or a
        // nonzero caps; symbol layouts are not touched.
        private void updateShiftKeyState() {
            if (mKeyboardView == null) {
                return;
            }
            if (latinKeyboardQwerty == mKeyboardView.getKeyboard() || latinKeyboardQwertyShift == mKeyboardView.getKeyboard()) {
                mKeyboardView.setShifted(mCapsLock || (caps != 0));
            }
        }

        // This and the callbacks below are empty, so text input, swipes and release events change
        // nothing.
        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }

        @Override
        public void onRelease(int primaryCode) {
        }
    };
}

package com.lorrolix.master.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Keeps only valid characters in its EditText: letters (Chinese included), digits, spaces, line
 * breaks, punctuation and math/currency signs. Emoji and other symbols are deleted as they are
 * typed or pasted. Each change is then handed on to the listeners added with addListener.
 */
public class ValidCharacterListener implements TextWatcher {
    ArrayList<TextWatcher> listeners = new ArrayList<>();
    boolean filtering;

    public void setEditText(EditText editText) {
        editText.addTextChangedListener(this);
    }

    public void addListener(TextWatcher listener) {
        listeners.add(listener);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (filtering) {
            return;
        }
        for (TextWatcher l : listeners) {
            l.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (filtering) {
            return;
        }
        for (TextWatcher l : listeners) {
            l.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (filtering) {
            return;
        }
        // Deleting re-enters this watcher; the flag makes those nested calls return at once.
        filtering = true;
        for (int i = s.length(); i > 0; ) {
            int cp = Character.codePointBefore(s, i);
            int n = Character.charCount(cp);
            if (!isValid(cp)) {
                s.delete(i - n, i);
            }
            i -= n;
        }
        filtering = false;
        for (TextWatcher l : listeners) {
            l.afterTextChanged(s);
        }
    }

    static boolean isValid(int cp) {
        if (cp > 0xFFFF) {
            return false;  //emoji 等补充平面字符
        }
        if (cp == '\n' || Character.isSpaceChar(cp) || Character.isLetterOrDigit(cp)) {
            return true;
        }
        switch (Character.getType(cp)) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
            case Character.MATH_SYMBOL:
            case Character.CURRENCY_SYMBOL:
                return true;
            default:
                return false;
        }
    }
}

package com.veldaren.rocketl.customcontent.productivity.email.utils;

import android.widget.MultiAutoCompleteTextView;

/** Splits a recipients field into tokens at spaces. */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ' ') i--;
        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        while (i < text.length() && text.charAt(i) != ' ') i++;
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}

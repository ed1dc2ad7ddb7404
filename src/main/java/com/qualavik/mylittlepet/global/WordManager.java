/*
 * Flags text containing any word from the R.array.bad_words resource. checkBadWords lowercases the
 * input and returns the bad_words_popup string on the first substring match, or null for null,
 * empty or unmatched input. init must run before checkBadWords, since badWords is null until then.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;

import com.qualavik.mylittlepet.R;

public class WordManager {
    static WordManager instance;
    String[] badWords;
    String popupMessage;

    public static WordManager getInstance() {
        if (instance == null)
            instance = new WordManager();

        return instance;
    }

    public void init(Context context) {
        badWords = context.getResources().getStringArray(R.array.bad_words);
        popupMessage = context.getResources().getString(R.string.bad_words_popup);
    }

    public String checkBadWords(String source) {
        if (source == null)
            return null;
        if (source.length() == 0)
            return null;

        source = source.toLowerCase();

        // Entries are compared as stored; only the input is lowercased.
        for (String word : badWords) {
            if (source.contains(word))
                return popupMessage;
        }

        return null;
    }
}

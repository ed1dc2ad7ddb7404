/*
 * String helpers with no state: Hangul-only filters, lenient number parsing that falls back to 0
 * or a default, Korean particle choice by the last syllable's final consonant, comma-list joining,
 * splitting and whole-item search, digit grouping, and shrinking a TextView until it fits. The
 * particle methods repeat the hasLetterBottom arithmetic and return resources through
 * Constants.getResString.
 */
package app.util;

import android.graphics.Point;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;

import java.util.Locale;

public class TextUtil {
    // utility : keep Hangul syllables only
    public static String extractLocalString(String aMsg) {
        // Keeps only the precomposed Hangul syllable block U+AC00 to U+D7A3, so spaces, digits,
        // Latin letters and punctuation are dropped, and a fully foreign input gives an empty
        // string.
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<aMsg.length(); i++) {
            char ch = aMsg.charAt(i);
            if (ch >= 0xAC00 && ch <= 0xD7A3)
                sb.append(ch);
        }
        return sb.toString();
    }

    // utility : keep Hangul syllables, '!' and '?'
    public static String extractLocalStringForVoiceCommand(String aMsg) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<aMsg.length(); i++) {
            char ch = aMsg.charAt(i);
            if ((ch >= 0xAC00 && ch <= 0xD7A3) || ch == '!' || ch == '?')
                sb.append(ch);
        }
        return sb.toString().trim();
    }

    // utility : integer conversion
    public static long parseLong(String aText) {
        if (aText == null)
            return 0;
        long n = 0;
        try {
            // Long.valueOf rejects spaces, commas and out-of-range text; every such failure
            // returns 0, which cannot be told apart from a parsed "0".
            n = Long.valueOf(aText);
        } catch (Throwable e) {
            n = 0;
        }
        return n;
    }

    // utility : integer conversion
    public static int parseInt(String aText) {
        if (aText == null)
            return 0;
        int n = 0;
        try {
            n = Integer.valueOf(aText);
        } catch (Throwable e) {
            n = 0;
        }
        return n;
    }

    // utility : Bottom check

    public static boolean hasLetterBottom(String str) {
        int len = str.length();

        if (len == 0)
            return false;
        char ch = str.charAt(len-1);
        if (ch >= 0xAC00 && ch <= 0xD7A3) {
            // 한글 음절 = (((초성 × 21) + 중성) × 28) + 종성 + 0xAC00

            ch -= 0xAC00;                            // 0xAC00은 '가'의 유니코드 값이다
            // The syllable offset is ((initial × 21) + medial) × 28 + final, so the offset mod 28
            // is the final-consonant index; e.g. U+AC01 gives offset 1, code 1, true, while U+AC00
            // gives 0, false.
            int code = ch%(28*21)%28;	        // 종성 번호 알아내기 (0~27)
            return (code != 0);
        }
        return false;
    }
    /**
     * Returns common_josa_i after a final consonant, else common_josa_ga, which also covers an
     * empty string and a non-Hangul last character such as a digit; str must not be null.
     */
    public static String getBottomLetterIGA(String str) { // 받침 유무에 따라 조사 선택
        int len = str.length();

        if (len == 0)
            return Constants.getResString(R.string.common_josa_ga);
        char ch = str.charAt(len-1);
        if (ch >= 0xAC00 && ch <= 0xD7A3) {
            ch -= 0xAC00;
            int code = ch%(28*21)%28;	// 종성 번호 알아내기 (0~27)
            if (code != 0)
                return Constants.getResString(R.string.common_josa_i);
            return Constants.getResString(R.string.common_josa_ga);
        }
        return Constants.getResString(R.string.common_josa_ga);
    }

    /**
     * Same rule: common_josa_eul after a final consonant, common_josa_rul otherwise.
     */
    public static String getBottomLetterEulRul(String str) { // 받침 유무에 따라 조사 선택
        int len = str.length();

        if (len == 0)
            return Constants.getResString(R.string.common_josa_rul);
        char ch = str.charAt(len-1);
        if (ch >= 0xAC00 && ch <= 0xD7A3) {
            ch -= 0xAC00;
            int code = ch%(28*21)%28;	// 종성 번호 알아내기 (0~27)
            if (code != 0)
                return Constants.getResString(R.string.common_josa_eul);
            return Constants.getResString(R.string.common_josa_rul);
        }
        return Constants.getResString(R.string.common_josa_rul);
    }

    /**
     * Same rule: common_josa_eun after a final consonant, common_josa_nun otherwise.
     */
    public static String getBottomLetterEunNun(String str) { // 받침 유무에 따라 조사 선택
        int len = str.length();

        if (len == 0)
            return Constants.getResString(R.string.common_josa_nun);
        char ch = str.charAt(len-1);
        if (ch >= 0xAC00 && ch <= 0xD7A3) {
            ch -= 0xAC00;
            int code = ch%(28*21)%28;	// 종성 번호 알아내기 (0~27)
            if (code != 0)
                return Constants.getResString(R.string.common_josa_eun);
            return Constants.getResString(R.string.common_josa_nun);
        }
        return Constants.getResString(R.string.common_josa_nun);
    }

    // utility : get comma String for String list
    public static String getCommaStringForArray(String[] aArray) {
        if (aArray == null)
            return "";
        StringBuffer sb = new StringBuffer();
        // Joins with ',' and no spaces; a null element is appended as the text "null", and an
        // empty array gives "".
        for (int i=0; i<aArray.length; i++) {
            if (i != 0)
                sb.append(',');
            sb.append(aArray[i]);
        }
        return sb.toString();
    }

    // utility : get string array for comma string
    public static String[] getStringArrayForCommadString(String str) {
        if (str == null || str.length() == 0)
            return new String[0];

        // String.split drops trailing empty items, so "a,b," gives two elements while ",a" gives
        // an empty first element.
        return str.split(",");
    }

    // utility : contain check for comma string
    public static boolean containsString(String aText, String aKey, int aStartIdx) {
        // Matches aKey only as a whole comma-separated item: a hit not followed by a comma or the
        // string end is skipped and the search resumes past it. E.g. "ego" in "category,ego" first
        // hits index 3, fails on the next 'r', then matches at 9.
        int idx = aText.indexOf(aKey, aStartIdx);
        if (idx == -1)
            return false;
        int len = aText.length();
        int endIdx = idx + aKey.length();
        if (endIdx < len && aText.charAt(endIdx) != ',')
            return containsString(aText, aKey, endIdx);
        // Only a hit at index 0 skips the left check; any other hit must follow a comma.
        if (idx > 0 && aText.charAt(idx-1) != ',')
            return containsString(aText, aKey, endIdx);
        return true;
    }

    public static boolean isEmpty(String aMsg) {
        return (aMsg == null || aMsg.length() == 0);
    }

    public static String getCommaNumber(long num) {
        boolean isMinus = num < 0;
        if (isMinus) num = -num;

        String retVal = "";

        // Peels three digits per pass, zero-padding inner groups; e.g. -1234567 builds ",567",
        // then ",234,567", then "-1,234,567", and 0 yields "0".
        while (true) {
            int t = (int)(num%1000);
            num /= 1000;
            if (num <= 0) {
                retVal = (isMinus ? ("-"+t) : "" + t) + retVal;
                break;
            }
            retVal = (String.format(Locale.getDefault(), ",%03d", t)) + retVal;
        }
        return retVal;
    }

    public static String getCommaNumber(String num) {
        return getCommaNumber(Integer.parseInt(num));
    }

    public static int getEditTextCommaNumber(EditText edit, int aDefault) {
        String numStr = edit.getText().toString();
        return getStringCommaNumber(numStr, aDefault);
    }

    public static int getStringCommaNumber(String aStr, int aDefault) {
        // Removes every comma before parsing, so "1,234" gives 1234; empty text or anything still
        // not an int returns aDefault.
        String numStr = aStr.replace(",","");
        try {
            return Integer.valueOf(numStr);
        } catch (Throwable t) {
            return aDefault;
        }
    }

    public static String getMonthStr(int aMon) {
        String retVal = "";
        // Turns a zero-based month index into unpadded one-based text, e.g. 0 gives "1" and 11
        // gives "12".
        int mon = aMon + 1;
        retVal = retVal + mon;
        return retVal;
    }

    public static void adjustTextViewFontSize(TextView aTextView, float fontSize, int maxWidth) {
        aTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        Point size = DisplayUtil.getViewSize(aTextView);
        // Shrinks by 0.5 dip and re-measures until the width DisplayUtil.getViewSize reports is at
        // most maxWidth; the starting fontSize is applied even when it already fits.
        while (size.x > maxWidth) {
            fontSize -= 0.5F;
            aTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            size = DisplayUtil.getViewSize(aTextView);
        }
    }

}

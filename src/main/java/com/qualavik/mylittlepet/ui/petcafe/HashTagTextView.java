/*
 * Turns plain text into clickable hashtags on top of the ellipsizing view. setTaggedText
 * HTML-escapes the text and wraps each #word match in an anchor whose URL carries the URL-encoded
 * tag. It turns newlines into line breaks and hands the HTML to setTextViewHTML. setTextViewHTML
 * parses it and swaps every URLSpan for a HashTagUrlSpan, which opens the URL through
 * AppUtil.executeUrl with linkSuffix appended when one is set. extractTags uses the same pattern
 * to list a text's distinct tags.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashTagTextView extends EllipsizingTextView
{
    public static ArrayList<String> extractTags(String str) {
        ArrayList<String> tagList = new ArrayList<>();
        // Null or empty input gives an empty list, not null.
        if(str == null || str.length() == 0)
            return tagList;

        Pattern MY_PATTERN = Pattern.compile("#\\w+", Pattern.UNICODE_CASE);
        Matcher mat = MY_PATTERN.matcher(str);
        while (mat.find()) {
            String tag = str.substring(mat.start(), mat.end());
            // Duplicates are dropped by exact, case-sensitive match, keeping first-seen order:
            // "#cat #Cat #cat" gives ["#cat", "#Cat"].
            if( tagList.indexOf(tag) == -1 )
                tagList.add(tag);
        }

        return tagList;
    }

    String linkSuffix;
    protected String srcText;

    public HashTagTextView(Context context) {
        super(context);
    }

    public HashTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTaggedText(String srcText){
        try {
            if( srcText == null )
                srcText = "";

            // The raw text is kept here, while the view shows the version built from HTML.
            this.srcText = srcText;

            StringBuilder sb = new StringBuilder();
            Matcher mat = Pattern.compile("#\\w+", Pattern.UNICODE_CASE).matcher(srcText);
            int last = 0;
            while (mat.find()) {
                // Text between tags is HTML-escaped so characters such as < or & show as typed
                // instead of being parsed as markup.
                sb.append(TextUtils.htmlEncode(srcText.substring(last, mat.start())));
                String tag = mat.group();
                String urlConverted = null;
                try {
                    // URL-encoding lets the tag sit in a query string: "#cat" becomes "%23cat".
                    urlConverted = URLEncoder.encode(tag, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (urlConverted == null)
                    sb.append(TextUtils.htmlEncode(tag));
                else
                    sb.append(String.format("<a href='hellopetex://article?tag=%s'>%s</a>", urlConverted, TextUtils.htmlEncode(tag)));
                last = mat.end();
            }
            sb.append(TextUtils.htmlEncode(srcText.substring(last)));

            // Html.fromHtml treats newlines as whitespace, so they are turned into explicit
            // breaks.
            String s = sb.toString().replace("\n", "<BR/>");
            setTextViewHTML(s);
        }
        catch(Throwable t){
            // Any failure leaves the view empty instead of half-built.
            setText("");
        }
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // The anonymous subclass overrides onClick to append linkSuffix; the parent onClick, which
        // opens the URL unchanged, is not used on this path.
        ClickableSpan clickable = new HashTagUrlSpan(span) {
            @Override
            public void onClick(View view) {
                if( linkSuffix == null )
                    AppUtil.executeUrl(getContext(), urlSpan.getURL(), false);
                else
                    AppUtil.executeUrl(getContext(), urlSpan.getURL() + linkSuffix, false);
            }
        };
        // The new span takes the same range and flags as the URLSpan, which is then removed so
        // that only the new span reacts to clicks.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(String html)
    {
        // 원하는 색으로 지정한다.
        setLinkTextColor(0xFFF77C33);

        // html을 파싱해준다.
        CharSequence sequence = Html.fromHtml(html);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        // A SpannableStringBuilder is Spanned, so EllipsizingTextView stores it as the full text
        // and ellipsizes it like any other text.
        setText(strBuilder);
        // LinkMovementMethod routes touches to ClickableSpan.onClick; without it the links would
        // not respond.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The suffix is read at click time, so a change also applies to links already shown; null
     * means no suffix.
     */
    public void setLinkSuffix(String linkSuffix){
        this.linkSuffix = linkSuffix;
    }

    class HashTagUrlSpan extends ClickableSpan {
        protected URLSpan urlSpan;
        public HashTagUrlSpan(URLSpan span) {
            urlSpan = span;
        }

        @Override
        public void onClick(View widget) {
            AppUtil.executeUrl(getContext(), urlSpan.getURL(), false);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the link colour set by super but removes the underline.
            ds.setUnderlineText(false);
        }
    }
}

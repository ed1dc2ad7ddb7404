/*
 * Loads a BMFont text descriptor and its atlas image from raw resources that share one base name.
 * It reads the header metrics and indexes the glyph and kerning lines, which the text view looks
 * up while laying out characters.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * BMFont 해석 정보
 */
public class BMFontInfo extends BaseRawInfo {
    int lineHeight;
    int baseLine;
    int scaleW, scaleH;

    HashMap<Character, BMFontChar> fontMap;
    /**
     * Kerning keys join the two characters with a dash, so first=65 second=86 becomes "A-V". The
     * text view builds the same key from consecutive glyph ids.
     */
    HashMap<String, Integer> kerningMap;

    Bitmap atlasBitmap;

    public BMFontInfo(Context context, String basename) {
        String rawInfo = readInfoString(context, "raw/" + basename);
        // When there is no descriptor text the constructor stops here, so both maps and the atlas
        // bitmap stay null for every getter.
        if (rawInfo == null) return;

        lineHeight = getIntProperty(rawInfo, "lineHeight=");
        baseLine = getIntProperty(rawInfo, "base=");
        scaleW = getIntProperty(rawInfo, "scaleW=");
        scaleH = getIntProperty(rawInfo, "scaleH=");

        fontMap = new HashMap<>();
        kerningMap = new HashMap<>();

        String[] lines = rawInfo.split("\n");
        for (String line : lines) {
            // The "char id" and "kerning first" prefixes pick out glyph lines and pair lines while
            // skipping the "chars count" and "kernings count" header lines. A repeated id or pair
            // overwrites the earlier entry.
            if (line.startsWith("char id")) {
                BMFontChar info = new BMFontChar(line);
                fontMap.put(info.getCharId(), info);
            } else if (line.startsWith("kerning first")) {
                char firstChar = (char) getIntProperty(line, "first=");
                char secondChar = (char) getIntProperty(line, "second=");
                int amount = getIntProperty(line, "amount=");
                kerningMap.put(firstChar + "-" + secondChar, amount);
            }
        }

        atlasBitmap = readRawImageBitmap(context, "raw/" + basename + "_bmp");
    }

    public Bitmap getAtlasBitmap() { return atlasBitmap; }
    public HashMap<Character, BMFontChar> getFontMap() {
        return fontMap;
    }
    public HashMap<String, Integer> getKerningMap() {
        return kerningMap;
    }
    public int getLineHeight() { return lineHeight; }
    public int getBase() { return baseLine; }
    public int getScaleW() { return scaleW; }
    public int getScaleH() { return scaleH; }
}

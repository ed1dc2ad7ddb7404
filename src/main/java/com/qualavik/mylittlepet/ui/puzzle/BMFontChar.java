/*
 * Parses one glyph line of an AngelCode BMFont text descriptor into the glyph's atlas rectangle,
 * draw offsets and pen advance, which BMFontInfo stores by character and BMFontTextView reads
 * while measuring and drawing. Keys it does not know are ignored, and absent keys leave their
 * field at 0.
 */
package com.qualavik.mylittlepet.ui.puzzle;

/**
 * BMFont 글자 정보
 * AngelCode BMFont의 Text 형식 출력에 따른다.
 *
 * 형식:
 * char id=글자유니코드값 x=텍스쳐좌표X y=텍스쳐좌표Y width=텍스쳐크기X height=텍스쳐크기Y xoffset=여백X yoffset=여백Y xadvance=간격
 */
public class BMFontChar {
    char charId;
    /**
     * Top-left corner of the glyph inside the atlas bitmap, in unscaled atlas pixels.
     */
    int posX, posY;
    int width;
    int height;
    int xOffset;
    int yOffset;
    int xAdvance;

    /**
     * Tokens are split on single spaces and matched by key prefix including the '=', so "x=" never
     * matches "xoffset=" or "xadvance=". A value that is not an integer makes Integer.valueOf
     * throw, and the char cast keeps only the low 16 bits of the id.
     */
    public BMFontChar(String line) {
        String[] parts = line.split(" ");
        for (String part : parts) {
            if (part.startsWith("id="))
                charId = (char) Integer.valueOf(part.substring(3)).intValue();
            else if (part.startsWith("x="))
                posX = Integer.valueOf(part.substring(2));
            else if (part.startsWith("y="))
                posY = Integer.valueOf(part.substring(2));
            else if (part.startsWith("width="))
                width = Integer.valueOf(part.substring(6));
            else if (part.startsWith("height="))
                height = Integer.valueOf(part.substring(7));
            else if (part.startsWith("xoffset="))
                xOffset = Integer.valueOf(part.substring(8));
            else if (part.startsWith("yoffset="))
                yOffset = Integer.valueOf(part.substring(8));
            else if (part.startsWith("xadvance="))
                xAdvance = Integer.valueOf(part.substring(9));
        }
    }

    public char getCharId() {
        return charId;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    public int getXAdvance() {
        return xAdvance;
    }
}

/*
 * Caches particle and bitmap-font resources in a lazily created singleton, indexed by the
 * `PARTICLE_` and `BMFONT_` constants. A getter builds the entry from its spec or name the first
 * time an id is asked for and returns the same object afterward. `loadAll` builds every entry
 * ahead of time. `clearAll` drops them so the next request rebuilds them.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import com.qualavik.mylittlepet.global.AppInfo;

public class GameResManager {
    public static final int BMFONT_RESULT_HEART = 0;
    public static final int BMFONT_NORMAL_SCORE = 1;
    public static final int BMFONT_SMALL_SCORE = 2;
    public static final int BMFONT_MATCH = 3;
    public static final int BMFONT_COMBO = 4;
    public static final int BMFONT_CROSS = 5;
    public static final int BMFONT_ADD_TIME = 6;
    public static final int BMFONT_ITEM_TIMER = 7;
    public static final int BMFONT_ITEM_CROSS = 8;
    public static final int BMFONT_ITEM_COMBO = 9;
    public static final int BMFONT_MATCH_FEVER = 10;

    public static final int BMFONT_COUNT = 11;

    public static final int PARTICLE_FEVER = 0;
    public static final int PARTICLE_FIREWORK = 1;
    public static final int PARTICLE_PORTION = 2;
    public static final int PARTICLE_SLOW_SNOW = 3;
    public static final int PARTICLE_FAST_SNOW = 4;
    public static final int PARTICLE_SMOG = 5;

    public static final int PARTICLE_COUNT = 6;

    static GameResManager instance;

    public static GameResManager getInstance() {
        if (instance == null)
            instance = new GameResManager();
        return instance;
    }

    /**
     * Order must match the `PARTICLE_` constants; index 4 (fast snow) reuses the slow snow bitmap.
     * Only fireworks emit 4.
     */
    ParticleSpec[] particleSpecs = {
            new ParticleSpec("rising_star", "rising_star_bmp", 1),
            new ParticleSpec("pg_firework", "pg_firework_bmp", 4),
            new ParticleSpec("pg_portion", "pg_portion_bmp", 1),
            new ParticleSpec("pg_slow_snow", "pg_slow_snow_bmp", 1),
            new ParticleSpec("pg_fast_snow", "pg_slow_snow_bmp", 1),
            new ParticleSpec("pg_smog", "pg_smog_bmp", 1)
    };

    /**
     * Eleven names, one per `BMFONT_` constant in the same order, so `BMFONT_COUNT` must stay
     * equal to this length.
     */
    String[] fontNames = { "score_font56", "score_font38", "score_font26",
            "fnt_match", "fnt_combo", "fnt_cross", "fnt_add_time", "fnt_item_timer", "fnt_item_cross", "fnt_item_combo",
            "fnt_match_fever"};

    /**
     * Six slots, matching `PARTICLE_COUNT` and the six specs.
     */
    ParticleInfo []particleInfos = new ParticleInfo[6];
    BMFontInfo []bmFontInfos = new BMFontInfo[BMFONT_COUNT];


    protected GameResManager() {
        clearAll();
    }

    /**
     * Calling each getter fills every empty slot, so loading cost is paid here rather than on
     * first use.
     */
    public void loadAll() {
        for (int i = 0; i < PARTICLE_COUNT; i++)
            getParticleInfo(i);
        for (int i = 0; i < BMFONT_COUNT; i++)
            getBMFontInfo(i);
    }

    /**
     * An id outside 0 to 5 throws `ArrayIndexOutOfBoundsException`, and so does 0 to 10 for fonts.
     */
    public ParticleInfo getParticleInfo(int id) {
        ParticleInfo particleInfo = particleInfos[id];
        if (particleInfo != null)
            return  particleInfo;

        ParticleSpec spec = particleSpecs[id];
        particleInfo = new ParticleInfo(AppInfo.getInstance().getContext(), spec.resName, spec.bitmapName, spec.emitCount);
        particleInfos[id] = particleInfo;
        return particleInfo;
    }

    public BMFontInfo getBMFontInfo(int id) {
        BMFontInfo fontInfo = bmFontInfos[id];
        if (fontInfo != null)
            return  fontInfo;

        String name = fontNames[id];
        fontInfo = new BMFontInfo(AppInfo.getInstance().getContext(), name);
        bmFontInfos[id] = fontInfo;
        return fontInfo;
    }

    /**
     * Only drops the cached references; the next getter call builds a new instance from the spec
     * or name.
     */
    public void clearAll() {
        for (int i = 0; i < PARTICLE_COUNT; i++)
            particleInfos[i] = null;
        for (int i = 0; i < BMFONT_COUNT; i++)
            bmFontInfos[i] = null;
    }

    /**
     * Holds the raw resource name, the bitmap name and the emit count used to build one particle
     * effect.
     */
    class ParticleSpec {
        String resName;
        String bitmapName;
        int emitCount;

        public ParticleSpec(String resName, String bitmapName, int emitCount) {
            this.resName = resName;
            this.bitmapName = bitmapName;
            this.emitCount = emitCount;
        }
    }
}

/*
 * Holds the puzzle game's tunable timing and obstacle values in one shared instance, with defaults
 * set in the field initializers. init loads them from a private file as a Bundle of strings, and
 * the server path overwrites them from JSON when its date differs from configUpdateDate and then
 * writes them back to that file. getConfigBundle exports the values in the same string format, so
 * its result can be fed back into updateConfig(Bundle). crcValue is an XOR checksum of most
 * fields, recomputed whenever these methods change them, and checkCRC compares it with the live
 * values. getObstacleSpan turns the values into a turn count or a time for a given level.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;

import app.util.FileUtil;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.ui.puzzle.PuzzleCell;

import org.json.JSONObject;

public class GameConfig {
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    static GameConfig instance;

    // 최대 실패 보너스 시간(ms)
    public long maxFailBonusTime = 10000;
    // 최대 게임 시간(ms)
    public long maxRemainTime = 99000;
    // 경고 시작 시간(ms)
    public long firstRedAlertTime = 5000;
    // 경고 간격(ms)
    public long redAlertGap = 1000;

    // 얼음 턴 수
    public int iceTurn = 10;
    // 얼음 턴 수 레벨 감소 간격
    public int iceTurnLevelSpan = 20;
    // 얼음 시작 시점(0~1)
    public float iceStartTimePos = 0.75f;
    // 얼음 스테이지 최소 시간
    public long iceMinTime = 9000;

    // 최소 독 턴 수
    public int minPoisonTurn = 5;
    // 최대 독 턴 수
    public int maxPoisonTurn = 10;
    // 독턴 수 레벨 감소 간격
    public int poisonTurnLevelSpan = 20;

    // 최소 물음표 설정 시간
    public long minQuestionTime = 5000;
    // 최대 물음표 설정 시간
    public long maxQuestionTime = 10000;
    // 물음표 설정 레벨 감소 간격
    public int questionTimeLevelSpan = 20;

    // 장애물 스테이지 간격
    public int obstacleGap = 5;

    // 피버 모드 시간
    public long feverTime = 7000;

    // 마지막 설정 업데이트 일자
    public int configUpdateDate;
    /**
     * Checksum taken by getCRC at the last load or update. checkCRC is true only while the fields
     * still produce this same value.
     */
    public int crcValue;
    /**
     * Set only by updateConfig(Bundle), true when the key "isFeverTest" holds "1". getConfigBundle
     * exports it as "1" or "0". It is not part of the checksum.
     */
    public boolean isFeverTest;

    /**
     * Lazily creates the single instance and returns it, so all callers read and change the same
     * fields.
     */
    public static GameConfig getInstance() {
        if (instance == null)
            instance = new GameConfig();
        return instance;
    }

    /**
     * Reads the saved file and applies it without saving it again, since it came from that file.
     * The checksum is recomputed afterwards in all cases.
     */
    public void init(Context context) {
        String filePath = getConfigFilePath(context);
        Bundle bundle = FileUtil.readBundleFromFile(GameConfig.class.getClassLoader(), filePath);
        updateConfig(bundle, false);
        // Runs even when updateConfig returned early, so that the default values also get a
        // matching checksum.
        crcValue = getCRC();
    }

    public int getUpdateDate() {
        return this.configUpdateDate;
    }

    /**
     * XORs each included field into a long, starting from 0. Equal values cancel out in pairs, so
     * it works only as a cheap check that the values were not changed, not as a unique
     * fingerprint.
     */
    public int getCRC() {
        long crc = 0;
        crc = crc ^ this.maxFailBonusTime;
        crc = crc ^ this.maxRemainTime;
        crc = crc ^ this.iceTurn;
        crc = crc ^ this.iceTurnLevelSpan;
        // The float is scaled by 1000 and truncated, so 0.75 contributes 750, and any change
        // smaller than 0.001 leaves the checksum unchanged.
        crc = crc ^ (long) (this.iceStartTimePos * 1000);
        crc = crc ^ this.iceMinTime;
        crc = crc ^ this.minPoisonTurn;
        crc = crc ^ this.maxPoisonTurn;
        crc = crc ^ this.poisonTurnLevelSpan;
        crc = crc ^ this.minQuestionTime;
        crc = crc ^ this.maxQuestionTime;
        crc = crc ^ this.questionTimeLevelSpan;
        crc = crc ^ this.obstacleGap;
        crc = crc ^ this.feverTime;

        // The cast keeps only the low 32 bits of the combined long.
        return (int)crc;
    }

    /**
     * Restores values from a Bundle in which every value is a String, as written by saveConfig. It
     * does nothing on null or when "maxRemainTime" is absent. Other absent keys read as 0. A parse
     * failure is swallowed and leaves every field and crcValue as they were, and nothing is saved.
     */
    public void updateConfig(Bundle bundle, boolean isSave) {
        // Snapshot of the state before this call, used by the catch block to roll back.
        Bundle prev = null;
        int prevDate = this.configUpdateDate;
        int prevCrc = this.crcValue;
        try {
            if (bundle == null)
                return;
            // 아직 초기값
            if (!bundle.containsKey("maxRemainTime"))
                return;

            // Taken before any field is written, so it holds the old values in the same string
            // format this method reads.
            prev = getConfigBundle();

            // Written only when present, because getConfigBundle leaves this key out. On rollback,
            // the recursive call therefore keeps whatever date is current, and the catch block
            // then restores the old date explicitly.
            if (bundle.containsKey("configUpdateDate"))
                this.configUpdateDate = readBundleInt(bundle, "configUpdateDate");

            // Every remaining key is read unconditionally, so a missing one sets its field to 0.
            // Parsing failures throw from the readBundle helpers.
            this.maxFailBonusTime = readBundleLong(bundle, "maxFailBonusTime");
            this.maxRemainTime = readBundleLong(bundle, "maxRemainTime");
            this.firstRedAlertTime = readBundleLong(bundle, "firstRedAlertTime");
            this.redAlertGap = readBundleLong(bundle, "redAlertGap");
            this.iceTurn = readBundleInt(bundle, "iceTurn");
            this.iceTurnLevelSpan = readBundleInt(bundle, "iceTurnLevelSpan");
            this.iceStartTimePos = readBundleFloat(bundle, "iceStartTimePos");
            this.iceMinTime = readBundleLong(bundle, "iceMinTime");
            this.minPoisonTurn = readBundleInt(bundle, "minPoisonTurn");
            this.maxPoisonTurn = readBundleInt(bundle, "maxPoisonTurn");
            this.poisonTurnLevelSpan = readBundleInt(bundle, "poisonTurnLevelSpan");
            this.minQuestionTime = readBundleLong(bundle, "minQuestionTime");
            this.maxQuestionTime = readBundleLong(bundle, "maxQuestionTime");
            this.questionTimeLevelSpan = readBundleInt(bundle, "questionTimeLevelSpan");
            this.obstacleGap = readBundleInt(bundle, "obstacleGap");
            this.feverTime = readBundleLong(bundle, "feverTime");

            // Recomputed here so that checkCRC passes for the values just applied.
            this.crcValue = getCRC();

            // Read after the checksum is taken, because this flag is not part of it.
            this.isFeverTest = (readBundleInt(bundle, "isFeverTest")==1);

            // If saving throws, the catch below also rolls back the fields that were just applied.
            if (isSave)
                saveConfig();
        }
        catch (Throwable th) {
            // prev is null only if the failure happened before the snapshot was taken, and then
            // nothing is restored. The recursive call restores the fields and isFeverTest from the
            // snapshot, but it also recomputes crcValue, so the old checksum and date are put back
            // afterwards.
            if (prev != null) {
                updateConfig(prev, false);
                this.configUpdateDate = prevDate;
                this.crcValue = prevCrc;
            }
        }
    }

    /**
     * Writes every persisted value as a decimal string to the same path init reads from, which is
     * why the readBundle helpers parse strings.
     */
    void saveConfig() {
        Context context = AppInfo.getInstance().getContext();

        Bundle bundle = new Bundle();

        bundle.putString("configUpdateDate", ""+this.configUpdateDate);
        bundle.putString("maxFailBonusTime", ""+this.maxFailBonusTime);
        bundle.putString("maxRemainTime", ""+this.maxRemainTime);
        bundle.putString("firstRedAlertTime", ""+this.firstRedAlertTime);
        bundle.putString("redAlertGap", ""+this.redAlertGap);
        bundle.putString("iceTurn", ""+this.iceTurn);
        bundle.putString("iceTurnLevelSpan", ""+this.iceTurnLevelSpan);
        bundle.putString("iceStartTimePos", ""+this.iceStartTimePos);
        bundle.putString("iceMinTime", ""+this.iceMinTime);
        bundle.putString("minPoisonTurn", ""+this.minPoisonTurn);
        bundle.putString("maxPoisonTurn", ""+this.maxPoisonTurn);
        bundle.putString("poisonTurnLevelSpan", ""+this.poisonTurnLevelSpan);
        bundle.putString("minQuestionTime", ""+this.minQuestionTime);
        bundle.putString("maxQuestionTime", ""+this.maxQuestionTime);
        bundle.putString("questionTimeLevelSpan", ""+this.questionTimeLevelSpan);
        bundle.putString("obstacleGap", ""+this.obstacleGap);
        bundle.putString("feverTime", ""+this.feverTime);

        String filePath = getConfigFilePath(context);
        FileUtil.saveBundleToFile(bundle, filePath);
    }

    // 서버에서 받은 설정으로 갱신
    // json : 변경된 설정 데이터. 없으면 null
    // updateDate : 서버 설정 일자. 현재 일자와 다르면 갱신 후 저장.
    public void updateConfig(JSONObject json, int updateDate) {
        // A matching date means the server has nothing new, so nothing is changed or saved.
        if (this.configUpdateDate != updateDate) {
            // Each key is optional. A present key that cannot be read as the expected type falls
            // back to the field's current value, through the default argument.
            if (json != null) {
                if (json.has("maxFailBonusTime"))
                    this.maxFailBonusTime = JSONUtil.getJsonLong(json, "maxFailBonusTime", this.maxFailBonusTime);
                if (json.has("maxRemainTime"))
                    this.maxRemainTime = JSONUtil.getJsonLong(json, "maxRemainTime", this.maxRemainTime);
                if (json.has("firstRedAlertTime"))
                    this.firstRedAlertTime = JSONUtil.getJsonLong(json, "firstRedAlertTime", this.firstRedAlertTime);
                if (json.has("redAlertGap"))
                    this.redAlertGap = JSONUtil.getJsonLong(json, "redAlertGap", this.redAlertGap);
                if (json.has("iceTurn"))
                    this.iceTurn = JSONUtil.getJsonInt(json, "iceTurn", this.iceTurn);
                if (json.has("iceTurnLevelSpan"))
                    this.iceTurnLevelSpan = JSONUtil.getJsonInt(json, "iceTurnLevelSpan", this.iceTurnLevelSpan);
                if (json.has("iceStartTimePos"))
                    this.iceStartTimePos = JSONUtil.getJsonFloat(json, "iceStartTimePos", this.iceStartTimePos);
                if (json.has("iceMinTime"))
                    this.iceMinTime = JSONUtil.getJsonLong(json, "iceMinTime", this.iceMinTime);
                if (json.has("minPoisonTurn"))
                    this.minPoisonTurn = JSONUtil.getJsonInt(json, "minPoisonTurn", this.minPoisonTurn);
                if (json.has("minPoisonTurn"))
                    this.minPoisonTurn = JSONUtil.getJsonInt(json, "minPoisonTurn", this.minPoisonTurn);
                if (json.has("maxPoisonTurn"))
                    this.maxPoisonTurn = JSONUtil.getJsonInt(json, "maxPoisonTurn", this.maxPoisonTurn);
                if (json.has("poisonTurnLevelSpan"))
                    this.poisonTurnLevelSpan = JSONUtil.getJsonInt(json, "poisonTurnLevelSpan", this.poisonTurnLevelSpan);
                if (json.has("minQuestionTime"))
                    this.minQuestionTime = JSONUtil.getJsonLong(json, "minQuestionTime", this.minQuestionTime);
                if (json.has("maxQuestionTime"))
                    this.maxQuestionTime = JSONUtil.getJsonLong(json, "maxQuestionTime", this.maxQuestionTime);
                if (json.has("questionTimeLevelSpan"))
                    this.questionTimeLevelSpan = JSONUtil.getJsonInt(json, "questionTimeLevelSpan", this.questionTimeLevelSpan);
                if (json.has("obstacleGap"))
                    this.obstacleGap = JSONUtil.getJsonInt(json, "obstacleGap", this.obstacleGap);
                if (json.has("feverTime"))
                    this.feverTime = JSONUtil.getJsonLong(json, "feverTime", this.feverTime);

                // Only recomputed when JSON was applied. With null JSON the fields do not change,
                // so the old checksum still matches.
                this.crcValue = getCRC();

            }
            // Even with null JSON the new date is recorded and saved, so the same date is not
            // handled again after a restart.
            this.configUpdateDate = updateDate;
            saveConfig();
        }
    }

    /**
     * Returns 0 when the key is absent. A present value that is not a valid integer string makes
     * Integer.valueOf throw, which updateConfig(Bundle) catches.
     */
    int readBundleInt(Bundle bundle, String key) {
        if (!bundle.containsKey(key))
            return 0;
        String val = bundle.getString(key);
        return Integer.valueOf(val);
    }

    /**
     * Same contract as readBundleInt, but for long values.
     */
    long readBundleLong(Bundle bundle, String key) {
        if (!bundle.containsKey(key))
            return 0;
        String val = bundle.getString(key);
        return Long.valueOf(val);
    }

    /**
     * Same contract as readBundleInt, but for float values. An absent key gives 0f.
     */
    float readBundleFloat(Bundle bundle, String key) {
        if (!bundle.containsKey(key))
            return 0f;
        String val = bundle.getString(key);
        return Float.valueOf(val);
    }

    /**
     * False when a field covered by getCRC has changed since crcValue was last set by init or an
     * update method.
     */
    public boolean checkCRC() {
        return (this.crcValue == getCRC());
    }

    /**
     * Builds the path under the app's private files directory. init and saveConfig both use this
     * path, so they always read and write the same file.
     */
    String getConfigFilePath(Context context) {
        String filePath = context.getFilesDir() + "/GameConf_2.dat";
        return filePath;

    }

    // 설정값과 타입/설명, 키 목록을 담은 번들
    public Bundle getConfigBundle() {
        // For each value it adds the value as a string, a descriptor under the same key prefixed
        // with "_", and the key's name in the comma-separated "keys" list, which records the
        // display order.
        Bundle configData = new Bundle();
        StringBuffer keys = new StringBuffer();
        configData.putString("maxFailBonusTime", ""+this.maxFailBonusTime);
        // Each descriptor starts with a short code and a slash, followed by descriptive text.
        configData.putString("_maxFailBonusTime", "l/\ucd5c\ub300 \uc2e4\ud328 \ubcf4\ub108\uc2a4 \uc2dc\uac04(ms)");
        keys.append("maxFailBonusTime");

        configData.putString("maxRemainTime", ""+this.maxRemainTime);
        configData.putString("_maxRemainTime", "l/\ucd5c\ub300 \uac8c\uc784 \uc2dc\uac04(ms)");
        keys.append(",maxRemainTime");

        configData.putString("firstRedAlertTime", ""+this.firstRedAlertTime);
        configData.putString("_firstRedAlertTime", "l/\uacbd\uace0 \uc2dc\uc791 \uc2dc\uac04(ms)");
        keys.append(",firstRedAlertTime");

        configData.putString("redAlertGap", ""+this.redAlertGap);
        configData.putString("_redAlertGap", "l/\uacbd\uace0 \uac04\uaca9(ms)");
        keys.append(",redAlertGap");

        configData.putString("iceTurn", ""+this.iceTurn);
        configData.putString("_iceTurn", "i/\uc5bc\uc74c \ud134 \uc218");
        keys.append(",iceTurn");

        configData.putString("iceTurnLevelSpan", ""+this.iceTurnLevelSpan);
        configData.putString("_iceTurnLevelSpan", "i/\uc5bc\uc74c \ud134 \uac10\uc18c \ub808\ubca8 \uac04\uaca9");
        keys.append(",iceTurnLevelSpan");

        configData.putString("iceStartTimePos", ""+this.iceStartTimePos);
        configData.putString("_iceStartTimePos", "f/\uc5bc\uc74c \uc2dc\uc791 \uc2dc\uc810(0~1)");
        keys.append(",iceStartTimePos");

        configData.putString("iceMinTime", ""+this.iceMinTime);
        configData.putString("_iceMinTime", "i/\uc5bc\uc74c \uc2a4\ud14c\uc774\uc9c0 \ucd5c\uc18c \uc2dc\uac04");
        keys.append(",iceMinTime");

        configData.putString("minPoisonTurn", ""+this.minPoisonTurn);
        configData.putString("_minPoisonTurn", "i/\ucd5c\uc18c \ub3c5 \ud134 \uc218");
        keys.append(",minPoisonTurn");

        configData.putString("maxPoisonTurn", ""+this.maxPoisonTurn);
        configData.putString("_maxPoisonTurn", "i/\ucd5c\ub300 \ub3c5 \ud134 \uc218");
        keys.append(",maxPoisonTurn");

        configData.putString("poisonTurnLevelSpan", ""+this.poisonTurnLevelSpan);
        configData.putString("_poisonTurnLevelSpan", "i/\ub3c5 \ud134 \uac10\uc18c \ub808\ubca8 \uac04\uaca9");
        keys.append(",poisonTurnLevelSpan");

        configData.putString("minQuestionTime", ""+this.minQuestionTime);
        configData.putString("_minQuestionTime", "l/\ucd5c\uc18c \ubb3c\uc74c\ud45c \uc2dc\uac04(ms)");
        keys.append(",minQuestionTime");

        configData.putString("maxQuestionTime", ""+this.maxQuestionTime);
        configData.putString("_maxQuestionTime", "l/\ucd5c\ub300 \ubb3c\uc74c\ud45c \uc2dc\uac04(ms)");
        keys.append(",maxQuestionTime");

        configData.putString("questionTimeLevelSpan", ""+this.questionTimeLevelSpan);
        configData.putString("_questionTimeLevelSpan", "i/\ubb3c\uc74c\ud45c \uc2dc\uac04 \uac10\uc18c \ub808\ubca8 \uac04\uaca9");
        keys.append(",questionTimeLevelSpan");

        configData.putString("obstacleGap", ""+this.obstacleGap);
        configData.putString("_obstacleGap", "i/\uc7a5\uc560\ubb3c \uc2a4\ud14c\uc774\uc9c0 \uac04\uaca9");
        keys.append(",obstacleGap");

        configData.putString("feverTime", ""+this.feverTime);
        configData.putString("_feverTime", "l/\ud53c\ubc84 \ubaa8\ub4dc \uc2dc\uac04");
        keys.append(",feverTime");

        // Exported as "1" or "0", which is the form updateConfig(Bundle) tests for when the bundle
        // is applied again.
        configData.putString("isFeverTest", this.isFeverTest ? "1":"0");
        configData.putString("_isFeverTest", "e/\ud53c\ubc84 \ud14c\uc2a4\ud2b8/Off|On");
        keys.append(",isFeverTest");

        // Only the value keys appear in this list, never the "_" descriptors or "keys" itself. For
        // example, it starts "maxFailBonusTime,maxRemainTime,...".
        configData.putString("keys", keys.toString());
        return configData;
    }

    /**
     * Ice always returns the fixed iceTurn. Poison1 and Question shrink by one step for every full
     * level span, clamped to their minimum, and any other state returns 0. The level spans must be
     * nonzero, because level is divided by them.
     */
    public long getObstacleSpan(PuzzleCell.PuzzleState state, int level) {
        switch(state) {
            case Ice:
                return this.iceTurn;
            case Poison1:
            {
                // Integer division counts the completed spans. With the defaults at level 45, that
                // gives 10 - 45/20 = 8 turns. At level 120 it gives 10 - 6 = 4, which is raised to
                // the minimum of 5.
                long span = this.maxPoisonTurn - level / this.poisonTurnLevelSpan;
                if (span < this.minPoisonTurn)
                    span = this.minPoisonTurn;
                return span;
            }
            case Question:
            {
                // The division happens before multiplying by 1000, so each full span removes
                // exactly 1000 ms. At level 45 that gives 10000 - 2000 = 8000. At level 120 it
                // gives 4000, which is raised to the minimum of 5000.
                long span = this.maxQuestionTime - level / this.questionTimeLevelSpan * 1000L;
                if (span < this.minQuestionTime)
                    span = this.minQuestionTime;
                return span;
            }
        }
        // Reached by every state without a case above, for example a cell with no obstacle.
        return 0;
    }
}

/*
 * Base for server-managed downloadable resources. It holds the URLs and sizes of the media, info,
 * scenario and icon archives, plus sale state such as cost, a limited-sale window, an event window
 * and counters. The JSONObject constructor reads the descriptive fields, while updateSaleInfo
 * fills the sale state, either from JSON or by copying another instance. State is saved to a
 * Bundle under a key prefix and written to a Parcel with a version tag, so readFromParcel accepts
 * both the untagged layout and tagged layouts up to v10. Subclasses supply the resource type.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.RawData;

import org.json.JSONObject;

// 서버에서 관리하는 리소스의 기본 클래스
public abstract class RawDataBase extends IdObject {
    /**
     * Neither the Bundle nor the Parcel stores this, so it is 0 after either kind of restore.
     */
    public int errorCount = 0;                  // 다운로드 오류 횟수
    String zipUrl;                            // 리소스(zip) 파일을 다운로드 하기 위한 URL
    String infoUrl;                           // 기본정보 다운로드용 URL
    String scenarioUrl;                       // 시나리오 다운로드용 URL
    String iconUrl;                           // 아이콘 다운로드용 URL
    long zipSize;                           // zip파일 크기
    long infoSize;
    long scenarioSize;
    long iconSize;
    boolean isStarting;                     // 판매 시작 항목 여부
    boolean hot;                            // 실제 상품 핫 여부(인기 상품)
    boolean paid;                           // 실제 상품 유료 여부
    boolean limit;                          // 기간 한정 여부
    boolean special;                   // 스페셜 판매 지정 여부
    int socialPoint;                        // 소셜 포인트 값
    /**
     * Stored in milliseconds, because updateSaleInfo multiplies the server's second values by
     * 1000; both being 0 means no sale window (see isInSale).
     */
    long limitBeginDate;                    // 기간 한정 시작 날짜
    long limitEndDate;                      // 기간 한정 종료 날짜
    int limitTotal;                         // 기간 한정 수량 총계
    int limitRest;                          // 기간 한정 수량 남은 것
    int totalUserCount;                            // 총 사용자수
    String cost;                            // 비용(문자열, 받아올때는 그대로 둠)
    boolean isNew;                          // 신규 상품 여부(NEW 처리)
    int costForAction;                      // 횟수 구입에 필요한 비용
    /**
     * Also milliseconds, converted the same way in updateSaleInfo.
     */
    long eventBeginDate;                    // 이벤트 시작 시간
    long eventEndDate;                      // 이벤트 종료 시간
    String linkUrl;                         // 이벤트 링크 URL
    boolean isIntro;                        // 인트로 여부
    int cookieCost;                         // 쿠키 비용
    int heartCnt;                           // 하트 개수
    String grade;                           // 아이템 등급(정보성)
    int adCnt;                              // 광고 보여주기 횟수

    /**
     * Rebuilds the object from the keys saveInstanceState wrote under the same prefix; objId comes
     * back with the other fields.
     */
    public RawDataBase(Bundle b, String prefix) {
        restoreInstanceState(b, prefix);
    }

    /**
     * Only hands the parcel to the superclass; this class reads its own fields in readFromParcel,
     * after super.readFromParcel.
     */
    public RawDataBase(Parcel in) {
        super(in);
    }

    /**
     * Reads only the descriptive fields. Sale fields such as hot, paid, cost and the date windows
     * keep their defaults until updateSaleInfo runs. Sizes and adCnt fall back to 0 when their
     * keys are absent.
     */
    public RawDataBase(JSONObject jObj) {
        super(jObj);
        zipUrl =JSONUtil.getJsonString(jObj, "zip");
        infoUrl =JSONUtil.getJsonString(jObj, "info");
        scenarioUrl =JSONUtil.getJsonString(jObj, "scenario");
        iconUrl =JSONUtil.getJsonString(jObj, "icon");
        zipSize = JSONUtil.getJsonLong(jObj, "zipSize",0);
        infoSize = JSONUtil.getJsonLong(jObj, "infoSize",0);
        scenarioSize = JSONUtil.getJsonLong(jObj, "scenarioSize",0);
        iconSize = JSONUtil.getJsonLong(jObj, "iconSize",0);
        // These flags are true only for an exact "Y".
        isStarting = "Y".equals(JSONUtil.getJsonString(jObj, "isStarting"));
        special = "Y".equals(JSONUtil.getJsonString(jObj, "special"));
        linkUrl =JSONUtil.getJsonString(jObj, "linkUrl");
        // isIntro works the other way round: any value other than an exact "N" counts as true.
        isIntro = ! "N".equals(JSONUtil.getJsonString(jObj, "isIntro"));
        grade = JSONUtil.getJsonString(jObj,"grade");
        adCnt = JSONUtil.getJsonInt(jObj,"adCnt",0);
    }

    /**
     * Writes every persisted field under the prefix plus a key, and restoreInstanceState must use
     * the same keys. The four URLs are stored under the JSON key names zip, info, scenario and
     * icon rather than the field names.
     */
    public void saveInstanceState(Bundle b, String prefix) {
        b.putString(prefix+"objId", objId);
        b.putString(prefix+"zip", zipUrl);
        b.putString(prefix+"info", infoUrl);
        b.putString(prefix+"scenario", scenarioUrl);
        b.putString(prefix+"icon", iconUrl);
        b.putLong(prefix+"zipSize", zipSize);
        b.putLong(prefix+"infoSize", infoSize);
        b.putLong(prefix+"scenarioSize", scenarioSize);
        b.putLong(prefix+"iconSize", iconSize);
        b.putString(prefix + "cost", cost);
        b.putBoolean(prefix+"isStarting", isStarting);
        b.putBoolean(prefix+"special", special);
        b.putBoolean(prefix+"hot", hot);
        b.putBoolean(prefix+"paid", paid);
        b.putBoolean(prefix + "limit", limit);
        b.putInt(prefix + "socialPoint", socialPoint);
        b.putLong(prefix+"limitBeginDate", limitBeginDate);
        b.putLong(prefix+"limitEndDate", limitEndDate);
        b.putInt(prefix+"limitTotal", limitTotal);
        b.putInt(prefix+"limitRest", limitRest);
        b.putInt(prefix+"totalUserCount", totalUserCount);
        b.putBoolean(prefix + "isNew", isNew );
        b.putInt(prefix + "costForAction", costForAction);
        b.putLong(prefix+"eventBeginDate", eventBeginDate);
        b.putLong(prefix+"eventEndDate", eventEndDate);
        b.putString(prefix+"linkUrl", linkUrl);
        b.putBoolean(prefix+"isIntro", isIntro);
        b.putInt(prefix + "cookieCost", cookieCost);
        b.putString(prefix+"grade",grade);
        b.putInt(prefix + "heartCnt", this.heartCnt);
        b.putInt(prefix + "adCnt",adCnt);
    }

    /**
     * Missing keys give null for strings, 0 for numbers and false for booleans, following the
     * Bundle getters.
     */
    public void restoreInstanceState(Bundle b, String prefix) {
        objId = b.getString(prefix+"objId");
        zipUrl = b.getString(prefix+"zip");
        infoUrl = b.getString(prefix+"info");
        scenarioUrl = b.getString(prefix+"scenario");
        iconUrl = b.getString(prefix+"icon");
        zipSize = b.getLong(prefix+"zipSize");
        infoSize = b.getLong(prefix+"infoSize");
        scenarioSize = b.getLong(prefix+"scenarioSize");
        iconSize = b.getLong(prefix+"iconSize");
        cost = b.getString(prefix+"cost");
        isStarting = b.getBoolean(prefix+"isStarting");
        special = b.getBoolean(prefix+"special");
        hot = b.getBoolean(prefix+"hot");
        paid = b.getBoolean(prefix+"paid");
        limit = b.getBoolean(prefix+"limit");
        socialPoint = b.getInt(prefix+"socialPoint");
        limitBeginDate = b.getLong(prefix+"limitBeginDate");
        limitEndDate = b.getLong(prefix+"limitEndDate");
        limitTotal = b.getInt(prefix + "limitTotal");
        limitRest = b.getInt(prefix+"limitRest");
        totalUserCount = b.getInt(prefix+"totalUserCount");
        isNew = b.getBoolean(prefix+"isNew");
        costForAction = b.getInt(prefix + "costForAction");
        eventBeginDate = b.getLong(prefix+"eventBeginDate");
        eventEndDate = b.getLong(prefix+"eventEndDate");
        linkUrl = b.getString(prefix+"linkUrl");
        // A missing key restores isIntro as false, whereas the JSON constructor treats a non-"N"
        // value as true.
        isIntro = b.getBoolean(prefix + "isIntro");
        cookieCost = b.getInt(prefix  + "cookieCost");
        grade = b.getString(prefix+"grade");
        heartCnt = b.getInt(prefix + "heartCnt");
        adCnt = b.getInt(prefix+"adCnt");
    }

    public String getZipUrl() {
        return zipUrl;
    }
    public String getInfoUrl() { return infoUrl; }
    public String getScenarioUrl() { return scenarioUrl; }
    public String getIconUrl() { return iconUrl; }
    public long getZipSize() {
        return zipSize;
    }
    public long getInfoSize() { return infoSize; }
    public long getScenarioSize() { return scenarioSize; }
    public long getIconSize() { return iconSize; }

    /**
     * Maps each archive type to its URL, with Media using the zip archive; any other type gives
     * null.
     */
    public String getZipResUrl(RawData.ZipResType type) {
        switch (type) {
            case Info:
                return getInfoUrl();
            case Scenario:
                return getScenarioUrl();
            case Media:
                return getZipUrl();
            case Icon:
                return getIconUrl();
            default:
                return null;
        }
    }
    /**
     * The same mapping for sizes, giving 0 for any other type. Info, scenario and icon sizes are
     * only read from v10 parcels.
     */
    public long getZipResTypeSize(RawData.ZipResType type) {
        switch (type) {
            case Info:
                return getInfoSize();
            case Scenario:
                return getScenarioSize();
            case Media:
                return getZipSize();
            case Icon:
                return getIconSize();
            default:
                return 0;
        }
    }
    public boolean isHot() { return hot; }
    public boolean isPaid() { return paid; }
    public boolean isLimit() { return limit; }
    public int getSocialPoint() { return socialPoint; }
    public long getLimitBeginDate() { return limitBeginDate; }
    public long getLimitEndDate() { return limitEndDate; }
    public boolean isStarting() { return isStarting; }
    public String getLinkUrl() { return linkUrl; }
    public boolean isIntro() { return isIntro; }

    // 기간 한정 판매중 여부
    public boolean isInSale() {
        // Both bounds 0 means always on sale. Otherwise the server time must lie strictly between
        // the bounds: with begin 1000 and end 5000, 3000 is on sale but exactly 1000 or 5000 is
        // not. If only the end is 0, no time passes the check.
        if ( this.limitBeginDate == 0 && limitEndDate == 0 ) return true;           // 항상 판매
        long curTime = AppConfig.getCurrentServerTime();
        if ( curTime > limitBeginDate && curTime < limitEndDate ) return true;
        return false;
    }

    public boolean isSpecial() {
        return special;
    }
    public int getLimitTotal() {
        return limitTotal;
    }
    public int getLimitRest() {
        return limitRest;
    }
    public int getTotalUserCount() { return totalUserCount; }
    public boolean isNew() { return isNew; }
    public int getCostForAction() { return costForAction; }
    public int getCookieCost() { return cookieCost; }

    // 이벤트 상태 true, false
    public boolean isEvent() {
        // Uses strict bounds like isInSale, but with no always-on case: with both dates at the
        // JSON default of 0, any positive server time gives false.
        long currentTime = AppConfig.getCurrentServerTime();
        return (currentTime > eventBeginDate && currentTime < eventEndDate);
    }

    public long getEventBeginDate() {
        return eventBeginDate;
    }

    public long getEventEndDate() {
        return eventEndDate;
    }

    public String getGrade(){
        return grade;
    }

    public int getHeartCnt(){
        return heartCnt;
    }

    public int getAdCnt() {
        return adCnt;
    }

    // 상태 정보만 업데이트 함
    public void updateSaleInfo(JSONObject jsonObject) {
        // Every sale field is overwritten, so a key missing from this JSON resets its field to the
        // JSONUtil default rather than keeping the old value.
        this.hot = "Y".equals(JSONUtil.getJsonString(jsonObject, "hot"));
        this.paid = "Y".equals(JSONUtil.getJsonString(jsonObject, "paid"));
        this.limit = "Y".equals(JSONUtil.getJsonString(jsonObject, "limit"));
        this.socialPoint = JSONUtil.getJsonInt(jsonObject, "socialPoint", 0);
        // The server sends seconds, which are stored as milliseconds; e.g. 120 becomes 120000.
        this.limitBeginDate = JSONUtil.getJsonLong(jsonObject, "limitBeginDate", 0) * 1000;
        this.limitEndDate = JSONUtil.getJsonLong(jsonObject, "limitEndDate", 0) * 1000;
        this.limitTotal = JSONUtil.getJsonInt(jsonObject, "limitTotal", 0);
        this.limitRest = JSONUtil.getJsonInt(jsonObject, "limitRest", 0);
        // The server key "total" fills totalUserCount.
        this.totalUserCount = JSONUtil.getJsonInt(jsonObject, "total", 0);
        this.cost = JSONUtil.getJsonString(jsonObject, "cost");
        this.isNew = "Y".equals(JSONUtil.getJsonString(jsonObject, "new"));
        // The server key "cookie" fills costForAction; cookieCost comes from the separate
        // "cookieCost" key below.
        this.costForAction = JSONUtil.getJsonInt(jsonObject, "cookie", 0);
        this.eventBeginDate = JSONUtil.getJsonLong(jsonObject, "eventBeginDate", 0) * 1000;
        this.eventEndDate = JSONUtil.getJsonLong(jsonObject, "eventEndDate", 0) * 1000;
        this.special = "Y".equals(JSONUtil.getJsonString(jsonObject, "special"));
        this.linkUrl =JSONUtil.getJsonString(jsonObject, "linkUrl");
        this.cookieCost = JSONUtil.getJsonInt(jsonObject, "cookieCost", 0);
        this.heartCnt = JSONUtil.getJsonInt(jsonObject, "heartCnt", 0);
    }
    /**
     * Copies exactly the fields the JSON overload sets, so a freshly parsed instance can refresh
     * an existing one. URLs, sizes, grade, adCnt, isIntro and isStarting are left unchanged.
     */
    public void updateSaleInfo(RawDataBase other) {
        this.hot = other.hot;
        this.paid = other.paid;
        this.limit = other.limit;
        this.socialPoint = other.socialPoint;
        this.limitBeginDate = other.limitBeginDate;
        this.limitEndDate = other.limitEndDate;
        this.limitTotal = other.limitTotal;
        this.limitRest = other.limitRest;
        this.totalUserCount = other.totalUserCount;
        this.cost = other.cost;
        this.isNew = other.isNew;
        this.costForAction = other.costForAction;
        this.eventBeginDate = other.eventBeginDate;
        this.eventEndDate = other.eventEndDate;
        this.special = other.special;
        this.linkUrl = other.linkUrl;
        this.cookieCost = other.cookieCost;
        this.heartCnt = other.heartCnt;
    }
    public String getCost() {
        return cost;
    }



    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        String str = in.readString();
        String version;
        if ( !str.startsWith("v") ) {
            this.zipUrl = str;
            version = null;
        } else {
            version = str;
            zipUrl = in.readString();
        }
        this.infoUrl = in.readString();
        this.scenarioUrl = in.readString();

        // Booleans travel as ints, and only 1 reads as true.
        this.hot = in.readInt() == 1;
        this.paid = in.readInt() == 1;
        this.limit = in.readInt() == 1;
        this.limitBeginDate = in.readLong();
        this.limitEndDate = in.readLong();
        this.limitTotal = in.readInt();
        this.limitRest = in.readInt();
        this.totalUserCount = in.readInt();
        this.zipSize = in.readLong();
        this.cost = in.readString();
        if ( version != null ) {
            // socialPoint and isNew are present in every tagged layout, v1 included.
            this.socialPoint = in.readInt();
            this.isNew = in.readInt() == 1;
            int versionNum = Integer.valueOf(version.substring(1));     // v10 => 10
            if ( versionNum >= 2 ) {
                this.costForAction = in.readInt();
            }
            if ( versionNum >= 3 ) {
                this.eventBeginDate = in.readLong();
                this.eventEndDate = in.readLong();
            }
            if ( versionNum >= 4 ) {
                this.isIntro = in.readInt() == 1;
            }
            if ( versionNum >= 5 ) {
                this.cookieCost = in.readInt();
            }
            if ( versionNum >= 6 ) {
                this.grade =  in.readString();
            }
            if ( versionNum >= 7 ) {
                this.heartCnt = in.readInt();
            }
            if ( versionNum >= 8){
                this.adCnt = in.readInt();
            }
            if ( versionNum >= 9) {
                this.iconUrl = in.readString();
            }
            if ( versionNum >= 10) {
                this.infoSize = in.readLong();
                this.scenarioSize = in.readLong();
                this.iconSize = in.readLong();
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields come first, then the "v10" tag. The tag must match the highest block
        // readFromParcel reads, so a new field is appended at the end here, the tag is raised, and
        // a matching versionNum check is added there.
        super.writeToParcel(dest, flags);
        dest.writeString("v10");
        dest.writeString(this.zipUrl);
        dest.writeString(this.infoUrl);
        dest.writeString(this.scenarioUrl);
        dest.writeInt(hot ? 1:0);
        dest.writeInt(paid ? 1:0);
        dest.writeInt(limit ? 1:0);
        dest.writeLong(limitBeginDate);
        dest.writeLong(limitEndDate);
        dest.writeInt(limitTotal);
        dest.writeInt(limitRest);
        dest.writeInt(totalUserCount);
        dest.writeLong(zipSize);
        dest.writeString(cost);
        dest.writeInt(socialPoint);
        dest.writeInt(isNew ? 1:0);
        dest.writeInt(costForAction);           // version : 2
        dest.writeLong(eventBeginDate);         // version : 3
        dest.writeLong(eventEndDate);
        dest.writeInt(isIntro ? 1 : 0);         // version : 4
        dest.writeInt(cookieCost);              // version : 5
        dest.writeString(grade);                // version : 6
        dest.writeInt(heartCnt);                // version : 7
        dest.writeInt(adCnt);                   // version 8
        dest.writeString(iconUrl);              // version 9
        dest.writeLong(infoSize);               // version 10
        dest.writeLong(scenarioSize);           // version 10
        dest.writeLong(iconSize);               // version 10
    }

    @Override
    public int hashCode() {
        if ( objId == null ) return 0;
        return objId.hashCode();
    }

    @Override
    protected String getIdName() {
        return "id";
    }

    public abstract String getResType();             // 리소스 유형
}

package com.zenvitec.buzzscreen.extension;

import android.content.Context;
import android.os.Bundle;

/**
 * All values live in ProfileStorage rather than in the instance, so profile instances share the
 * same stored data.
 */
public class UserProfile {
    public static final String USER_GENDER_MALE = "M";
    public static final String USER_GENDER_FEMALE = "F";

    UserProfile(Context context) {
        // Sets up ProfileStorage under this name; every getter and setter below depends on it.
        ProfileStorage.init(context, "BuzzScreenHostUserProfile");
    }

    private void putString(String key, String val) {
        ProfileStorage.putString(key, val);
    }

    private void putInt(String key, int val) {
        ProfileStorage.putInt(key, val);
    }

    /**
     * Gets user ID.
     *
     * @return user ID
     */
    public String getUserId() {
        // Unset string fields read as "" and an unset birth year reads as 0. An empty user ID
        // makes requestActivation() report NOT_ENOUGH_USER_INFO.
        return ProfileStorage.getString("KEY_USER_ID", "");
    }

    /**
     * Sets user ID.
     *
     * @param userId user ID
     * @return the user profile
     */
    public UserProfile setUserId(String userId) {
        putString("KEY_USER_ID", userId);
        return this;
    }

    /**
     * Gets birth year.
     *
     * @return birth year
     */
    public int getBirthYear() {
        return ProfileStorage.getInt("KEY_USER_BIRTH_YEAR", 0);
    }

    /**
     * Sets birth year.
     *
     * @param birthYear birth year
     * @return the user profile
     */
    public UserProfile setBirthYear(int birthYear) {
        putInt("KEY_USER_BIRTH_YEAR", birthYear);
        return this;
    }

    /**
     * Gets gender.
     *
     * @return gender
     */
    public String getGender() {
        return ProfileStorage.getString("KEY_USER_GENDER", "");
    }

    /**
     * Sets gender. It could be {@link UserProfile#USER_GENDER_MALE} or {@link UserProfile#USER_GENDER_FEMALE}
     *
     * @param gender gender
     * @return the user profile
     */
    public UserProfile setGender(String gender) {
        putString("KEY_USER_GENDER", gender);
        return this;
    }

    /**
     * Gets region.
     *
     * @return region
     */
    public String getRegion() {
        return ProfileStorage.getString("KEY_USER_REGION", "");
    }

    /**
     * Sets region.
     *
     * @param region region
     * @return the user profile
     */
    public UserProfile setRegion(String region) {
        putString("KEY_USER_REGION", region);
        return this;
    }

    /**
     * Sets custom target 1.
     *
     * @param customTarget1 custom target 1
     * @return the user profile
     */
    public UserProfile setCustomTarget1(String customTarget1) {
        putString("KEY_USER_CUSTOM_TARGET_1", customTarget1);
        return this;
    }

    /**
     * Sets the custom target 2.
     *
     * @param customTarget2 the custom target 2
     * @return the user profile
     */
    public UserProfile setCustomTarget2(String customTarget2) {
        putString("KEY_USER_CUSTOM_TARGET_2", customTarget2);
        return this;
    }

    /**
     * Sets the custom target 3.
     *
     * @param customTarget3 the custom target 3
     * @return the user profile
     */
    public UserProfile setCustomTarget3(String customTarget3) {
        putString("KEY_USER_CUSTOM_TARGET_3", customTarget3);
        return this;
    }

    /**
     * Gets the custom target.
     *
     * @param index index of custom target
     * @return the custom target
     */
    public String getCustomTarget(int index) {
        // Any index other than 2 or 3, including 0 or negative values, returns custom target 1.
        switch (index) {
            case 2:
                return ProfileStorage.getString("KEY_USER_CUSTOM_TARGET_2", "");
            case 3:
                return ProfileStorage.getString("KEY_USER_CUSTOM_TARGET_3", "");
            default:
                return ProfileStorage.getString("KEY_USER_CUSTOM_TARGET_1", "");
        }
    }

    /**
     * Send current user information to Client.
     */
    public void sync() {
        sync(false);
    }

    /**
     * Send current user information to Client.
     *
     * @param forceSync passed on with the sync event
     */
    public void sync(boolean forceSync) {
        BuzzScreenHost.syncUserProfile(forceSync);
    }

    Bundle toBundle() {
        Bundle data = new Bundle();

        // Bundle keys equal the storage keys, so applyBundle() on the receiving side can read them
        // back directly.
        data.putString("KEY_USER_ID", getUserId());
        data.putString("KEY_USER_GENDER", getGender());
        data.putString("KEY_USER_REGION", getRegion());
        data.putInt("KEY_USER_BIRTH_YEAR", getBirthYear());
        data.putString("KEY_USER_CUSTOM_TARGET_1", getCustomTarget(1));
        data.putString("KEY_USER_CUSTOM_TARGET_2", getCustomTarget(2));
        data.putString("KEY_USER_CUSTOM_TARGET_3", getCustomTarget(3));

        return data;
    }

    void applyBundle(Bundle data) {
        // A null bundle leaves the profile unchanged.
        if (data == null) {
            return;
        }

        for (String key: data.keySet()) {
            Object obj = data.get(key);

            // Null values are skipped so a missing field never overwrites a stored one.
            if (obj == null) {
                continue;
            }

                // Unknown keys are ignored. Values must have the matching type: birth year an
                // Integer, all others Strings, or the cast throws. Keys are applied one by one, so
                // fields before a failing one stay updated.
                switch (key) {
                    case "KEY_USER_ID":
                        setUserId((String)obj);
                        break;
                    case "KEY_USER_GENDER":
                        setGender((String)obj);
                        break;
                    case "KEY_USER_REGION":
                        setRegion((String)obj);
                        break;
                    case "KEY_USER_BIRTH_YEAR":
                        setBirthYear((Integer)obj);
                        break;
                    case "KEY_USER_CUSTOM_TARGET_1":
                        setCustomTarget1((String)obj);
                        break;
                    case "KEY_USER_CUSTOM_TARGET_2":
                        setCustomTarget2((String)obj);
                        break;
                    case "KEY_USER_CUSTOM_TARGET_3":
                        setCustomTarget3((String)obj);
                        break;
                }
        }
    }

    void  clear() {
        // Clears every ProfileStorage entry; afterwards the getters return their defaults.
        ProfileStorage.clear();
    }
}

// Stand-in for the Persona.ly SDK's Config: the app and user settings; load() reads the device facts locally.
package ly.persona.sdk;

import android.content.Context;
import android.util.DisplayMetrics;

public final class Config {
    private String appId, userId, dateOfBirth, gender, packageName, appVersion, googleAdId = "";
    private Integer age;
    private int screenWidth, screenHeight;

    public void setAppId(String appId) { this.appId = appId; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public void setGender(String gender) { this.gender = gender; }
    public void setAge(Integer age) { this.age = age; }

    /** Reads the package, version and screen size, then runs onLoaded. No advertising id is fetched. */
    void load(Context context, Runnable onLoaded) {
        packageName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            appVersion = "";
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        onLoaded.run();
    }

    public String getAppId() { return appId; }
    public String getUserId() { return userId; }
    public String getGoogleAdId() { return googleAdId; }
    public String getGoogleAid() { return googleAdId; }
    public String getPackageName() { return packageName; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public String getAppVersion() { return appVersion; }
    public String getGender() { return gender; }
    public String getDateOfBirth() { return dateOfBirth; }
    public Integer getAge() { return age; }
}

/*
 * Checks how resource file paths and API URLs are built from one raw-data pet, "cp1", that has
 * media, info and icon URLs but no scenario URL. With the last flag false, the name is the URL's
 * last segment; with it true, the newest matching file in "res/pet" on disk is used. The API test
 * switches the "ServerUrl" config value on and off.
 */
package com.qualavik.mylittlepet.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.qualavik.mylittlepet.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    String dir;

    @Before
    public void setUp() throws Exception {
        // The info URL carries a query string and there is no scenario URL, so the tests see both
        // a stripped query and a missing URL.
        RawData.getInstance().updateRawData(ctx, new JSONObject("{pets:[{id:'cp1',"
                + "zip:'http://h/res/pet_cp1_7.zip', info:'http://h/res/a/pet_cp1_i_3.zip?t=1', icon:'http://h/icon_cp1_4.zip'}]}"),
                RawData.getInstance().getDataVersion());
        dir = ctx.getFilesDir() + "/res/pet";
        // The folder must exist before the latest-file test creates files in it.
        new File(dir).mkdirs();
    }

    @Test
    public void urlNamedFileIsLastUrlSegmentUnderResDirOrNullWithoutUrl() {
        assertEquals(dir + "/pet_cp1_7.zip",
                Constants.getObjResFilename(ctx, "pet", "cp1", RawData.ZipResType.Media, false));
        assertEquals(dir + "/pet_cp1_i_3.zip",
                Constants.getObjResFilename(ctx, "pet", "cp1", RawData.ZipResType.Info, false));
        assertNull(Constants.getObjResFilename(ctx, "pet", "cp1", RawData.ZipResType.Scenario, false));
        assertNull(Constants.getObjResFilename(ctx, "pet", "unknownPet", RawData.ZipResType.Media, false));
    }

    @Test
    public void latestFileIsNewestOfItsTypeOnDiskByStringOrderElseUrlNamedElseVersionZero() throws Exception {
        // "pet_cp1_9.zip" sorts after "pet_cp1_10.zip", since '9' beats '1' at the first differing
        // character, so 9 is expected. "pet_cp1_i_99.zip" sorts after both yet is not picked for
        // media, because files are matched by type.
        for (String n : new String[]{"pet_cp1_10.zip", "pet_cp1_9.zip", "pet_cp1_i_99.zip"})
            new File(dir, n).createNewFile();
        assertEquals(dir + "/pet_cp1_9.zip",
                Constants.getObjResFilename(ctx, "pet", "cp1", RawData.ZipResType.Media, true));
        assertEquals(dir + "/pet_cp1_i_99.zip",
                Constants.getObjResFilename(ctx, "pet", "cp1", RawData.ZipResType.Info, true));
        // No icon file is on disk, so the URL-named file is used. The scenario has neither a file
        // nor a URL and falls back to version 0.
        assertEquals(dir + "/icon_cp1_4.zip",
                Constants.getObjResFilename(ctx, "pet", "cp1", RawData.ZipResType.Icon, true));
        assertEquals(dir + "/pet_cp1_s_0.zip",
                Constants.getObjResFilename(ctx, "pet", "cp1", RawData.ZipResType.Scenario, true));
    }

    @Test
    public void apiUrlUsesServerUrlSettingElseTheResource() {
        PrefUtil.setConfigString(ctx, "ServerUrl", "http://10.1.2.3:9/api");
        assertEquals("http://10.1.2.3:9/api/GetRawData", Constants.getAPIUrl("GetRawData"));
        PrefUtil.removeConfigValue(ctx, "ServerUrl");
        String res = ctx.getString(R.string.server_url);
        assertEquals(res + (res.endsWith("/") ? "" : "/") + "GetRawData", Constants.getAPIUrl("GetRawData"));
    }
}

/*
 * Checks the permission screen as the contact look-up command opens it. ask runs the command,
 * checks that it started the screen with READ_CONTACTS in the "permission" extra and builds that
 * screen. The test then gives the answer itself through onRequestPermissionsResult with request
 * code 25, first refused and then, with a rationale shown first, granted. Each time the screen
 * must finish with a result and the command must report back through its done flag.
 */
package com.qualavik.mylittlepet.ui.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.commands.FindContactByNameCommand;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The permission screen (ReqPermissionActivity), as the contact look-up that needs it opens it. */
public class ReqPermissionTest extends EtcTest {
    /** The contact look-up asks through the screen; the user answers; the look-up goes on when the screen reports. */
    static ReqPermissionActivity ask(boolean[] done) throws Exception {
        FindContactByNameCommand lookUp = new FindContactByNameCommand("Ann");
        // A one-element array so the lambda can set the flag the test later polls.
        lookUp.setOnCommandResult(c -> done[0] = true);
        lookUp.execute();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReqPermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(Manifest.permission.READ_CONTACTS, asked.getStringExtra("permission"));
        return Robolectric.buildActivity(ReqPermissionActivity.class, asked).setup().get();
    }

    @Test
    public void asksForItsPermissionAndReportsTheAnswerToTheJobThatAsked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] done = {false};
        ReqPermissionActivity screen = ask(done);
        // The screen asked with request code 25, the code the answers below must carry.
        assertEquals(25, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Calling the callback directly acts as the system's answer to that request.
        screen.onRequestPermissionsResult(25, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A refusal still ends the look-up: its result callback runs, it just finds nothing.
        assertTrue(settleUntil(() -> done[0], 3000)); // refused: the look-up goes on and finds nothing
        // asked again after a refusal: the reason shows first, then the request; granted
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        done[0] = false;
        screen = ask(done);
        assertEquals(app.getString(R.string.etc_permission_contact), popupText(screen));
        press(screen, R.id.btn_ok);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granted at the package level as well, so any check the screen makes agrees with the
        // answer passed in.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(25, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(settleUntil(() -> done[0], 3000));
    }
}

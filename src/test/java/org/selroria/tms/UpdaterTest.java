/*
 * Drives the update check from the settings row and reads each outcome from the latest alert
 * dialog through message(). The first test grants storage, waits for the "Version 1.1" offer and
 * presses OK, and the download must end in the failure dialog. It then repeats the run against a
 * local socket that sends only headers, with the same expected ending. The second test checks that
 * the first tap only asks for storage permission, that a missing network gives the network
 * message, and that a version code of 2 gives the "latest version" message.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update check from settings; the server decides by the app's version code. */
public class UpdaterTest extends AppTest {
    @Test
    public void foundDialogAndDownload() throws Exception {
        MainActivity main = MessageTest.loginAt(R.id.tab_setting);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingTest.view(main).findViewById(R.id.ly_update).performClick();
        // The offer comes from a background call, so the test waits for it instead of asserting at
        // once.
        waitFor(() -> message() != null && message().startsWith("Version 1.1"));
        assertEquals("Version 1.1 is available. Update now?\nFaster maps and a new pass page.", message());

        // OK on a "download:" url fetches the file; the stand-in serves no package, so it ends in the failure dialog
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "The download failed.".equals(message()));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The second-to-last shown dialog, since the last one is the failure alert.
        Dialog progress = shown.get(shown.size() - 2); // the download's, closed when it ended
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        // After a failed download, no activity (such as an installer) is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // a download that stalls after its headers (every read times out) ends in the failure dialog too
        try (ServerSocket apk = new ServerSocket(0)) {
            PassTest.seed("portal.example:8086/sasapi0", "127.0.0.1:" + apk.getLocalPort());
            new Thread(() -> {
                try (Socket s = apk.accept()) {
                    // The headers promise 9999999 bytes but only two follow, and the loop keeps
                    // the connection open, so the client waits on reads instead of seeing the end
                    // of the stream.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9999999\r\n\r\nPK".getBytes("UTF-8"));
                    while (s.getInputStream().read() >= 0) ; // nothing more is sent
                } catch (IOException e) {
                }
            }).start();
            // Without this reset, the wait below would be met at once by the failure dialog left
            // over from the first download.
            ShadowAlertDialog.reset();
            SettingTest.view(main).findViewById(R.id.ly_update).performClick();
            waitFor(() -> message() != null && message().startsWith("Version 1.1"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> "The download failed.".equals(message()));
        }
    }

    @Test
    public void permissionNetworkAndNotFound() {
        MainActivity main = MessageTest.loginAt(R.id.tab_setting);
        // Clears earlier alerts so that the assertNull below proves the first tap showed no
        // dialog.
        ShadowAlertDialog.reset();
        SettingTest.view(main).findViewById(R.id.ly_update).performClick();
        // Without the permission, the tap only requests it and does not check for updates.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(message());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the no-network case.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SettingTest.view(main).findViewById(R.id.ly_update).performClick();
        assertEquals("Could not check for updates. Please check the network.", message());

        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
        SettingTest.view(main).findViewById(R.id.ly_update).performClick();
        waitFor(() -> "Version 1.0 is the latest version.".equals(message()));
    }

    /**
     * Gives null when no alert has been shown or when the latest alert has no message.
     */
    static String message() {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        return dlg == null || shadowOf(dlg).getMessage() == null ? null : shadowOf(dlg).getMessage().toString();
    }
}

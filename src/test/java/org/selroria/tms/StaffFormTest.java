/*
 * Tests the staff health form, a WebView screen whose service object, reached through page(),
 * takes calls such as setToken, setLan, uploadImage and doShare and answers by loading javascript:
 * URLs that PassTest.url reads back. Tests make those calls directly, answer the menus they open
 * with choose, and takePhoto plays the camera app and returns the arguments of the JavaScript
 * function called afterwards. Covered are how the token and language reach the form URL and the
 * push alias, photo uploads from camera and album, a screen rebuilt while the camera app runs, an
 * invalid token, and the share menu.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.selroria.tms.util.Config;

/** The staff health form. */
public class StaffFormTest extends AppTest {
    /** Settings' staff health form row. */
    static HealthformstaffActivity openForm(MainActivity main) {
        // Opens the form from the settings row ly_staff and returns the screen that starts.
        main.findViewById(R.id.ly_staff).performClick();
        return next(main, HealthformstaffActivity.class);
    }

    static HealthformstaffActivity.SASTMSService page(HealthformstaffActivity staff) {
        // Casts whatever PickupPassTest.page finds under the name SASTMS; any other object there
        // fails with ClassCastException.
        return (HealthformstaffActivity.SASTMSService) PickupPassTest.page(staff, "SASTMS");
    }

    @Test
    public void staffTokenLanguageAndPhotoUpload() throws Exception {
        MainActivity main = PassTest.settings();
        HealthformstaffActivity staff = openForm(main);
        // Before any setToken the form URL carries uid 0 and an empty token.
        assertEquals("http://app-server.example:8086/sasapi0/staff/" + Config.LANGUAGE + "?uid=0&token=&p=ad&v=1", PassTest.url(staff));
        // setToken must also set the push alias to the given id.
        page(staff).setToken("staff-token-1", "9001");
        assertEquals("9001", JPushInterface.getAlias());
        shadowOf(staff.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera permission granted, uploadImage opens a menu of camera, album and
        // cancel.
        PickupPassTest.fromPage(() -> page(staff).uploadImage("qr1"));
        assertEquals(Arrays.asList(staff.getString(R.string.from_camera), staff.getString(R.string.from_Album), staff.getString(android.R.string.cancel)), menu());
        JSONArray args = takePhoto(staff, "fillQrCode", false);
        assertEquals("qr1", args.getString(1));
        // stored by the server, shrunk to half its size before the upload
        assertTrue(args.getString(0).startsWith("/upload/"));
        BufferedImage img = ImageIO.read(new File("target/standin-uploads", args.getString(0).substring(8)));
        // The 1600x1200 photo written by takePhoto must be stored at 800x600; substring(8) drops
        // the leading /upload/ to name the file in target/standin-uploads.
        assertEquals(800, img.getWidth());
        assertEquals(600, img.getHeight());

        page(staff).setLan("zh");
        assertEquals("zh", Config.LANGUAGE);
        // A freshly opened form URL must carry the new language plus the uid and token from
        // setToken, yet no log under the url tag may contain that token.
        assertEquals("http://app-server.example:8086/sasapi0/staff/zh?uid=9001&token=staff-token-1&p=ad&v=1", PassTest.url(openForm(main)));
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("url"))
            assertFalse(log.msg, log.msg.contains("staff-token-1"));
    }

    @Test
    public void petPhotoAlbumAndWrongToken() throws Exception {
        HealthformstaffActivity staff = openForm(PassTest.settings());
        page(staff).setToken("staff-token-1", "9001");
        page(staff).uploadPetImage("pet1", "pet");
        // Item 1 is the album: the pick intent must ask for external image content.
        choose(1);
        Intent pick = shadowOf(staff).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // a cloud picker's item, with no file path behind it: nothing to upload
        shadowOf(staff).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/photos/7")));
        shadowOf(staff.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // takePhoto with killed true rebuilds the screen from saved state before the result
        // arrives, and fillPetImg must still get the pet1 field.
        page(staff).uploadPetImage("pet1", "pet");
        JSONArray args = takePhoto(staff, "fillPetImg", true);
        assertTrue(args.getString(0).startsWith("/upload/"));
        assertEquals("pet1", args.getString(1));

        page(staff).setToken("wrong-token", "9001");
        // An invalid token makes the upload fail, reported through myalert with the server's
        // reason appended.
        page(staff).uploadImage("qr1");
        assertEquals("Failed. Please try again later. Invalid token", takePhoto(staff, "myalert", false).getString(0));
    }

    @Test
    public void sharesThePetRequest() {
        HealthformstaffActivity staff = openForm(PassTest.settings());
        PickupPassTest.fromPage(() -> page(staff).doShare("pet.jpg", "k1", "Lost cat"));
        // The share menu must list arr_shareway followed by cancel.
        List<String> ways = new ArrayList<>(Arrays.asList(staff.getResources().getStringArray(R.array.arr_shareway)));
        ways.add(staff.getString(android.R.string.cancel));
        assertEquals(ways, menu());
        // Item 0 shows the not-installed tip, item 1 starts an SMS whose body is the title plus
        // the share link, and item 2 copies the link to the clipboard; doShare is called anew each
        // time to reopen the menu.
        choose(0);
        assertEquals(staff.getString(R.string.tip_uninstalled_wechat), ShadowToast.getTextOfLatestToast());
        page(staff).doShare("pet.jpg", "k1", "Lost cat");
        choose(1);
        Intent sms = shadowOf(staff).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("Lost cat: http://portal.example:8086/sasapi0/pet/share/k1", sms.getStringExtra("sms_body"));
        page(staff).doShare("pet.jpg", "k1", "Lost cat");
        choose(2);
        assertEquals("http://portal.example:8086/sasapi0/pet/share/k1", PassTest.clip(staff));
    }

    /** The titles of the menu the page opened. */
    static List<String> menu() {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        // Each adapter item must be a MenuItem or the cast fails.
        for (int i = 0; i < dlg.getListView().getAdapter().getCount(); i++)
            titles.add(((MenuItem) dlg.getListView().getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Chooses the camera in the open menu, plays the camera app (a 1600x1200 JPEG written to the
     * output Uri), hands the result back (to the screen built anew if the system killed it meanwhile)
     * and waits for the page's function to be called; returns its arguments.
     */
    static JSONArray takePhoto(HealthformstaffActivity shown, String function, boolean killed) throws Exception {
        // DCIM inside the external storage, as on a device (Robolectric keeps them apart), in one
        // place for all tests (FileProvider keeps its roots once found)
        File sdcard = new File("target/tmp/sdcard").getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        // Item 0 of the open menu is the camera.
        choose(0);
        IntentForResult camera = shadowOf(shown).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the file that the FileProvider Uri names (its external-path root is the external storage)
        assertEquals("org.selroria.tms.fileprovider", out.getAuthority());
        // The path is /external followed by /DCIM/...; substring(9) drops /external, so
        // /external/DCIM/a.jpg becomes /DCIM/a.jpg under sdcard, the file the Uri names.
        assertTrue(out.getPath().startsWith("/external/DCIM/"));
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(sdcard, out.getPath().substring(9)));
        Bundle state = new Bundle();
        // When killed, state is saved from the shown screen and a new one is built from the same
        // intent with it, so the result goes to a screen that never started the camera.
        if (killed) shown.onSaveInstanceState(state);
        HealthformstaffActivity staff = killed ? Robolectric.buildActivity(HealthformstaffActivity.class, shown.getIntent()).setup(state).get() : shown;
        shadowOf(staff).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> PassTest.url(staff).startsWith("javascript:" + function + "("));
        String url = PassTest.url(staff);
        // The text between the first ( and the final ) is wrapped in brackets and parsed as JSON,
        // e.g. javascript:fillQrCode("/upload/a.jpg","qr1") gives ["/upload/a.jpg","qr1"].
        return new JSONArray("[" + url.substring(url.indexOf('(') + 1, url.length() - 1) + "]");
    }
}

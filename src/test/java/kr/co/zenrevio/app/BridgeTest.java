/*
 * Exercises the JavaScript bridge and WebView hooks that MainActivity registers: app info and
 * storage, location, permission requests with the denial counter, sharing, downloads and the back
 * key. Each test launches a fresh activity and calls bridge methods by name. It then checks the
 * JavaScript callback the app evaluated, the preferences it saved, the intents it started, or the
 * dialogs and toasts it showed.
 */
package kr.co.zenrevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppHarness {

    @Test
    public void appInfoAndStorage() throws Exception {
        launch();
        assertEquals("1.0.0", bridge("getAppVersion"));
        // The device ID the bridge returns is the value stored under deviceId.
        assertEquals(saved("deviceId"), bridge("getDeviceId"));
        // With no language saved yet, mEng is the code reported.
        assertEquals("mEng", bridge("getLangCd"));

        bridge("setStorage", "airportCd", "A1102");
        assertEquals("A1102", saved("airportCd"));
        bridge("getStorage", "airportCd", "fn_cb");
        // getStorage answers through the named JavaScript function, with the value in single
        // quotes.
        assertEquals("javascript:fn_cb('A1102')", lastJs());
    }

    @Test
    public void locationNeedsPermissionAndFix() throws Exception {
        launch();
        bridge("getLocationInfo");
        // Without location permission both coordinates come back empty.
        assertEquals("javascript:fn_app_getLocationCallback('', '')", lastJs());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge("getLocationInfo");
        // Permission alone is not enough: with no last known fix, the callback still gets empty
        // strings.
        assertEquals("javascript:fn_app_getLocationCallback('', '')", lastJs());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(126.8);
        // Only a GPS last-known location is set, and its values are reported as the decimal
        // strings 37.5 and 126.8.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        bridge("getLocationInfo");
        assertEquals("javascript:fn_app_getLocationCallback('37.5', '126.8')", lastJs());
    }

    @Test
    public void permissionCheckRequestAndDenials() throws Exception {
        launch();
        bridge("getPermission", "camera");
        assertEquals("javascript:fn_app_getPermissionCallback('camera', 'false')", lastJs());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge("getPermission", "camera");
        assertEquals("javascript:fn_app_getPermissionCallback('camera', 'true')", lastJs());

        // location asks for fine and then coarse location in one request, in that order.
        bridge("reqPermission", "location");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertArrayEquals(location, request.requestedPermissions);

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Delivered directly with the request code the app used, as the system would deliver it
        // after the permission dialog.
        activity.onRequestPermissionsResult(request.requestCode, location, granted);
        idle();
        assertEquals("javascript:fn_app_reqPermissionCallback('location', 'true')", lastJs());

        // 두 번 거부까지는 횟수만 세고, 세 번째 거부에 설정 안내
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        for (int i = 1; i <= 2; i++) {
            activity.onRequestPermissionsResult(request.requestCode, location, denied);
            idle();
            // The counter is kept under BLOCK_PERMIT_ plus the first permission of the group, here
            // fine location, and counts 1 and then 2.
            assertEquals(String.valueOf(i), saved("BLOCK_PERMIT_" + location[0]));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        activity.onRequestPermissionsResult(request.requestCode, location, denied);
        idle();
        assertEquals("javascript:fn_app_reqPermissionCallback('location', 'false')", lastJs());
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:kr.co.zenrevio.app", intent.getDataString());

        // openAppSetting reaches the same settings screen without any dialog.
        bridge("openAppSetting");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void shareOpensChooserWithText() throws Exception {
        launch();
        bridge("callShare", "스마트공항 https://www.smart-terminal.example");
        Intent chooser = nextStarted();
        // The text is not sent directly: a chooser wraps the ACTION_SEND intent as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("스마트공항 https://www.smart-terminal.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadIsHandedToDownloadManager() {
        launch();
        // Calls the listener MainActivity installed, as the WebView would for a download link; the
        // file name in Content-Disposition is percent-encoded.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://www.smart-terminal.example/file/down.do?id=7",
                "UA/1.0", "attachment;filename=\"%EC%95%88%EB%82%B4.pdf\"", "application/octet-stream", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("안내.pdf", shadowOf(request).getTitle().toString());
        // The MIME type follows the .pdf name rather than the generic octet-stream the server
        // sent.
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        assertEquals("https://www.smart-terminal.example/file/down.do?id=7", shadowOf(request).getUri().toString());
        assertEquals("파일이 다운로드됩니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyExitsFromIndexOnlyOnSecondPress() {
        // Stored before launch, as a returning user with an airport already chosen would have
        // them.
        save("appFirstLoad", "false");
        save("airportCd", "A1101");
        launch();
        activity.onBackPressed();
        // The first press only warns with a toast, and the activity stays open.
        assertFalse(activity.isFinishing());
        assertEquals("'뒤로' 버튼을 한 번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh launch replaces activity and webView in the harness.
        launch();
        webView.loadUrl("https://www.smart-terminal.example/mEng/cms/notice.do");
        shadowOf(webView).setCanGoBack(true);
        // With history available, back navigates inside the WebView instead of warning or exiting.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // 빈 페이지에서도 뒤로
        webView.loadUrl("about:blank");
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }
}

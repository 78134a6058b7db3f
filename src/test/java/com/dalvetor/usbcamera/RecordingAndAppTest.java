/*
 * Drives the recording controls, the recording service, the save dialog, the about popup, the log
 * text, the exit button and the start-up report of the previous run, on a screen launched at
 * 1920x1080. A helper walks the record button through the overlay-permission request and the
 * capture consent. It returns the intent that started the recording service, so a test can build
 * and run that service itself. The service's path broadcast is faked by sending the activity's
 * update action with a file path. Opening files is checked by registering a resolver for the
 * expected content URI, and private fields such as the save dialog and the about popup are read
 * through reflection.
 */
package com.dalvetor.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.CamcorderProfile;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvetor.usbcamera.service.ScreenRecordService;
import com.dalvetor.usbcamera.view.USBCameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Screen recording with its save dialog, about / log / exit, and the diagnostics of each start. */
@RunWith(RobolectricTestRunner.class)
public class RecordingAndAppTest extends ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Before
    public void setUp() {
        // Each test starts from a freshly launched screen at 1920x1080.
        launch("1920x1080");
    }

    /** The record button through the overlay permission and the capture consent, both granted. */
    private Intent startRecording() {
        // Overlay drawing starts denied, so the tap first asks for that permission; granting it
        // and answering OK moves on to the capture consent.
        ShadowSettings.setCanDrawOverlays(false);
        Host.touch(activity, activity.mBtnRecordLayout);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The consent answer carries an empty data intent. The service intent must then carry it
        // as its data extra, along with the result code.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Host.run(Duration.ofMillis(200));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));
        assertNotNull(service.getParcelableExtra("data"));
        // While recording, the record button is gone and the stop button shows.
        assertEquals(View.GONE, activity.mBtnRecordLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.mBtnRecordExitLayout.getVisibility());
        return service;
    }

    @Test
    public void recordingServiceRunsAsFarAsTheHostLetsAndAFailureResetsTheButtons() {
        Intent service = startRecording();
        // A device whose back camera records 720p.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        // The back camera and its 720p profile are registered on the shadows before buildService,
        // since the service starts within startCommand below.
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2, 4_000_000, 30, 1280, 720, 3, 128_000, 44_100, 2));
        ServiceController<ScreenRecordService> recorder = Robolectric.buildService(ScreenRecordService.class, service);
        // create and then startCommand with flags 0 and start id 1, followed by 300 ms of clock.
        recorder.create().startCommand(0, 1);
        Host.run(Duration.ofMillis(300));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service made its notification channel and went to the foreground.
        assertNotNull(nm.getNotificationChannel("screen_recorder_channel"));
        assertNotNull(shadowOf(recorder.get()).getLastForegroundNotification());
        // The activity already holds the path: RecordVideos/SCR_, then eight digits, an
        // underscore, six digits and .mp4.
        String path = ReflectionHelpers.getField(activity, "mRecFilePath");
        assertTrue(path.matches(".*/RecordVideos/SCR_\\d{8}_\\d{6}\\.mp4"));
        // The host gives no projection for a consent, so the service stops with that error.
        assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
        assertEquals("获取 MediaProjection 失败", ShadowToast.getTextOfLatestToast());
        // The failure puts the record and stop buttons back as they were before recording.
        assertEquals(View.VISIBLE, activity.mBtnRecordLayout.getVisibility());
        assertEquals(View.GONE, activity.mBtnRecordExitLayout.getVisibility());
        recorder.destroy();

        // A refused consent says so, and the next tap starts again.
        Host.touch(activity, activity.mBtnRecordLayout);
        // Overlay drawing is still allowed, so this tap goes straight to the consent request.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("已取消录屏授权", ShadowToast.getTextOfLatestToast());
        // A later tap asks again rather than staying blocked.
        Host.touch(activity, activity.mBtnRecordLayout);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void stopShowsTheSavedNameAndTheSaveDialogOnce() {
        startRecording();
        // The path, as the recording service broadcasts it.
        File video = new File(app.getExternalFilesDir(null), "RecordVideos/SCR_20261217_120000.mp4");
        // Sends the update action with the file path, as the service would, before the stop.
        app.sendBroadcast(new Intent(USBCameraActivity.INTENT_FILTER_ACTION_UPDATE)
                .putExtra(USBCameraActivity.INTENT_FILTER_EXTRA_REC_PATH, video.getPath()));
        // 200 ms of clock let the activity receive the broadcast before the stop tap.
        Host.run(Duration.ofMillis(200));

        // Stopping ends the service, names the saved file in a toast and opens the save dialog
        // showing the full path.
        Host.touch(activity, activity.mBtnRecordExitLayout);
        assertEquals(ScreenRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("录像已保存：" + video.getName(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.mBtnRecordLayout.getVisibility());
        AlertDialog dialog = ReflectionHelpers.getField(activity, "mSaveDialog");
        assertTrue(dialog.isShowing());
        assertEquals(video.getPath(), ((TextView) dialog.findViewById(R.id.save_tv_content)).getText().toString());

        // A fake player resolves the content URI under the fileProvider authority, so the
        // open-file button has an activity to start.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "video.player";
        player.activityInfo.name = "Player";
        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(
                android.net.Uri.parse("content://com.dalvetor.usbcamera.fileProvider/files/RecordVideos/" + video.getName()), "video/mp4");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(play, player);
        // Open-file views the recording as video/mp4 and closes the dialog.
        dialog.findViewById(R.id.save_btn_open_file).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(play.getData(), started.getData());
        assertEquals("video/mp4", started.getType());
        assertFalse(dialog.isShowing());

        // showSaveDialog is called again directly, and the dialog is read back afresh from the
        // field.
        ReflectionHelpers.callInstanceMethod(activity, "showSaveDialog");
        dialog = ReflectionHelpers.getField(activity, "mSaveDialog");
        // Open-folder views the RecordVideos folder as resource/folder, again resolved by the fake
        // player, and closes the dialog.
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(
                android.net.Uri.parse("content://com.dalvetor.usbcamera.fileProvider/files/RecordVideos"), "resource/folder");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(folder, player);
        dialog.findViewById(R.id.save_btn_open_dir).performClick();
        assertEquals(folder.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(dialog.isShowing());

        // Once: the next recording shows it only when its path comes in again.
        startRecording();
        // Without a new path broadcast, the second stop leaves mSaveDialog null.
        Host.touch(activity, activity.mBtnRecordExitLayout);
        assertEquals(null, ReflectionHelpers.getField(activity, "mSaveDialog"));
    }

    @Test
    public void aboutShowsTheVersionTheLogTextIsCopiedAndExitEndsCleanly() throws Exception {
        // About opens a popup whose version text is checked.
        Host.tap(activity.mBtnAboutLayout);
        PopupWindow about = ReflectionHelpers.getField(activity, "mAboutPopup");
        assertTrue(about.isShowing());
        assertEquals("V2.6.54", ((TextView) about.getContentView().findViewById(R.id.tv_about_version)).getText().toString());
        about.dismiss();

        String log = activity.mLogText.getText().toString();
        assertFalse(log.isEmpty());
        // Touching the log copies its whole text to the clipboard.
        Host.touch(activity, activity.mLogText);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Exit finishes the activity; the controller is then driven to destroy by hand and
        // cleared, and after 100 ms the exit is recorded as clean.
        Host.tap(activity.mBtnExitLayout);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        Host.run(Duration.ofMillis(100));
        // The verdict is stored under last_exit in the app_state preferences.
        assertEquals("clean", app.getSharedPreferences("app_state", Context.MODE_PRIVATE).getString("last_exit", ""));
    }

    @Test
    public void eachStartReportsHowTheLastRunEnded() throws Exception {
        // Passes an exception to the installed default handler as if a thread had died, then calls
        // the application's onCreate as a new process start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        app.onCreate();
        Host.run(Duration.ofMillis(100));
        List<String> lines = Host.logLines();
        // The new start's log line gives a Java-crash verdict marked (crash), and a crash/anr
        // evidence line is logged too.
        assertTrue(lines.stream().anyMatch(l -> l.contains("[APP] process start, 上次为【Java 崩溃】(crash)")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("[EVIDENCE] crash/anr evidence")));
    }
}

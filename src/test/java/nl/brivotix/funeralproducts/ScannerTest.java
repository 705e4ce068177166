/*
 * Robolectric tests of finger selection and of fingerprint scanning over Bluetooth, against the
 * FingerprintScanner device from the stubs package or a shadow socket. openScanner makes case 5
 * current and starts FingerPrintScannerActivity for a finger index. Depending on the state, the
 * activity asks to enable Bluetooth, opens the scanner picker or connects to the stored device. It
 * then fills mUpImage from the socket and counts images in mUpImageCount. Saving stores a
 * FingerPrintModel, and the dialog that follows either closes the screen or opens the preview. The
 * last test drives BluetoothReaderService directly.
 */
package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import nl.brivotix.funeralproducts.activities.CaseDetailsActivity;
import nl.brivotix.funeralproducts.activities.CasePreviewActivity;
import nl.brivotix.funeralproducts.activities.FingerPickerActivity;
import nl.brivotix.funeralproducts.activities.FingerPrintScannerActivity;
import nl.brivotix.funeralproducts.activities.ScannerPickerActivity;
import nl.brivotix.funeralproducts.models.FingerPrintModel;
import nl.brivotix.funeralproducts.services.BluetoothReaderService;
import nl.brivotix.funeralproducts.services.PreferenceService;
import nl.brivotix.funeralproducts.stubs.FingerprintScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTestBase {

    private ActivityController<FingerPrintScannerActivity> openScanner(int fingerIndex) {
        // Every scan here belongs to case 5 through CURRENT_CASE_ID. The controller is returned so
        // a test can drive the rest of the lifecycle.
        mPreferences.putLong(PreferenceService.CURRENT_CASE_ID, 5);
        Intent intent = new Intent(mContext, FingerPrintScannerActivity.class).putExtra(FingerPrintScannerActivity.EXTRA_FINGER_INDEX, fingerIndex);
        return Robolectric.buildActivity(FingerPrintScannerActivity.class, intent).setup();
    }

    private FingerPrintScannerActivity scanFinger(int fingerIndex) {
        return openScanner(fingerIndex).get();
    }

    @Test
    public void aTappedFingerOpensTheScannerForItsIndex() {
        FingerPickerActivity activity = Robolectric.buildActivity(FingerPickerActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.right_hand), tabs.getTabAt(1).getText().toString());

        tabs.getTabAt(1).select();
        shadowOf(activity.getMainLooper()).idle();
        // The tag follows the format FragmentPagerAdapter gives its page fragments,
        // "android:switcher:<container id>:<position>", so this is the second page.
        ListFragment rightHand = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
        ListView fingers = rightHand.getListView();
        assertEquals(activity.getString(R.string.right_index_finger), fingers.getItemAtPosition(3));
        // Row 3 of the right-hand list, the right index finger, starts the scanner with finger
        // index 9.
        fingers.performItemClick(null, 3, 3);

        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(FingerPrintScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals(9, scanner.getIntExtra(FingerPrintScannerActivity.EXTRA_FINGER_INDEX, 0));

        // A finished case (result 2 from the scanner and preview) goes up to the case screen.
        shadowOf(activity).receiveResult(scanner, CasePreviewActivity.RESULT_DONE, null);
        assertEquals(CaseDetailsActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aPickedScannerScansRescansAndSavesThePrint() throws Exception {
        FingerprintScanner.pair();
        // No device is stored yet, so the scanner screen starts the picker for a result; the
        // picker lists the paired device as name and address on two lines.
        FingerPrintScannerActivity activity = scanFinger(4);

        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScannerPickerActivity picker = Robolectric.buildActivity(ScannerPickerActivity.class, pickerIntent).setup().get();
        ListView devices = picker.findViewById(R.id.listViewDevices);
        assertEquals(FingerprintScanner.NAME + "\n" + FingerprintScanner.ADDRESS, devices.getItemAtPosition(0));
        devices.performItemClick(null, 0, 0);
        // Passing the picker's result back stores the address in SCANNER_DEVICE, and the screen
        // connects and receives its first image.
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(FingerprintScanner.ADDRESS, mPreferences.getString(PreferenceService.SCANNER_DEVICE));

        waitFor(() -> activity.mUpImageCount == 1);
        assertTrue(activity.findViewById(R.id.buttonSave).isEnabled());
        // Reset asks for a new scan, which raises the image count to 2.
        activity.findViewById(R.id.buttonReset).performClick();
        waitFor(() -> activity.mUpImageCount == 2);
        activity.findViewById(R.id.buttonSave).performClick();

        FingerPrintModel print = FingerPrintModel.listAll(FingerPrintModel.class).get(0);
        assertEquals(4, print.getFingerIndex());
        assertEquals(5, print.getLocalCaseId());
        // The saved print keeps finger 4, case 5 and an image that decodes to a height of 288
        // pixels.
        assertEquals(288, BitmapFactory.decodeByteArray(print.getImage(), 0, print.getImage().length).getHeight());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(CasePreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aStoredScannerConnectsAtOnceAndAnotherFingerClosesTheScreenForTheNextScan() throws Exception {
        FingerprintScanner.pair();
        // With SCANNER_DEVICE already set, the screen connects without showing the picker.
        mPreferences.putString(PreferenceService.SCANNER_DEVICE, FingerprintScanner.ADDRESS);
        ActivityController<FingerPrintScannerActivity> controller = openScanner(1);
        FingerPrintScannerActivity activity = controller.get();

        waitFor(() -> activity.mUpImageCount == 1);
        activity.findViewById(R.id.buttonSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(activity.isFinishing());

        // Closed as Android does, the screen lets the connection go; the next finger connects anew.
        controller.pause().stop().destroy();
        FingerPrintScannerActivity next = scanFinger(6);
        waitFor(() -> next.mUpImageCount == 1);
        next.findViewById(R.id.buttonSave).performClick();
        // Two prints are stored, one per finger, so the second screen connected again after the
        // first let go.
        assertEquals(2, FingerPrintModel.count(FingerPrintModel.class));
    }

    @Test
    public void aFailedConnectBringsThePickerBack() throws Exception {
        // The device is paired and then stopped, so connecting to the stored address fails and the
        // picker is started again.
        FingerprintScanner.pair().stop();
        mPreferences.putString(PreferenceService.SCANNER_DEVICE, FingerprintScanner.ADDRESS);
        FingerPrintScannerActivity activity = scanFinger(1);

        Intent picker = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        assertEquals(ScannerPickerActivity.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalClosesTheScreen() {
        // Nothing in this test enables the adapter, so the screen asks with ACTION_REQUEST_ENABLE,
        // and a cancelled answer finishes it.
        FingerPrintScannerActivity activity = scanFinger(1);

        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAppSendsAChecksummedImageCommandAndAssemblesTheImageFromSeveralReads() throws Exception {
        // The adapter is enabled here and a socket is made for the device, so the shadow's output
        // sink shows what the app writes and its input feeder supplies what the app reads.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(FingerprintScanner.ADDRESS);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        mPreferences.putString(PreferenceService.SCANNER_DEVICE, FingerprintScanner.ADDRESS);
        FingerPrintScannerActivity activity = scanFinger(1);

        DataInputStream sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        // The first nine bytes the app writes must equal this fixed packet.
        waitFor(() -> sent.available() >= 9);
        byte[] packet = new byte[9];
        sent.readFully(packet);
        assertArrayEquals(new byte[] {0x46, 0x54, 0, 0, 0x30, 0, 0, (byte) 0xCA, 0}, packet);

        // 256 * 288 / 2 gives 36864 bytes, filled with i % 251. That pattern does not repeat on a
        // 256- or 1000-byte step, so a chunk stored at the wrong offset changes the compared
        // bytes.
        final byte[] image = new byte[256 * 288 / 2];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i % 251);
        }
        final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // The bytes go in 1000 at a time, 37 writes with 864 in the last, so the activity has to
        // join several reads. The long sleep keeps the thread alive past the assertions, and
        // daemon status keeps it from holding the JVM open.
        Thread scanner = new Thread(() -> {
            try {
                for (int offset = 0; offset < image.length; offset += 1000) {
                    feeder.write(image, offset, Math.min(1000, image.length - offset));
                }
                Thread.sleep(20000);
            } catch (Exception e) {
                // the test is over
            }
        });
        scanner.setDaemon(true);
        scanner.start();
        waitFor(() -> activity.mUpImageCount == 1);

        // copyOf trims or pads mUpImage to the image length before comparing.
        assertArrayEquals(image, Arrays.copyOf(activity.mUpImage, image.length));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewFingerPrint)).getDrawable()).getBitmap();
        assertEquals(256, shown.getWidth());
        assertEquals(288, shown.getHeight());
        assertTrue(activity.findViewById(R.id.buttonReset).isEnabled());
    }

    @Test
    public void theReaderServiceReportsConnectingConnectedLostAndFailed() throws Exception {
        FingerprintScanner scanner = FingerprintScanner.pair();
        final List<String> messages = new ArrayList<>();
        // Runs on the main looper and records every message except MESSAGE_READ: state changes as
        // "state " plus arg1, others as "message " plus their what value.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != FingerPrintScannerActivity.MESSAGE_READ) {
                    messages.add(msg.what == FingerPrintScannerActivity.MESSAGE_STATE_CHANGE ? "state " + msg.arg1 : "message " + msg.what);
                }
            }
        };
        BluetoothReaderService service = new BluetoothReaderService(mContext, handler);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FingerprintScanner.ADDRESS);

        service.connect(device);
        waitFor(() -> service.getState() == BluetoothReaderService.STATE_CONNECTED);
        // The scanner answers an image command; switched off after that, the connection is lost.
        service.write(new byte[] {0x46, 0x54, 0, 0, 0x30, 0, 0, (byte) 0xCA, 0});
        Thread.sleep(1500);
        scanner.stop();
        waitFor(() -> messages.contains("message " + FingerPrintScannerActivity.MESSAGE_TOAST));
        // Connecting again to the stopped device fails, which ends the recorded sequence.
        service.connect(device);
        waitFor(() -> messages.contains("message " + FingerPrintScannerActivity.MESSAGE_CONNECTION_FAILED));

        // The full order is compared literally, and the service ends in state 1.
        assertEquals(Arrays.asList("state 2", "message 4", "state 3", "message 6", "state 1", "state 2", "message 5", "state 1"), messages);
        assertEquals(1, service.getState());
    }
}

package nl.brivotix.funeralproducts.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.models.FingerPrintModel;
import nl.brivotix.funeralproducts.services.BluetoothReaderService;
import nl.brivotix.funeralproducts.services.FingerPrintService;
import nl.brivotix.funeralproducts.services.PreferenceService;

/**
 * Scanner activity
 */
public class FingerPrintScannerActivity extends ActivityBase {

    // Debugging
    private static final String TAG = "FingerPrint Scanner";

    // Public commands
    private static final byte CMD_GETIMAGE = 0x30;

    /**
     * Private request codes for the launched activities
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_PREVIEW = 3;

    // Message types sent from the BluetoothReaderService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_CONNECTION_FAILED = 5;
    public static final int MESSAGE_TOAST = 6;

    // Key names received from the BluetoothReaderService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final String EXTRA_FINGER_INDEX = "finger_index";

    // Layout Views
    private TextView mMessageTextView;
    private ImageView mFingerPrintImage;
    private ProgressBar mProgressBar;
    private Button mResetButton;
    private Button mSaveButton;

    // Case specific
    private int mFingerIndex;
    private long mLocalCaseId;

    // Define bitmap file content
    public byte[] mBmpData;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // StringBuffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the reader service
    private BluetoothReaderService mReaderService = null;

    // Define current work status
    private boolean mIsWork = false;
    private byte mDeviceCmd = 0x00;  // Last sent command, used to interpret incoming data

    // Data buffers
    public byte[] mRefData = new byte[512];
    public int mRefSize = 0;
    public byte[] mRefData2 = new byte[512];
    public int mRefSize2 = 0;
    public byte[] mMatData = new byte[512];
    public int mMatSize = 0;
    public byte[][] mRefList = new byte[2048][512];   // 2048 templates of 512 bytes each
    public int mRefCount = 0;
    public byte[] mCardSn = new byte[4];
    public byte[] mCardData = new byte[4096];
    public int mCardSize = 0;
    public byte[] mBat = new byte[2];
    public byte[] mUpImage = new byte[256 * 288];
    public int mUpImageSize = 0;
    public int mUpImageCount = 0;
    public byte[] mIsoData = new byte[378];

    // Buffer for comming data
    private byte[] mCmdData = new byte[1024 * 10];
    private int mCmdSize = 0;

    // Handler for timer thread
    private Handler mHandlerTimeout;

    // Timers to time the comminication
    private Timer mTimerTimeout = null;
    // Timer thread for receiving data
    private TimerTask mTaskTimeout = null;

    /**
     * On Create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // set observers on the buttons
        mResetButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);

        PreferenceService preferenceService = new PreferenceService(this);
        mLocalCaseId = preferenceService.getLong(PreferenceService.CURRENT_CASE_ID);

        Intent intent = getIntent();
        mFingerIndex = intent.getIntExtra(EXTRA_FINGER_INDEX, 0);

        Log.d(TAG, "CASE " +  mLocalCaseId + " WITH FINGER " + mFingerIndex);
    }

    /**
     * Required override from ActivityBase
     */
    @Override
    void initiateLayoutViews() {
        mFingerPrintImage = findViewById(R.id.imageViewFingerPrint);
        mProgressBar = findViewById(R.id.progressBar);
        mResetButton = findViewById(R.id.buttonReset);
        mSaveButton = findViewById(R.id.buttonSave);
        mMessageTextView = findViewById(R.id.textViewMessage);
    }

    /**
     * Click event
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.buttonReset:
                handleReset();
                return;
            case R.id.buttonSave:
                handleSave();
                return;
        }
    }

    /**
     * Handles reset, starts scan
     */
    private void handleReset() {
        makeScan();
    }

    /**
     * Handles save, saves current fingerprint in local database (model)
     */
    private void handleSave() {
        FingerPrintModel fingerPrintModel = new FingerPrintModel();
        fingerPrintModel.setFingerIndex(mFingerIndex);
        fingerPrintModel.setLocalCaseId(mLocalCaseId);
        fingerPrintModel.setImage(mBmpData);

        FingerPrintService fingerPrintService = new FingerPrintService(this);
        fingerPrintService.saveFingerPrint(fingerPrintModel);

        // Ask if the preview activity should be started or the activity closed
        requestNextAction();
    }

    /**
     * Dialog with information and buttons
     */
    private void requestNextAction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_dialog_save)
                .setMessage(R.string.message_dialog_save)
                .setNegativeButton(R.string.preview_dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(CasePreviewActivity.class, REQUEST_PREVIEW);
                    }
                })
                .setPositiveButton(R.string.another_dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On Start
     */
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (mReaderService == null) {
            // Otherwise, setup the chat session
            setupChat();
        }
    }

    /**
     * On Resume
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mReaderService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mReaderService.getState() == BluetoothReaderService.STATE_NONE) {
                // Start the Bluetooth chat services
                mReaderService.start();
            }
        }
    }

    /**
     * On Destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        TimeOutStop();

        // Stop the Bluetooth chat services
        if (mReaderService != null) {
            mReaderService.stop();
        }
    }

    /**
     * Setup for chat
     */
    private void setupChat() {
        // Initialize the BluetoothReaderService to perform bluetooth connections
        mReaderService = new BluetoothReaderService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");

        // Get previous BT device
        PreferenceService preferenceService = new PreferenceService(this);
        String address = preferenceService.getString(PreferenceService.SCANNER_DEVICE);

        if (address.length() > 2) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mReaderService.connect(device);
        } else {
            // Show scanner picker with BT devices ...
            showScannerPicker();
        }

    }

    /**
     * Show BT device picker activity
     */
    private void showScannerPicker() {
        Intent serverIntent = new Intent(this, ScannerPickerActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * Initiate a fingerprint scan
     */
    private void makeScan() {
        mFingerPrintImage.setImageBitmap(null);
        mProgressBar.setVisibility(View.VISIBLE);
        mMessageTextView.setVisibility(View.VISIBLE);

        SendCommand(CMD_GETIMAGE, null, 0);
    }

    /**
     * The Handler that gets information back from the BluetoothReaderService
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothReaderService.STATE_CONNECTED:
                            Log.d(TAG, "Connected to " + mConnectedDeviceName);
                            makeScan();
                            break;
                        case BluetoothReaderService.STATE_CONNECTING:
                            Log.d(TAG, "Connecting");
                            break;
                        case BluetoothReaderService.STATE_LISTEN:
                        case BluetoothReaderService.STATE_NONE:
                            Log.d(TAG, "Not Connected");
                            break;
                    }
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    ReceiveCommand(readBuf, msg.arg1);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Log.d(TAG, "Connected to " + mConnectedDeviceName);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_CONNECTION_FAILED:
                    Log.d(TAG, "Failed to connect to device");
                    showScannerPicker();
                    break;
            }
        }
    };

    /**
     * Memcopy replacement function
     * @param dstbuf Destination buffer
     * @param dststart Start distination
     * @param srcbuf Source buffer
     * @param srcstart Start source
     * @param len Length to copy
     */
    private void memcpy(byte[] dstbuf, int dststart, byte[] srcbuf, int srcstart, int len) {
        for(int i = 0; i < len; i++){
            dstbuf[dststart+i] = srcbuf[srcstart + i];
        }
    }

    /**
     * calcCheckSum
     *
     * @param pBuf Data package to calculate checksum
     * @param Length Length of the package
     * @return int checksum
     */
    private int calcCheckSum(byte[] pBuf, int Length) {
        int sum = 0;
        for (int i = 0; i < Length; i++) {
            sum += pBuf[i];
        }
        sum = sum & 0x00ff;
        return sum;
    }

    /**
     * TimeOut Start => allow 10 seconds for command to succeed
     */
    public void TimeOutStart() {
        if (mTimerTimeout != null)
            return;

        mTimerTimeout = new Timer();

        mHandlerTimeout = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimeOutStop();
                if (mIsWork) {
                    mIsWork = false;
                    Log.d(TAG, "Time Out");
                }
                super.handleMessage(msg);
            }
        };

        mTaskTimeout = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                mHandlerTimeout.sendMessage(message);
            }
        };

        mTimerTimeout.schedule(mTaskTimeout, 10000, 10000);
    }

    /**
     * TimeOut Stop
     */
    public void TimeOutStop() {
        if (mTimerTimeout != null) {
            mTimerTimeout.cancel();
            mTimerTimeout = null;

            mTaskTimeout.cancel();
            mTaskTimeout = null;
        }
    }

    /**
     * Send a Command to mReaderService to write to BT device
     *
     * @param cmd    Command
     * @param pData  Data of the command
     * @param Length Length of pData
     */
    private void SendCommand(byte cmd, byte[] pData, int Length) {
        if (mIsWork)
            return;

        byte[] sbuf = new byte[Length + 9];

        sbuf[0] = 0x46;
        sbuf[1] = 0x54;
        sbuf[2] = 0x00;
        sbuf[3] = 0x00;
        sbuf[4] = cmd;
        sbuf[5] = (byte) (Length);
        sbuf[6] = (byte) (Length >> 8);

        if (Length > 0) {
            for (int i = 0; i < Length; i++) {
                sbuf[7 + i] = pData[i];
            }
        }

        int sum = calcCheckSum(sbuf, 7 + Length);

        sbuf[7 + Length] = (byte) (sum);
        sbuf[8 + Length] = (byte) (sum >> 8);

        mIsWork = true;
        TimeOutStart();

        mDeviceCmd = cmd;
        mCmdSize = 0;
        mReaderService.write(sbuf);

        if (sbuf[4] == CMD_GETIMAGE) {
            mUpImageSize = 0;
        }
    }

    /**
     * Create a bmp file for fingerpint
     *
     * @param nWidth  Width in pixels
     * @param nHeight Height in pixels
     * @param pBuf    Image data
     * @return BMP file bytes
     */
    private byte[] toBmpByte(int nWidth, int nHeight, byte[] pBuf) {
        byte[] bmpByte = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);

            int temp = nWidth * nHeight;

            output.writeShort(0x424d);
            output.write(changeByte(temp + 1078), 0, 4);
            output.write(changeByte(0), 0, 2);
            output.write(changeByte(0), 0, 2);
            output.write(changeByte(1078), 0, 4);

            output.write(changeByte(40), 0, 4);
            output.write(changeByte(nWidth), 0, 4);
            output.write(changeByte(nHeight), 0, 4);
            output.write(changeByte(1), 0, 2);
            output.write(changeByte(8), 0, 2);//bit BitCount
            output.write(changeByte(0), 0, 4);
            output.write(changeByte(temp), 0, 4);
            output.write(changeByte(0), 0, 4);
            output.write(changeByte(0), 0, 4);
            output.write(changeByte(256), 0, 4);
            output.write(changeByte(0), 0, 4);

            byte[] bmpData = new byte[1024];

            for (int i = 0; i < 256; i++) {
                bmpData[i * 4 + 0] = (byte) (i);
                bmpData[i*4+1] = (byte)(i);
                bmpData[i*4+2] = (byte)(i);
                bmpData[i*4+3] = (byte)(0);
            }
            output.write(bmpData);
            output.write(pBuf);
            output.flush();
            bmpByte = baos.toByteArray();
            output.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmpByte;
    }

    /**
     * getFingerprintImage
     *
     * @param Bmpbuf   Raw Bitmap data (no headers)
     * @param width    Width in pixels
     * @param height   Height in pixels
     * @param nToColor Start offset in Bmpbuf
     * @return Bitmap write through to toBmpByte
     */
    public byte[] getFingerprintImage(byte[] Bmpbuf, int width, int height, int nToColor) {
        if (Bmpbuf == null)
            return null;

        byte[] buf = null;

        int size = height * width;
        buf = new byte[size];

        for (int i = 0; i < size / 2; i++) {
            buf[i * 2 + 0] = (byte) (Bmpbuf[i + nToColor] & 0xf0);
            buf[i * 2 + 1] = (byte) (Bmpbuf[i + nToColor] << 4 & 0xf0);
        }

        return toBmpByte(width, height, buf);
    }

    /**
     * Read data from the stream and sort on command
     *
     * @param pBuf    Received data
     * @param RetSize Result Size
     */
    private void ReceiveCommand(byte[] pBuf, int RetSize) {
        switch (mDeviceCmd) {

            case CMD_GETIMAGE:
                int copySize = Math.min(RetSize, Math.min(pBuf.length, mUpImage.length - mUpImageSize));
                if (copySize > 0) {
                    memcpy(mUpImage, mUpImageSize, pBuf, 0, copySize);
                    mUpImageSize += copySize;
                }

                if (mUpImageSize >= 256 * 288 / 2) {
                    mBmpData = getFingerprintImage(mUpImage, 256, 288, 0);

                    Bitmap bmp = BitmapFactory.decodeByteArray(mBmpData, 0, mBmpData.length);
                    bmp = rotateImage(180, bmp);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    mBmpData = stream.toByteArray();

                    mFingerPrintImage.setImageBitmap(bmp);

                    mMessageTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);

                    mUpImageSize = 0;
                    mUpImageCount++;
                    mIsWork = false;
                    TimeOutStop();

                    // Enable controls
                    mResetButton.setEnabled(true);
                    mSaveButton.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Rotate image data
     *
     * @param angle      Angle of rotation
     * @param bitmapSrc  Bitmap source
     * @return Bitmap image
     */
    private Bitmap rotateImage(int angle, Bitmap bitmapSrc) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight(), matrix, true);
    }

    /**
     * Override from context
     *
     * @param requestCode   Calling entity
     * @param resultCode    Result code
     * @param data          Result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When ScannerPickerActivity returns with a device to connect
                if (resultCode == RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(ScannerPickerActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mReaderService.connect(device);

                    // Store device address as default
                    PreferenceService preferenceService = new PreferenceService(this);
                    preferenceService.putString(PreferenceService.SCANNER_DEVICE, address);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occured
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, "BT not enabled", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_PREVIEW:
                if (resultCode == CasePreviewActivity.RESULT_DONE) {
                    this.setResult(CasePreviewActivity.RESULT_DONE);

                    finish();
                }
                break;
        }
    }

    /**
     * Change byte order
     *
     * @param i Input value
     * @return Little-endian byte array
     */
    private byte[] changeByte(int i) {
        byte[] targets = new byte[4];

        targets[0] = (byte) ((i << 24) >> 24);
        targets[1] = (byte) ((i << 16) >> 24);
        targets[2] = (byte) ((i << 8) >> 24);
        targets[3] = (byte) (i >> 24);

        return targets;
    }

    /**
     * Required override from ActivityBase
     */
    @Override
    int getActivityLayout() {
        return R.layout.activity_finger_print_scanner;
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {

    }

    /**
     * Required override from ActivityBase
     */
    @Override
    int getActivityMenu() {
        return 0; // 0 = no menu
    }
}

// Stand-in for the Bluetooth fingerprint scanner (a device, not rebuilt): lets the app's Bluetooth code run under Robolectric.
package nl.brivotix.funeralproducts.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * One paired scanner on the default adapter. It reads the app's command packets from each RFCOMM
 * socket the app connects and answers CMD_GETIMAGE with a computed 256 x 288 image, two 4-bit pixels a byte.
 */
public class FingerprintScanner {

    public static final String NAME = "Fingerprint Scanner";
    public static final String ADDRESS = "00:11:22:33:44:55";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte CMD_GETIMAGE = 0x30;
    private static final int WIDTH = 256;
    private static final int HEIGHT = 288;

    private final BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private volatile boolean mOn = true;

    private FingerprintScanner(BluetoothDevice device) {
        mDevice = device;
        listen();
    }

    /**
     * Enables Bluetooth, pairs the scanner and starts answering on its socket.
     */
    public static FingerprintScanner pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return new FingerprintScanner(device);
    }

    /**
     * Switches the scanner off: the app loses its connection and cannot connect again.
     */
    public synchronized void stop() throws IOException {
        mOn = false;
        mSocket.close();
    }

    /**
     * Puts a fresh socket in place of Robolectric's shared one, so the app's next connect gets it,
     * and serves it on its own thread.
     */
    private synchronized void listen() {
        if (!mOn) {
            return;
        }
        ShadowBluetoothDevice.reset();
        try {
            mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        BluetoothSocket socket = mSocket;
        Thread thread = new Thread(() -> serve(socket), "FingerprintScanner");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(BluetoothSocket socket) {
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        byte[] header = new byte[7];
        try {
            while (!socket.isConnected()) {
                if (!mOn) {
                    return;
                }
                Thread.sleep(5);
            }
            listen();
            // Served until the app closes the socket or the scanner is switched off.
            while (mOn && socket.isConnected()) {
                if (in.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                in.readFully(header);
                int length = (header[5] & 0xff) | (header[6] & 0xff) << 8;
                byte[] rest = new byte[length + 2];
                in.readFully(rest);
                int sum = 0;
                for (byte b : header) {
                    sum += b;
                }
                for (int i = 0; i < length; i++) {
                    sum += rest[i];
                }
                int checkSum = (rest[length] & 0xff) | (rest[length + 1] & 0xff) << 8;
                if (header[0] != 0x46 || header[1] != 0x54 || header[2] != 0 || header[3] != 0
                        || checkSum != (sum & 0xff)) {
                    System.out.println("FingerprintScanner: bad packet ignored");
                } else if (header[4] == CMD_GETIMAGE) {
                    out.write(image());
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app went away
        }
    }

    /**
     * A fingerprint-like ridge pattern: dark rings around the centre of an oval, white around it.
     */
    private static byte[] image() {
        byte[] packed = new byte[WIDTH * HEIGHT / 2];
        for (int i = 0; i < packed.length * 2; i++) {
            double dx = (i % WIDTH - WIDTH / 2.0) / (WIDTH * 0.4);
            double dy = (i / WIDTH - HEIGHT / 2.0) / (HEIGHT * 0.45);
            int pixel = 15;
            if (dx * dx + dy * dy < 1) {
                double radius = Math.hypot(i % WIDTH - WIDTH / 2.0, i / WIDTH - HEIGHT * 0.55);
                pixel = (int) Math.round(7.5 + 7.5 * Math.cos(radius * 2 * Math.PI / 9));
            }
            packed[i / 2] |= (byte) (i % 2 == 0 ? pixel << 4 : pixel);
        }
        return packed;
    }
}

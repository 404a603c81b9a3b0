/*
 * Drives a microcontroller's scheduled power-on over a serial port by sending it the seconds
 * remaining until a wake time. setPowerOnTime opens the port, computes the delay, then sends a
 * reset frame and five seconds later the on-time frame. Each send sets ackPending and makes sure
 * one reader thread is listening. A reply byte of 0x55 counts as acknowledgement: it ends the
 * reader loop, cancels any retry timer and posts a message that interrupts the reader. Any other
 * byte starts a timer that resends the on-time frame until 0x55 arrives.
 */
package device.serial;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calrorix.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class McuPowerController {

    private final String tag = getClass().getSimpleName();

    private static McuPowerController instance;

    private McuPowerController() {
    }

    /**
     * Creates the single instance on first call; every caller then shares its port, streams and
     * retry state.
     */
    public static McuPowerController getInstance() {
        if (instance == null) {
            instance = new McuPowerController();
        }
        return instance;
    }

    private OutputStream outputStream;
    private InputStream inputStream;
    private SerialPort serialPort;
    /**
     * Loop condition of the reader thread: set before every write, cleared only when a 0x55 reply
     * is read.
     */
    private boolean ackPending;
    private AckReaderThread readThread;
    /**
     * Null means no retry is scheduled; the reader uses this to start at most one timer.
     */
    private Timer retryTimer;
    /**
     * Shared by the delayed send and every retry, so a retry always repeats the latest delay.
     */
    private long onTimeSeconds = 0;

    // The port is opened once and kept; later calls reuse it and its streams.
    private SerialPort openPort() throws IOException {
        return serialPort != null ? serialPort : (serialPort = new SerialPort(new File("/dev/ttyS3"), 9600, 0));
    }

    private void resendOnTime() {
        sendFrame(0x01, onTimeSeconds);
    }

    /**
     * Builds a 9-byte frame: header 00 AA FF 55, the command, the seconds as three big-endian
     * bytes, and trailer 0x55. For example, 3661 s (0x000E4D) gives 00 0E 4D. Bits above 24 are
     * dropped, and a negative delay such as -1 encodes as FF FF FF.
     */
    private static byte[] buildFrame(int cmd, long seconds) {
        return new byte[]{
                0x00, (byte) 0xAA,
                (byte) 0xFF, 0x55,
                (byte) cmd,        // 命令
                (byte) ((seconds >> 16) & 0xFF), // 高字节
                (byte) ((seconds >> 8) & 0xFF),  // 中字节
                (byte) (seconds & 0xFF),         // 低字节
                0x55                              // 固定尾部
        };
    }

    /**
     * The reset frame goes out at once; the on-time frame follows 5000 ms later on the main
     * looper.
     */
    private void startSendCycle() {
        sendResetFrame();
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(this::resendOnTime, 5000);
    }

    private void sendFrame(int cmd, long seconds) {
        try {
            byte[] buffer = buildFrame(cmd, seconds);
            Log.d(tag, "writeOnTimeToMC--------time=" + seconds);
            for (int i = 0; i < buffer.length; i++) {
                Log.d(tag, "BUFFER-----HASHCODE=" + buffer[i]);
            }
            // Each frame awaits its own reply. The reader starts before the write so the reply is
            // not missed; one reader serves every call, retries included.
            ackPending = true;
            if (readThread == null || !readThread.isAlive()) {
                readThread = new AckReaderThread();
                readThread.start();
            }
            if (outputStream != null) {
                outputStream.write(buffer);
                Log.d(tag, "send data 9 byte to SerialPort.ok");
            } else {
                Log.e(tag, "mOutputStream:--------null");
            }
        } catch (Exception e) {
            // Write errors are only printed, so the caller is not told that a send failed.
            e.printStackTrace();
        }
    }

    public void sendResetFrame() {
        sendFrame(0x00, 0x000000);
    }

    public void setPowerOnTime(Calendar dateTime) {
        // A null time is ignored, and nothing is sent.
        if (dateTime != null) {
            try {
                serialPort = openPort();
                outputStream = serialPort.getOutputStream();
                inputStream = serialPort.getInputStream();

                long targetMillis = dateTime.getTimeInMillis();
                long nowMillis = Calendar.getInstance().getTimeInMillis();
                // Integer division truncates, so a target 90.5 s away gives 90; a past target
                // gives a negative value.
                onTimeSeconds = (targetMillis - nowMillis) / 1000;

                Log.d(tag, "Power-On: " + onTimeSeconds + "s");
                startSendCycle();
            } catch (SecurityException | IOException | InvalidParameterException e) {
                Log.e(tag, e.toString());
            }
        }
    }

    /**
     * Opens the port and marks a reply as awaited, then broadcasts the shutdown action; no frame
     * is written here.
     */
    public void notifyShutdown(Context context) {
        try {
            serialPort = openPort();
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            ackPending = true;
            context.sendBroadcast(new Intent("wits.com.simahuan.shutdown"));
        } catch (SecurityException | IOException | InvalidParameterException e) {
            Log.e(tag, e.toString());
        }
    }

    private class WriteRetryTask extends TimerTask {
        @Override
        public void run() {
            sendFrame(0x01, onTimeSeconds);
        }
    }

    private class AckReaderThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Reads one byte per call, blocking until data arrives. The loop ends on an
            // acknowledgement, a null stream or an IOException.
            while (ackPending) {
                try {
                    byte[] reply = new byte[1];
                    if (inputStream != null) {
                        int length = inputStream.read(reply);

                        if (length > 0) {
                            for (int i = 0; i < length; i++) {

                                if (reply[i] != 0x55) {
                                    // The first bad byte schedules retries: the first after 2000
                                    // ms, then every 1000 ms. Later bad bytes find the timer set
                                    // and add nothing.
                                    if (retryTimer == null) {
                                        retryTimer = new Timer();
                                        retryTimer.schedule(new WriteRetryTask(), 2000, 1000);
                                    }
                                    Log.i(tag, "Data error app will resent data: " + reply[i]);
                                } else {
                                    Log.i(tag, "Set boot time ok! " + reply[i]);
                                    ackPending = false;
                                    if (retryTimer != null) {
                                        retryTimer.cancel();
                                        retryTimer = null;
                                        Log.d(tag, "timer cancel!");
                                    }
                                    Message message = new Message();
                                    message.arg1 = 1;
                                    mainHandler.sendMessage(message);
                                    // Setting length to 0 ends the byte loop, and the while loop
                                    // then exits because ackPending is false.
                                    length = 0;
                                }
                            }
                            Arrays.fill(reply, (byte) 0);
                        }
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // arg1 1 is only posted after an acknowledgement, so the reader is interrupted only
            // once its reply has been handled.
            if (msg.arg1 == 0x01) {
                if (readThread != null) {
                    readThread.interrupt();
                }
                Log.d(tag, "mReadThread exit!");
            }
            super.handleMessage(msg);
        }
    };
}

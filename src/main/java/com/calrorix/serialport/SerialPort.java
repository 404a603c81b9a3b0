/*
 * Opens a serial device through the native serial_port library and exposes its file descriptor as
 * a pair of Java streams. The constructor first makes sure the device node is readable and
 * writable, asking a su shell to chmod it 666 if it is not. It then calls the native open with the
 * path, baud rate and flags. Failure to get access throws SecurityException, and a null descriptor
 * throws IOException. Library load errors in the static block are only logged.
 */
package com.calrorix.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private static final String TAG = "SerialPort";
    private FileDescriptor fd;
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    private static native FileDescriptor open(String path, int baudrate, int flags);

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        if (!device.canRead() || !device.canWrite()) {
            Log.e(TAG, "SerialPort not read or write!");
            try {
                Process exec = Runtime.getRuntime().exec("/system/xbin/su");
                String cmd = "chmod 666 " + device.getAbsolutePath() + "\nexit\n";
                exec.getOutputStream().write(cmd.getBytes());

                // Access is checked again after the shell exits, because a zero exit code alone
                // does not show that the mode changed.
                if (exec.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including the SecurityException thrown just above, is rethrown as a
                // new SecurityException without a cause.
                throw new SecurityException();
            }
        }

        Log.i(TAG, "SerialPort can read or write!" + device.getAbsolutePath());

        try {
            fd = open(device.getAbsolutePath(), baudrate, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fd == null) {
            Log.e(TAG, "SerialPort native open return null!");
            throw new IOException();
        }

        // Both streams wrap the same descriptor, so reads and writes go to the one open device.
        mFileInputStream = new FileInputStream(fd);
        mFileOutputStream = new FileOutputStream(fd);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    static {
        try {
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError | SecurityException | NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}

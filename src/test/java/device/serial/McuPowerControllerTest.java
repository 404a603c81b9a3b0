/*
 * Drives McuPowerController's send cycle over a real pseudo-terminal. `script` opens one, and the
 * slave path is read from its first output line and opened as a SerialPort at 9600 baud. The
 * controller singleton's private streams and ackPending flag are set by reflection before its
 * private startSendCycle is invoked. The test then plays the device on the master side: it reads
 * nine-byte frames, answers 0x55 or another byte, and advances the main looper for the delays
 * between frames.
 */
package device.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrorix.serialport.SerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

// Needs the stand-in libserial_port.so on java.library.path. PlatformScheduler uses this
// controller on SDK <= 25 only, so it is called directly.
@RunWith(RobolectricTestRunner.class)
public class McuPowerControllerTest {
    /**
     * The `script` process holding the pseudo-terminal; destroyed after the test so it does not
     * outlive it.
     */
    private Process pty;

    @After
    public void stop() {
        if (pty != null) pty.destroy();
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        // Polls available() for up to 10 s; on timeout it returns fewer bytes, so the array
        // assertion fails instead of the test hanging.
        for (long end = System.currentTimeMillis() + 10_000; got < n && System.currentTimeMillis() < end; ) {
            if (in.available() > 0) got += in.read(b, got, n - got); else Thread.sleep(20);
        }
        // Truncated to the bytes actually received.
        return Arrays.copyOf(b, got);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = McuPowerController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void framesGoOutOverAPseudoTerminalUntilAcknowledged() throws Exception {
        // script (util-linux) runs `tty` in a new pseudo-terminal and relays its master side over
        // its stdin/stdout; the first line names the slave side.
        pty = new ProcessBuilder("script", "-qfc", "tty; exec sleep 60", "/dev/null").start();
        InputStream master = pty.getInputStream();
        OutputStream toMaster = pty.getOutputStream();
        StringBuilder slave = new StringBuilder();
        // Reads one byte at a time up to the newline; trim drops a trailing carriage return from
        // the terminal's line ending.
        for (byte[] c; (c = read(master, 1)).length == 1 && c[0] != '\n'; ) slave.append((char) c[0]);
        // 9600 baud with flags 0.
        SerialPort port = new SerialPort(new File(slave.toString().trim()), 9600, 0);

        // The controller opens the fixed /dev/ttyS3; it is handed this port's streams instead.
        McuPowerController mcu = McuPowerController.getInstance();
        set(mcu, "outputStream", port.getOutputStream());
        set(mcu, "inputStream", port.getInputStream());
        set(mcu, "ackPending", true);
        // The reset frame goes out at once, the on-time frame (command 1) 5 s later; each awaits its 0x55.
        Method cycle = McuPowerController.class.getDeclaredMethod("startSendCycle");
        cycle.setAccessible(true);
        cycle.invoke(mcu);
        assertArrayEquals(new byte[]{0, (byte) 0xAA, (byte) 0xFF, 0x55, 0, 0, 0, 0, 0x55}, read(master, 9));
        toMaster.write(0x55);
        toMaster.flush();
        // The reply travels through the pseudo-terminal in real time, so the test waits before
        // advancing the looper the 5 s to the on-time frame.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        byte[] onTime = {0, (byte) 0xAA, (byte) 0xFF, 0x55, 1, 0, 0, 0, 0x55};
        // The second frame differs from the first only in byte 4, the command.
        assertArrayEquals(onTime, read(master, 9));
        // A reply other than 0x55 rejects: the on-time frame is sent again 2 s later, then every second.
        toMaster.write(0x11);
        toMaster.flush();
        assertArrayEquals(onTime, read(master, 9));
        assertArrayEquals(onTime, read(master, 9));
        // One reader takes the replies to every send and resend.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("AckReaderThread")).count());
        // 0x55 acknowledges: the once-a-second resending stops.
        toMaster.write(0x55);
        toMaster.flush();
        Thread.sleep(300);
        // Bytes already on their way are dropped; 1.5 s with nothing more arriving is longer than
        // the one-second resend period, which shows resending stopped.
        master.skip(master.available()); // a frame already on its way
        Thread.sleep(1_500);
        assertEquals(0, master.available());
    }
}

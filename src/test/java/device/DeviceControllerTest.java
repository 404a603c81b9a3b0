/*
 * Initializes DeviceController with the application and calls it directly, checking what reaches
 * the vendor class, whose static fields record each call. An on-time with a null off-time sends
 * five zero ints as the off-time and {year, month, day, hour, minute} as the on-time. The month is
 * counted from 1, so March (Calendar value 2) becomes 3. Cancelling clears the recorded on-time,
 * and shutdown adds exactly one to the shutdown count.
 */
package device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.innohi.YNHAPIServerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

// PlatformScheduler uses this bridge on SDK <= 25 only, so it is called directly.
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    @Test
    public void callsReachTheVendorClassWithTheOffTimeFirst() {
        DeviceController.init(RuntimeEnvironment.getApplication());
        DeviceController.setTimingPowerOnOff(new GregorianCalendar(2099, Calendar.MARCH, 4, 7, 30), null);
        assertArrayEquals(new int[5], YNHAPIServerImpl.timeOff);
        assertArrayEquals(new int[]{2099, 3, 4, 7, 30}, YNHAPIServerImpl.timeOn);
        DeviceController.cancelTimingPowerOnOff();
        assertNull(YNHAPIServerImpl.timeOn);
        int before = YNHAPIServerImpl.shutdowns;
        DeviceController.shutdown();
        assertEquals(before + 1, YNHAPIServerImpl.shutdowns);
    }
}

/*
 * Wraps the power service binder: each call forwards to it when set and otherwise returns false, 0
 * or nothing. A RemoteException is printed and yields the same default.
 */
package app.power;

import android.os.RemoteException;

import u4.IPowerService;

public class RemoteControl {
    private IPowerService service;

    public boolean clearOnOffTime() {
        if (service != null) {
            try {
                return service.clearOnOffTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public int getVersion() {
        if (service != null) {
            try {
                return service.getVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // A 0 version keeps PowerManager2 on its broadcast path, since its remote paths need a
        // version above 3 or at least 6.
        return 0;
    }

    public void setService(IPowerService service) {
        // Set from PowerManager2's connection callback; until then every call takes the default.
        this.service = service;
    }

    public boolean setTimers(int[] poweronTimes, int[] poweroffTimes) {
        if (service != null) {
            try {
                return service.setPowerOnOff(poweronTimes, poweroffTimes);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void shutdown() {
        if (service != null) {
            try {
                service.shutdown();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}

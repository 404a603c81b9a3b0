// Stand-in for the vendor's AIDL interface IPowerService of the power service com.ys.ys_receiver
// (power timers and shutdown); only the members this app calls.
package u4;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPowerService extends IInterface {
    boolean clearOnOffTime() throws RemoteException;

    int getVersion() throws RemoteException;

    boolean setPowerOnOff(int[] powerOnTime, int[] powerOffTime) throws RemoteException;

    void shutdown() throws RemoteException;
}

// Stand-in for the vendor's AIDL interface IDeviceService, bound from com.ys.ys_receiver.AIDLService:
// it hands out the power and auxiliary services. Stub is shaped as AIDL generates it. The vendor's
// transaction codes are not known, so a binder of another process gets a Proxy whose calls fail
// with RemoteException (PowerManager2 then keeps to its broadcast path).
package u4;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceService extends IInterface {
    IPowerService getPowerService() throws RemoteException;

    IAuxiliaryService getAuxiliaryService() throws RemoteException;

    /**
     * Unlike a Stub generated by AIDL, this one overrides no onTransact, so calls sent to it from
     * another process reach only Binder's default handling and never these methods.
     */
    abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "u4.IDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IDeviceService ? (IDeviceService) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IDeviceService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IPowerService getPowerService() throws RemoteException {
                throw new RemoteException("vendor transaction codes unknown to the stand-in");
            }

            @Override
            public IAuxiliaryService getAuxiliaryService() throws RemoteException {
                throw new RemoteException("vendor transaction codes unknown to the stand-in");
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}

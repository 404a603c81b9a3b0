// Stand-in for the vendor's AIDL interface IAuxiliaryService of com.ys.ys_receiver; this app only
// keeps a reference to it and calls none of its members.
package u4;

import android.os.IInterface;

public interface IAuxiliaryService extends IInterface {
}

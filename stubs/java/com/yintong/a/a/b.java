/*
 * Stand-in for the LianLian pay SDK (com.yintong), which no registry serves: the pay service's
 * callback interface under the name the app's MobileSecurePayer calls it. Billing is not rebuilt.
 */
package com.yintong.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface b extends IInterface {

    void a(String packageName, String className, int callingPid, Bundle bundle) throws RemoteException;

    void a(boolean b, String s) throws RemoteException;

    boolean a() throws RemoteException;

    abstract class a_2 extends Binder implements b {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

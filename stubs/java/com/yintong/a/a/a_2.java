/*
 * Stand-in for the LianLian pay SDK (com.yintong), which no registry serves: the pay service's
 * interface under the name the app's MobileSecurePayer calls it. Billing is not rebuilt.
 */
package com.yintong.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {

    void a(b callback) throws RemoteException;

    /**
     * Pays the request and answers its result as JSON (ret_code, ret_msg).
     */
    String b(String request) throws RemoteException;

    void b(b callback) throws RemoteException;

    abstract class a_3 extends Binder implements a_2 {
        public static a_2 a(IBinder service) {
            return (a_2) service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Defines a Binder callback through which connection status and device information (stack and app
 * versions, battery level) pass between processes. Stub is the receiving side: onTransact unpacks
 * each incoming call and invokes the matching method. Proxy is the calling side: it packs the
 * arguments into a Parcel and calls transact on the remote binder, waiting for the reply. Both
 * sides must agree on the descriptor string, the transaction codes and the argument order.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHBAIDLServiceCallback extends IInterface
{
    void feedbackConnectStatus(int connectStatus) throws RemoteException;

    void feedbackDeviceInfo(String romVersion, String appVersion, int batteryLevel) throws RemoteException;

    public static abstract class Stub extends Binder implements IHBAIDLServiceCallback
    {
        /**
         * Interface token written by Proxy and checked by onTransact; both ends must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback";
        /**
         * Each code pairs a Proxy method with its onTransact case; changing one side alone breaks
         * the call.
         */
        static final int TRANSACTION_feedbackConnectStatus = 1;
        static final int TRANSACTION_feedbackDeviceInfo = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, so calls skip
         * marshalling; otherwise wraps it in a Proxy. Null gives null.
         */
        public static IHBAIDLServiceCallback asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof IHBAIDLServiceCallback))) {
                return (IHBAIDLServiceCallback)iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_feedbackConnectStatus:
                    // enforceInterface rejects a parcel whose token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);

                    int _arg0 = data.readInt();
                    feedbackConnectStatus(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackDeviceInfo:
                    data.enforceInterface(DESCRIPTOR);

                    // Reads must follow the Proxy's write order: stack version, app version,
                    // battery level.
                    String _arg0_ = data.readString();

                    String _arg1 = data.readString();

                    int _arg2 = data.readInt();
                    feedbackDeviceInfo(_arg0_, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements IHBAIDLServiceCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void feedbackConnectStatus(int connectStatus) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(connectStatus);
                    // Flags 0 make a blocking call that waits for the reply. When transact returns
                    // false and a default implementation is set, the call runs on it locally
                    // instead.
                    if ((!mRemote.transact(Stub.TRANSACTION_feedbackConnectStatus, _data, _reply, 0)) && (Stub.getDefaultImpl() != null))
                    {
                        Stub.getDefaultImpl().feedbackConnectStatus(connectStatus);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels come from a pool and are returned in finally, even when the call
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void feedbackDeviceInfo(String romVersion, String appVersion, int batteryLevel) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(romVersion);

                    _data.writeString(appVersion);

                    _data.writeInt(batteryLevel);
                    if ((!mRemote.transact(Stub.TRANSACTION_feedbackDeviceInfo, _data, _reply, 0)) && (Stub.getDefaultImpl() != null))
                    {
                        Stub.getDefaultImpl().feedbackDeviceInfo(romVersion, appVersion, batteryLevel);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static IHBAIDLServiceCallback sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is kept; later calls return false.
         */
        public static boolean setDefaultImpl(IHBAIDLServiceCallback impl)
        {
            if ((Proxy.sDefaultImpl == null) && (impl != null))
            {
                 Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IHBAIDLServiceCallback getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null, usable as a fallback.
     */
    class Default implements IHBAIDLServiceCallback
    {
        public IBinder asBinder()
        {
            return null;
        }

        public void feedbackConnectStatus(int connectStatus) throws RemoteException
        {
        }

        public void feedbackDeviceInfo(String romVersion, String appVersion, int batteryLevel) throws RemoteException
        {
        }
    }
}

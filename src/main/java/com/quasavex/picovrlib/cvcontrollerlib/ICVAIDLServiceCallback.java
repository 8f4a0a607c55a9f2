/*
 * Defines a Binder IPC contract for connection, identity and OTA feedback between processes. A
 * sender obtains an instance through Stub.asInterface. When the binder is remote, that instance is
 * a Proxy, which writes the interface token and the arguments into a Parcel and performs a
 * blocking transact with the method's transaction code. In the receiving process, Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the matching abstract
 * method, which a Stub subclass implements. The descriptor, the codes and the argument order
 * together form the wire format, and both sides must share it exactly.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method returns void, yet a call through Proxy still waits for the receiver to finish
 * because the transaction uses flags 0. A RemoteException reports a failed transaction, for
 * example because the other process has died.
 */
public interface ICVAIDLServiceCallback extends IInterface {

    public void feedbackConnectStatus(int id, int state) throws RemoteException;

    /**
     * Takes two strings and then an int. The Stub reads them in exactly this order, so reordering
     * the parameters without updating both onTransact and Proxy would shuffle the values silently.
     */
    public void feedbackDeviceInfo(String s1, String s2, int i) throws RemoteException;

    public void feedbackMainControllerSerialNumChanged(int id) throws RemoteException;

    public void feedbackControllerThreadStarted() throws RemoteException;

    public void feedbackControllerDeviceVersion(int id, String version) throws RemoteException;

    public void feedbackControllerControllerSn(int id, String device) throws RemoteException;

    public void feedbackControllerUnbind(int id) throws RemoteException;

    public void feedbackControllerStatus(int pairing) throws RemoteException;

    public void feedbackControllerBusyStatus(int status) throws RemoteException;

    /**
     * Both parameters are ints, so a swapped order on either side would still compile and run
     * while delivering each value in the other's place.
     */
    public void feedbackControllerOTAStatusCode(int isBusy, int id) throws RemoteException;

    public void feedbackControllerDeviceVersionSN(int pairing, String version) throws RemoteException;

    public void feedbackControllerUniqueIdentifier(String id) throws RemoteException;

    public void feedbackControllerCombinedKeyUnbind(int id) throws RemoteException;

    public void feedbackStationOTAProgress(int progress) throws RemoteException;

    public void feedbackStationOTAErroCode(int code) throws RemoteException;

    /**
     * The three ints travel in declaration order, and the receiver reads them in that same order.
     */
    public void feedbackControllerOTAProgress(int type, int progress, int downloadsProgress) throws RemoteException;

    public void feedbackControllerOTAErroCode(int type, int errorCode, int downloads) throws RemoteException;

    public void feedbackOTAComplete(int type) throws RemoteException;

    /**
     * This is the receiving side: a concrete subclass implements the feedback methods, and passing
     * its asBinder() result to another process lets that process call them through a Proxy. Calls
     * from a remote process run on a Binder pool thread of the receiver, not on its main thread.
     */
    abstract class Stub extends Binder implements ICVAIDLServiceCallback {

        /**
         * Every Proxy call writes this string as the interface token, and enforceInterface checks
         * it on receipt. Both processes must use the identical string, or every transaction fails
         * that check.
         */
        private static final String DESCRIPTOR = "com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback";
        /**
         * Codes 1 to 18 identify each method on the wire, and 1 is the first code Binder leaves
         * free for user calls. Sender and receiver must agree on every number, so renumbering or
         * inserting a code breaks calls from a process built with the old table.
         */
        static final int TRANSACTION_feedbackConnectStatus = 1;
        static final int TRANSACTION_feedbackDeviceInfo = 2;
        static final int TRANSACTION_feedbackMainControllerSerialNumChanged = 3;
        static final int TRANSACTION_feedbackControllerThreadStarted = 4;
        static final int TRANSACTION_feedbackControllerDeviceVersion = 5;
        static final int TRANSACTION_feedbackControllerControllerSn = 6;
        static final int TRANSACTION_feedbackControllerUnbind = 7;
        static final int TRANSACTION_feedbackControllerStatus = 8;
        static final int TRANSACTION_feedbackControllerBusyStatus = 9;
        static final int TRANSACTION_feedbackControllerOTAStatusCode = 10;
        static final int TRANSACTION_feedbackControllerDeviceVersionSN = 11;
        static final int TRANSACTION_feedbackControllerUniqueIdentifier = 12;
        static final int TRANSACTION_feedbackControllerCombinedKeyUnbind = 13;
        static final int TRANSACTION_feedbackStationOTAProgress = 14;
        static final int TRANSACTION_feedbackStationOTAErroCode = 15;
        static final int TRANSACTION_feedbackControllerOTAProgress = 16;
        static final int TRANSACTION_feedbackControllerOTAErroCode = 17;
        static final int TRANSACTION_feedbackOTAComplete = 18;

        /**
         * attachInterface records this object under DESCRIPTOR, which lets queryLocalInterface
         * find it when asInterface runs in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converts a raw IBinder into this interface type; a null binder yields null.
         */
        public static ICVAIDLServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface returns non-null only when the binder lives in this process
                // and was attached with the same descriptor.
                IInterface ifc = obj.queryLocalInterface(DESCRIPTOR);
                // In the same process, the Stub itself is returned and calls go straight to its
                // methods with no Parcel marshalling. Otherwise a new Proxy wraps the binder, and
                // each call becomes a transaction; a remote binder gets a fresh Proxy on every
                // asInterface call.
                return (ifc != null && ifc instanceof ICVAIDLServiceCallback) ? (ICVAIDLServiceCallback) ifc : new ICVAIDLServiceCallback.Stub.Proxy(obj);
            }
        }

        /**
         * Dispatches an incoming transaction by its code and returns true when it handled it. For
         * each known code it verifies the token, reads the arguments in the order the Proxy wrote
         * them, calls the implementation and writes a no-exception marker for Proxy's
         * readException.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is the standard Binder query for the interface name. It is answered without
                // enforceInterface because such a request carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_feedbackConnectStatus:
                    // enforceInterface consumes the token at the start of data and throws
                    // SecurityException when it does not match DESCRIPTOR. The token must be read
                    // first so that the argument reads start at the right position.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt becomes id and
                    // the second becomes state, matching the Proxy's write order.
                    this.feedbackConnectStatus(data.readInt(), data.readInt());
                    // This line runs only after the method returns normally; if the implementation
                    // throws, it is skipped and the exception leaves onTransact instead.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackDeviceInfo:
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null when the sender wrote null, so either string can
                    // reach the implementation as null.
                    this.feedbackDeviceInfo(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackMainControllerSerialNumChanged:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackMainControllerSerialNumChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerThreadStarted:
                    data.enforceInterface(DESCRIPTOR);
                    // This code carries no arguments, so only the token is read before the call.
                    this.feedbackControllerThreadStarted();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerDeviceVersion:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerDeviceVersion(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerControllerSn:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerControllerSn(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerUnbind:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerUnbind(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerStatus:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerBusyStatus:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerBusyStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerOTAStatusCode:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads isBusy first and id second, which matches the order in which the Proxy
                    // writes its two ints.
                    this.feedbackControllerOTAStatusCode(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerDeviceVersionSN:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerDeviceVersionSN(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerUniqueIdentifier:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerUniqueIdentifier(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerCombinedKeyUnbind:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerCombinedKeyUnbind(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackStationOTAProgress:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackStationOTAProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackStationOTAErroCode:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackStationOTAErroCode(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerOTAProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // For example, a Proxy call with 2, 50 and 30 places those ints after the
                    // token, and these three reads yield 2, 50 and 30 for the three parameters in
                    // that order.
                    this.feedbackControllerOTAProgress(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackControllerOTAErroCode:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackControllerOTAErroCode(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_feedbackOTAComplete:
                    data.enforceInterface(DESCRIPTOR);
                    this.feedbackOTAComplete(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here go to Binder, which handles its own built-in codes and
                    // returns false for any other, telling the caller the transaction was not
                    // understood.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The Stub is its own Binder, so this object is what a receiver hands to the other
         * process.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * This is the sending side: it forwards each interface call across the wrapped IBinder and
         * holds no state other than that binder.
         */
        private static class Proxy implements ICVAIDLServiceCallback {

            /**
             * Every transaction targets this remote binder, and asBinder returns it, so Proxies
             * over the same remote object report the same binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * This method is not declared by the interface; it reports the descriptor that every
             * call writes as its token.
             */
            public String getInterfaceDescriptor() {
                return ICVAIDLServiceCallback.Stub.DESCRIPTOR;
            }

            /**
             * Each Proxy method follows the same pattern. It obtains two pooled Parcels, writes
             * the token and then the arguments, transacts synchronously, rethrows any exception
             * the receiver reported, and finally recycles both Parcels.
             */
            public void feedbackConnectStatus(int id, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must be written before any argument, because the receiver's
                    // enforceInterface reads it first.
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(status);
                    // Flags 0 makes the call synchronous: transact returns only after the
                    // receiver's onTransact has finished and filled reply. If the remote process
                    // is gone, transact throws a RemoteException, and the finally block still
                    // runs.
                    this.mRemote.transact(Stub.TRANSACTION_feedbackConnectStatus, data, reply, 0);
                    // Reads the marker written by writeNoException; if the receiver reported an
                    // exception instead, readException rethrows it here in the caller.
                    reply.readException();
                } finally {
                    // Recycling both Parcels in finally returns them to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public void feedbackDeviceInfo(String pairing, String connect, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    // The two strings go out in parameter order; a null string is allowed and
                    // arrives as null.
                    data.writeString(pairing);
                    data.writeString(connect);
                    data.writeInt(status);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackDeviceInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void feedbackMainControllerSerialNumChanged(int result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(result);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackMainControllerSerialNumChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void feedbackControllerThreadStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    // Only the token is sent, and the receiver reads nothing else for this code.
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerThreadStarted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the int and then the string, matching the receiver's readInt followed by
             * readString for code 5.
             */
            public void feedbackControllerDeviceVersion(int mPairingStatus, String version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(mPairingStatus);
                    data.writeString(version);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerDeviceVersion, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void feedbackControllerControllerSn(int mPairingStatus, String version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(mPairingStatus);
                    data.writeString(version);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerControllerSn, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends one int under code 7, which the receiver passes on as the id argument.
             */
            public void feedbackControllerUnbind(int device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(device);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerUnbind, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends one int under code 8, which the receiver passes to feedbackControllerStatus.
             */
            public void feedbackControllerStatus(int paring) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(paring);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends one int under code 9, which the receiver passes to
             * feedbackControllerBusyStatus.
             */
            public void feedbackControllerBusyStatus(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(status);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerBusyStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Both ints go out in parameter order; the receiver passes the first as isBusy and the
             * second as id.
             */
            public void feedbackControllerOTAStatusCode(int isBusy, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(isBusy);
                    data.writeInt(status);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerOTAStatusCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the int before the string; code 11 on the receiver reads them in the same
             * order.
             */
            public void feedbackControllerDeviceVersionSN(int paring, String status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(paring);
                    data.writeString(status);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerDeviceVersionSN, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only a string, which may be null, under code 12.
             */
            public void feedbackControllerUniqueIdentifier(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeString(id);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerUniqueIdentifier, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void feedbackControllerCombinedKeyUnbind(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(id);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerCombinedKeyUnbind, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends one int under code 14, which the receiver reads back as progress.
             */
            public void feedbackStationOTAProgress(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(progress);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackStationOTAProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void feedbackStationOTAErroCode(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(code);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackStationOTAErroCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void feedbackControllerOTAProgress(int id, int progress, int downloadsProgress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    // The order id, progress, downloadsProgress matches the three reads in
                    // onTransact for code 16.
                    data.writeInt(id);
                    data.writeInt(progress);
                    data.writeInt(downloadsProgress);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerOTAProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The three ints are written in parameter order and read back in the same order under
             * code 17.
             */
            public void feedbackControllerOTAErroCode(int id, int eCode, int downloads) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(eCode);
                    data.writeInt(downloads);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackControllerOTAErroCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends a single int under code 18, which the receiver passes as the type argument of
             * feedbackOTAComplete.
             */
            public void feedbackOTAComplete(int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ICVAIDLServiceCallback.Stub.DESCRIPTOR);
                    data.writeInt(count);
                    this.mRemote.transact(Stub.TRANSACTION_feedbackOTAComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}

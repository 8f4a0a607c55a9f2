/*
 * Defines the binder contract between a client and the CV controller service: thirty calls for
 * sensor data, key events, vibration, main controller, pairing, upgrades and station control, plus
 * registering an ICVAIDLServiceCallback. A caller gets an instance from Stub.asInterface, which
 * returns the service object itself when it lives in the same process and a Proxy otherwise. Each
 * Proxy call writes the interface token and its arguments into a Parcel, sends it with a fixed
 * transaction code and reads the reply. On the service side, Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the implementation and writes a no-exception marker
 * followed by any result.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the CV controller service app, which drives a controller station. Stub and
 * Proxy must agree on the descriptor, the transaction codes and the argument order in each parcel.
 */
public interface CVControllerAIDLService extends IInterface {
    /**
     * Across a Proxy, the returned array is rebuilt on the caller's side from its length and
     * values, so the caller gets a new array, and a null result arrives as null.
     */
    float[] getControllerSensorState(int controllerIndex) throws RemoteException;

    /**
     * Across a Proxy, pos is copied into the request and never read back, so the caller's array is
     * left unchanged. A local call from asInterface passes the array object itself.
     */
    float[] getControllerSensorData(int controllerIndex, float[] pos) throws RemoteException;

    /**
     * Key state comes back as an int array, sent as a length followed by that many values.
     */
    int[] getControllerKeyEvent(int controllerIndex) throws RemoteException;

    void resetControllerSensor(int controllerIndex) throws RemoteException;

    float[] getControllerAngularVelocity(int controllerIndex) throws RemoteException;

    float[] getControllerAcceleration(int controllerIndex) throws RemoteException;

    /**
     * Crosses the binder as an int rather than a boolean.
     */
    boolean isEnbleTrigger() throws RemoteException;

    int getControllerConnectionState(int controllerIndex) throws RemoteException;

    /**
     * Index and type are sent as two ints, index first, and stopCVControllerThread uses the same
     * layout.
     */
    void startCVControllerThread(int controllerIndex, int type) throws RemoteException;

    void stopCVControllerThread(int controllerIndex, int type) throws RemoteException;

    /**
     * Neither Proxy nor Stub checks the range of scale; it passes through as a plain int, so any
     * check is left to the implementation.
     */
    void vibrateControllerStrength(int controllerIndex, int scale) throws RemoteException;

    /**
     * Pairs with getMainControllerSerialNum, one sending an int and the other receiving one, each
     * in its own transaction.
     */
    void setMainControllerSerialNum(int controllerIndex) throws RemoteException;

    int getMainControllerSerialNum() throws RemoteException;

    void resetHeadSensorForController() throws RemoteException;

    /**
     * Declared void although named get: the reply carries only the exception status, so no version
     * data comes back from this call. getControllerSn and queryControllerVersionSN are declared
     * the same way.
     */
    void getDeviceVersion(int controllerIndex) throws RemoteException;

    void getControllerSn(int controllerIndex) throws RemoteException;

    void setControllerUnbind(int controllerIndex) throws RemoteException;

    void setStationRestart() throws RemoteException;

    void startStationOtaUpdate() throws RemoteException;

    /**
     * fileIndex travels as a second int after controllerIndex.
     */
    void startControllerOtaUpdate(int controllerIndex, int fileIndex) throws RemoteException;

    void enterPairMode(int controllerIndex) throws RemoteException;

    void setControllerShutdown(int controllerIndex) throws RemoteException;

    int getStationPairState() throws RemoteException;

    int getStationOtaUpdateProgress() throws RemoteException;

    int getControllerOtaUpdateProgress() throws RemoteException;

    void queryControllerVersionSN(int controllerIndex) throws RemoteException;

    void queryUniqueIdentifier() throws RemoteException;

    void interruptPairMode() throws RemoteException;

    int GetControllerDofAbilityState(int controllerIndex) throws RemoteException;

    /**
     * The callback is sent as its binder, and the Proxy writes a null binder when cb is null.
     */
    void registerCallback(ICVAIDLServiceCallback cb) throws RemoteException;

    /**
     * Base for the service side: a subclass that implements the calls is at once the Binder and
     * the interface, and onTransact turns each incoming request into a call on it.
     */
    public static abstract class Stub extends Binder implements CVControllerAIDLService {
        /**
         * Interface token that every Proxy call writes first and every Stub case checks with
         * enforceInterface; a mismatch throws SecurityException, so both sides must carry the same
         * string.
         */
        private static final String DESCRIPTOR = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";
        /**
         * Codes run from 1, the value of IBinder.FIRST_CALL_TRANSACTION, up to 30, in the order
         * the methods are declared. A Proxy and Stub built with different numbering would dispatch
         * each call to the wrong method.
         */
        static final int TRANSACTION_getControllerSensorState = 1;
        static final int TRANSACTION_getControllerSensorData = 2;
        static final int TRANSACTION_getControllerKeyEvent = 3;
        static final int TRANSACTION_resetControllerSensor = 4;
        static final int TRANSACTION_getControllerAngularVelocity = 5;
        static final int TRANSACTION_getControllerAcceleration = 6;
        static final int TRANSACTION_isEnbleTrigger = 7;
        static final int TRANSACTION_getControllerConnectionState = 8;
        static final int TRANSACTION_startCVControllerThread = 9;
        static final int TRANSACTION_stopCVControllerThread = 10;
        static final int TRANSACTION_vibrateControllerStrength = 11;
        static final int TRANSACTION_setMainControllerSerialNum = 12;
        static final int TRANSACTION_getMainControllerSerialNum = 13;
        static final int TRANSACTION_resetHeadSensorForController = 14;
        static final int TRANSACTION_getDeviceVersion = 15;
        static final int TRANSACTION_getControllerSn = 16;
        static final int TRANSACTION_setControllerUnbind = 17;
        static final int TRANSACTION_setStationRestart = 18;
        static final int TRANSACTION_startStationOtaUpdate = 19;
        static final int TRANSACTION_startControllerOtaUpdate = 20;
        static final int TRANSACTION_enterPairMode = 21;
        static final int TRANSACTION_setControllerShutdown = 22;
        static final int TRANSACTION_getStationPairState = 23;
        static final int TRANSACTION_getStationOtaUpdateProgress = 24;
        static final int TRANSACTION_getControllerOtaUpdateProgress = 25;
        static final int TRANSACTION_queryControllerVersionSN = 26;
        static final int TRANSACTION_queryUniqueIdentifier = 27;
        static final int TRANSACTION_interruptPairMode = 28;
        static final int TRANSACTION_GetControllerDofAbilityState = 29;
        static final int TRANSACTION_registerCallback = 30;

        /**
         * attachInterface records this object under the descriptor, so queryLocalInterface on this
         * binder returns it and asInterface can skip the Proxy for callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder belongs to this process
         * and implements the interface, and otherwise a new Proxy, created afresh on each call.
         */
        public static CVControllerAIDLService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process answers null here, which sends control to the Proxy
            // branch.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps a local object registered under the same descriptor but of
            // another type from being cast to this interface.
            if ((iin != null) && ((iin instanceof CVControllerAIDLService))) {
                return (CVControllerAIDLService)iin;
            }
            return new Proxy(obj);
        }

        /**
         * The Stub is its own binder, so it hands back this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Decodes one request by code. Each case checks the token, reads the arguments in the
         * order the Proxy wrote them, calls the implementation and writes the no-exception marker
         * before any result. Returning true tells the binder that the code was handled. An
         * exception from the implementation leaves before the marker is written.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The system's descriptor query needs no token check and is answered with the
                // descriptor alone.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Code 1 expects the token and then one int. For index 0 the reply holds the
                // no-exception marker, then the array length, then that many floats.
                case TRANSACTION_getControllerSensorState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    float[] _result = getControllerSensorState(_arg0);
                    reply.writeNoException();
                    reply.writeFloatArray(_result);
                    return true;
                }
                // Code 2 expects the token, an int and a length-prefixed float array. For example,
                // index 1 with pos {0.5, 1.0} arrives as 1, length 2, 0.5, 1.0.
                case TRANSACTION_getControllerSensorData: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // createFloatArray reads a length and then that many floats, and returns null
                    // when the Proxy wrote a null array, so the implementation may receive null
                    // for pos.
                    float[] _arg1 = data.createFloatArray();
                    float[] _result = getControllerSensorData(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeFloatArray(_result);
                    return true;
                }
                case TRANSACTION_getControllerKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int[] _result = getControllerKeyEvent(_arg0);
                    reply.writeNoException();
                    // writeIntArray puts the length first, which the Proxy's createIntArray reads
                    // back before the values.
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_resetControllerSensor: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    resetControllerSensor(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Codes 5 and 6 share the layout of code 1: one int in, a float array out.
                case TRANSACTION_getControllerAngularVelocity: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    float[] _result = getControllerAngularVelocity(_arg0);
                    reply.writeNoException();
                    reply.writeFloatArray(_result);
                    return true;
                }
                case TRANSACTION_getControllerAcceleration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    float[] _result = getControllerAcceleration(_arg0);
                    reply.writeNoException();
                    reply.writeFloatArray(_result);
                    return true;
                }
                case TRANSACTION_isEnbleTrigger: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isEnbleTrigger();
                    reply.writeNoException();
                    // Written as 1 for true and 0 for false; the Proxy reads any nonzero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Code 8 answers with a single int after the no-exception marker.
                case TRANSACTION_getControllerConnectionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = getControllerConnectionState(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startCVControllerThread: {
                    data.enforceInterface(DESCRIPTOR);
                    // Index is read before type because the Proxy writes them in that order;
                    // reading them the other way round would swap the two values.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    startCVControllerThread(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopCVControllerThread: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    stopCVControllerThread(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // scale is the second int read; it is passed on unchanged.
                case TRANSACTION_vibrateControllerStrength: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    vibrateControllerStrength(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMainControllerSerialNum: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    setMainControllerSerialNum(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Code 13 reads no arguments after the token and answers with one int.
                case TRANSACTION_getMainControllerSerialNum: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getMainControllerSerialNum();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Codes with no arguments read nothing after the token before calling the
                // implementation.
                case TRANSACTION_resetHeadSensorForController: {
                    data.enforceInterface(DESCRIPTOR);
                    resetHeadSensorForController();
                    reply.writeNoException();
                    return true;
                }
                // The implementation returns nothing here, so the reply carries only the
                // no-exception marker.
                case TRANSACTION_getDeviceVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    getDeviceVersion(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getControllerSn: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    getControllerSn(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setControllerUnbind: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    setControllerUnbind(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Codes 18 and 19 carry only the token and answer with only the marker.
                case TRANSACTION_setStationRestart: {
                    data.enforceInterface(DESCRIPTOR);
                    setStationRestart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startStationOtaUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    startStationOtaUpdate();
                    reply.writeNoException();
                    return true;
                }
                // Index and then file index, in the same order the Proxy writes them.
                case TRANSACTION_startControllerOtaUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    startControllerOtaUpdate(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enterPairMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    enterPairMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setControllerShutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    setControllerShutdown(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Codes 23, 24 and 25 take no arguments, and each answers with one int.
                case TRANSACTION_getStationPairState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getStationPairState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getStationOtaUpdateProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getStationOtaUpdateProgress();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getControllerOtaUpdateProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getControllerOtaUpdateProgress();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_queryControllerVersionSN: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    queryControllerVersionSN(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryUniqueIdentifier: {
                    data.enforceInterface(DESCRIPTOR);
                    queryUniqueIdentifier();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_interruptPairMode: {
                    data.enforceInterface(DESCRIPTOR);
                    interruptPairMode();
                    reply.writeNoException();
                    return true;
                }
                // Code 29 follows the layout of code 8: one int in, one int out.
                case TRANSACTION_GetControllerDofAbilityState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = GetControllerDofAbilityState(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a strong binder and is wrapped by
                    // ICVAIDLServiceCallback.Stub.asInterface, so the implementation gets an
                    // interface object rather than a raw IBinder.
                    ICVAIDLServiceCallback _arg0 = ICVAIDLServiceCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Any other code goes to Binder.onTransact, which handles the system codes it
                // knows and returns false for the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side of a remote service: each method builds a request Parcel, sends it with
         * transact and decodes the reply. It holds no state beyond the remote binder.
         */
        private static class Proxy implements CVControllerAIDLService {
            /**
             * Binder of the remote service, through which every call is sent.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the remote binder rather than this object, so a Proxy passed on to another
             * call sends the service's real binder.
             */
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Both parcels come from Parcel.obtain and are recycled in finally, reply first, so
             * they are released even when transact or readException throws.
             */
            public float[] getControllerSensorState(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // Flags 0 make the call synchronous: transact returns only after the service
                    // has written its reply. If the service's process has died, transact throws a
                    // RemoteException, which passes through the finally block to the caller.
                    mRemote.transact(Stub.TRANSACTION_getControllerSensorState, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply. It must
                    // run before the result is read, because the status comes first in the reply.
                    _reply.readException();
                    _result = _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public float[] getControllerSensorData(int controllerIndex, float[] pos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // pos goes after the index, since the Stub reads it second. A null pos is
                    // written as a null array and reaches the Stub as null.
                    _data.writeFloatArray(pos);
                    mRemote.transact(Stub.TRANSACTION_getControllerSensorData, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int[] getControllerKeyEvent(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    mRemote.transact(Stub.TRANSACTION_getControllerKeyEvent, _data, _reply, 0);
                    _reply.readException();
                    // Reads the length and then the ints that the Stub's writeIntArray wrote.
                    _result = _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void resetControllerSensor(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    mRemote.transact(Stub.TRANSACTION_resetControllerSensor, _data, _reply, 0);
                    // A void call still reads the reply, so that an exception raised on the
                    // service side reaches the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public float[] getControllerAngularVelocity(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // Same request as getControllerSensorState except for the code, which alone
                    // tells the service which data to return.
                    mRemote.transact(Stub.TRANSACTION_getControllerAngularVelocity, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public float[] getControllerAcceleration(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    mRemote.transact(Stub.TRANSACTION_getControllerAcceleration, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isEnbleTrigger() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isEnbleTrigger, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the Stub's 1 for true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getControllerConnectionState(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    mRemote.transact(Stub.TRANSACTION_getControllerConnectionState, _data, _reply, 0);
                    _reply.readException();
                    // The result is the single int that follows the no-exception marker.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void startCVControllerThread(int controllerIndex, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // type is written after the index to match the Stub's read order.
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_startCVControllerThread, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stopCVControllerThread(int controllerIndex, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_stopCVControllerThread, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void vibrateControllerStrength(int controllerIndex, int scale) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // scale is written second, matching the Stub's read order.
                    _data.writeInt(scale);
                    mRemote.transact(Stub.TRANSACTION_vibrateControllerStrength, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setMainControllerSerialNum(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // Sends the index, and getMainControllerSerialNum fetches an int back in a
                    // separate transaction.
                    mRemote.transact(Stub.TRANSACTION_setMainControllerSerialNum, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getMainControllerSerialNum() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request holds only the token, because the call takes no arguments.
                    mRemote.transact(Stub.TRANSACTION_getMainControllerSerialNum, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void resetHeadSensorForController() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetHeadSensorForController, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getDeviceVersion(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // Nothing is read from the reply after the exception status, so this call
                    // returns no version data.
                    mRemote.transact(Stub.TRANSACTION_getDeviceVersion, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getControllerSn(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // Like getDeviceVersion, this call is void, and the reply holds only the
                    // exception status.
                    mRemote.transact(Stub.TRANSACTION_getControllerSn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setControllerUnbind(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    mRemote.transact(Stub.TRANSACTION_setControllerUnbind, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setStationRestart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Token only, with no arguments and no result.
                    mRemote.transact(Stub.TRANSACTION_setStationRestart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startStationOtaUpdate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startStationOtaUpdate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startControllerOtaUpdate(int controllerIndex, int fileIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // fileIndex follows controllerIndex, the order in which the Stub reads them.
                    _data.writeInt(fileIndex);
                    mRemote.transact(Stub.TRANSACTION_startControllerOtaUpdate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void enterPairMode(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // One int follows the token; the reply carries back no result.
                    mRemote.transact(Stub.TRANSACTION_enterPairMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setControllerShutdown(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    mRemote.transact(Stub.TRANSACTION_setControllerShutdown, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getStationPairState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStationPairState, _data, _reply, 0);
                    _reply.readException();
                    // The int comes back as is; its meaning is set by the implementation.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getStationOtaUpdateProgress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStationOtaUpdateProgress, _data, _reply, 0);
                    _reply.readException();
                    // Upgrade progress comes back as a plain int with no range applied on this
                    // side.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getControllerOtaUpdateProgress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getControllerOtaUpdateProgress, _data, _reply, 0);
                    _reply.readException();
                    // Takes no controller index, unlike the calls that address a single
                    // controller.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void queryControllerVersionSN(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // Returns nothing, so the caller gets only the exception status from this
                    // call.
                    mRemote.transact(Stub.TRANSACTION_queryControllerVersionSN, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void queryUniqueIdentifier() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Token only; a failure shows up only through readException.
                    mRemote.transact(Stub.TRANSACTION_queryUniqueIdentifier, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void interruptPairMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same empty request as queryUniqueIdentifier, but under code 28.
                    mRemote.transact(Stub.TRANSACTION_interruptPairMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int GetControllerDofAbilityState(int controllerIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(controllerIndex);
                    // One int in and one int out, the same layout as getControllerConnectionState,
                    // under code 29.
                    mRemote.transact(Stub.TRANSACTION_GetControllerDofAbilityState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void registerCallback(ICVAIDLServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null cb is written as a null binder instead of calling asBinder on null.
                    // Otherwise the callback's binder is sent so the service can reach it.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

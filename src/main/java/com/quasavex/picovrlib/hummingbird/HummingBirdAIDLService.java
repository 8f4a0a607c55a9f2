/*
 * Defines the controller service's remote API and the Binder plumbing that carries it between
 * processes. A caller turns a binder into this interface through Stub.asInterface, getting the
 * service object itself when it lives in the caller's process or a Proxy otherwise. Each Proxy
 * method writes the interface token and its arguments into a parcel, sends it with a fixed
 * transaction code, and reads back an exception marker and then the result. Stub.onTransact
 * reverses this on the service side by checking the token, reading the arguments in the same
 * order, calling the abstract method and writing the marker and result. Callbacks travel the other
 * way as binders passed to registerCallback and unregisterCallback.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of HummingBirdControllerService. VR apps bind it from their own process, so
 * Stub and Proxy must agree on the descriptor, the transaction codes and the order of each
 * call's arguments and result in the parcels.
 */
public interface HummingBirdAIDLService extends IInterface
{
    /**
     * Across processes the flag travels as an int, 1 for true and 0 for false, and the call
     * returns only after the service side has finished, since the Proxy sends it without the
     * one-way flag.
     */
    void scanBleDevice(boolean scan) throws RemoteException;

    /**
     * A null address is allowed: Parcel writes and reads null strings, so a null reaches the
     * implementation as null.
     */
    void connectHummingBird(String mac) throws RemoteException;

    void disconnectHummingBird() throws RemoteException;

    /**
     * The int is copied straight from the reply; what each value means is decided by the
     * implementation of this abstract method, not by the marshalling code.
     */
    int getScanState() throws RemoteException;

    int getConnectionState() throws RemoteException;

    String getConnectDeviceMac() throws RemoteException;

    /**
     * The value is computed by the implementation inside the service's process and copied back to
     * the caller as a plain int.
     */
    int getServicePID() throws RemoteException;

    void setPlatformType(int type) throws RemoteException;

    /**
     * Both ints are written and read by position, funAbility first; parcels carry no field names,
     * so swapping the order on one side would silently swap the two values.
     */
    void setPlatformAbility(int funAbility, int state) throws RemoteException;

    /**
     * Float arrays cross as a length followed by the elements; a null array is sent as length -1
     * and comes back as null, so remote callers must handle null as well as any length, including
     * zero.
     */
    float[] getHBSensorState() throws RemoteException;

    float[] getAngularVelocity() throws RemoteException;

    float[] getAcceleration() throws RemoteException;

    /**
     * Uses the same length-then-elements encoding as the float getters, but with ints; a null
     * result from the service reaches a remote caller as null.
     */
    int[] getHBKeyEvent() throws RemoteException;

    int getTriggerKeyEvent() throws RemoteException;

    int getDeviceType() throws RemoteException;

    int getTemperature() throws RemoteException;

    void resetHBSensor() throws RemoteException;

    /**
     * The service's boolean is written as 1 or 0, and the Proxy treats any nonzero int it reads as
     * true.
     */
    boolean isEnbleTrigger() throws RemoteException;

    void setIsEnbleHomeKey(boolean isEnble) throws RemoteException;

    void setIsEnbleTriggerKey(boolean isEnble) throws RemoteException;

    void setIsEnbleConfirmKey(boolean isEnble) throws RemoteException;

    void setIsEnbleBackKey(boolean isEnble) throws RemoteException;

    void setIsEnbleVolumeUpKey(boolean isEnble) throws RemoteException;

    void setIsEnbleVolumeDownKey(boolean isEnble) throws RemoteException;

    void setEnbleTouchPadKey(boolean isEnble) throws RemoteException;

    String getHBServiceVersion() throws RemoteException;

    int getHBServiceVersionCode() throws RemoteException;

    /**
     * Arguments go on the wire in declaration order: the path string first, then the flag as an
     * int.
     */
    void setBinPath(String binAbsolutePath, boolean isAssetfile) throws RemoteException;

    int getHbHandness() throws RemoteException;

    void setDisconnectManuallyFlag(boolean flag) throws RemoteException;

    /**
     * Takes no arguments and returns nothing, yet the Proxy still waits for the reply and reads
     * the exception marker, so a failure in the service reaches the caller.
     */
    void setBootReconnect() throws RemoteException;

    void setcalibrationIsEnable(boolean isEnable) throws RemoteException;

    /**
     * startUpgrade and stopUpgrade take no arguments, so their requests carry only the interface
     * token; each returns the service's boolean encoded as 1 or 0.
     */
    boolean startUpgrade() throws RemoteException;

    boolean stopUpgrade() throws RemoteException;

    String getBLEImageType() throws RemoteException;

    String getFileImageType() throws RemoteException;

    /**
     * Sent as a full 64-bit long in both directions, so no part of the value is lost between
     * service and caller.
     */
    long getBLEVersion() throws RemoteException;

    long getFileVersion() throws RemoteException;

    String getHummingBird2SN() throws RemoteException;

    String getControllerVersion() throws RemoteException;

    /**
     * The handedness travels as a raw int in both this setter and its getter; which values are
     * accepted and what they mean is left to the implementation.
     */
    void setHbHandednessInSharedPref(int hand) throws RemoteException;

    int getHbHandednessBySharedPref() throws RemoteException;

    /**
     * The callback crosses as a binder rather than as data, giving the service an object through
     * which it can call back into the caller's process; a null callback is sent as a null binder.
     */
    void registerCallback(IHBAIDLServiceCallback cb) throws RemoteException;

    /**
     * Uses the same binder encoding as registerCallback; how the service matches it against an
     * earlier registration is up to the implementation.
     */
    void unregisterCallback(IHBAIDLServiceCallback cb) throws RemoteException;

    /**
     * Service-side base class: a concrete service extends Stub and implements the methods, and
     * incoming transactions are routed to onTransact. Because Stub is its own binder, callers in
     * the service's own process reach the methods directly without any parcels.
     */
    public static abstract class Stub extends Binder implements HummingBirdAIDLService
    {
        /**
         * Written as the first entry of every request and checked on arrival, and also returned
         * for the framework's interface-name query; it must be identical in client and service
         * builds or every call fails the token check.
         */
        private static final String DESCRIPTOR = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
        /**
         * Codes start at 1, the value Binder defines as the first user transaction, and rise by
         * one per method in declaration order up to 44. A request carries only the number, so
         * client and service must share this table; renumbering or inserting a code in one build
         * makes older callers invoke the wrong method.
         */
        static final int TRANSACTION_scanBleDevice = 1;
        static final int TRANSACTION_connectHummingBird = 2;
        static final int TRANSACTION_disconnectHummingBird = 3;
        static final int TRANSACTION_getScanState = 4;
        static final int TRANSACTION_getConnectionState = 5;
        static final int TRANSACTION_getConnectDeviceMac = 6;
        static final int TRANSACTION_getServicePID = 7;
        static final int TRANSACTION_setPlatformType = 8;
        static final int TRANSACTION_setPlatformAbility = 9;
        static final int TRANSACTION_getHBSensorState = 10;
        static final int TRANSACTION_getAngularVelocity = 11;
        static final int TRANSACTION_getAcceleration = 12;
        static final int TRANSACTION_getHBKeyEvent = 13;
        static final int TRANSACTION_getTriggerKeyEvent = 14;
        static final int TRANSACTION_getDeviceType = 15;
        static final int TRANSACTION_getTemperature = 16;
        static final int TRANSACTION_resetHBSensor = 17;
        static final int TRANSACTION_isEnbleTrigger = 18;
        static final int TRANSACTION_setIsEnbleHomeKey = 19;
        static final int TRANSACTION_setIsEnbleTriggerKey = 20;
        static final int TRANSACTION_setIsEnbleConfirmKey = 21;
        static final int TRANSACTION_setIsEnbleBackKey = 22;
        static final int TRANSACTION_setIsEnbleVolumeUpKey = 23;
        static final int TRANSACTION_setIsEnbleVolumeDownKey = 24;
        static final int TRANSACTION_setEnbleTouchPadKey = 25;
        static final int TRANSACTION_getHBServiceVersion = 26;
        static final int TRANSACTION_getHBServiceVersionCode = 27;
        static final int TRANSACTION_setBinPath = 28;
        static final int TRANSACTION_getHbHandness = 29;
        static final int TRANSACTION_setDisconnectManuallyFlag = 30;
        static final int TRANSACTION_setBootReconnect = 31;
        static final int TRANSACTION_setcalibrationIsEnable = 32;
        static final int TRANSACTION_startUpgrade = 33;
        static final int TRANSACTION_stopUpgrade = 34;
        static final int TRANSACTION_getBLEImageType = 35;
        static final int TRANSACTION_getFileImageType = 36;
        static final int TRANSACTION_getBLEVersion = 37;
        static final int TRANSACTION_getFileVersion = 38;
        static final int TRANSACTION_getHummingBird2SN = 39;
        static final int TRANSACTION_getControllerVersion = 40;
        static final int TRANSACTION_setHbHandednessInSharedPref = 41;
        static final int TRANSACTION_getHbHandednessBySharedPref = 42;
        static final int TRANSACTION_registerCallback = 43;
        static final int TRANSACTION_unregisterCallback = 44;

        /**
         * Attaching this object under the descriptor lets queryLocalInterface on the same binder
         * return it, which is how asInterface recognizes a caller in the service's own process.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Three outcomes: null in gives null out; a binder whose local interface is this type is
         * cast and used directly, so calls skip marshalling and run on the caller's own thread;
         * any other binder is wrapped in a new Proxy.
         */
        public static HummingBirdAIDLService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards the cast in case some other local object was attached
            // under the same descriptor string.
            if ((iin != null) && ((iin instanceof HummingBirdAIDLService))) {
                return (HummingBirdAIDLService)iin;
            }
            return new Proxy(obj);
        }

        /**
         * Stub is its own binder, so handing it out wherever a binder is expected passes this very
         * object.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * For calls from another process this runs on one of the service's Binder threads, so
         * implementations can be entered from several callers at once. Returning true marks the
         * code as handled and lets the framework send the reply parcel back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // The framework's interface-name query is answered with the descriptor alone,
                // without a token check and without an exception marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Every case follows one pattern: verify the token, read arguments in the order
                // the Proxy wrote them, call the method, then write the no-exception marker before
                // any result, because the Proxy calls readException before it reads the result.
                // Here the flag arrives as 1 or 0 and any nonzero int becomes true.
                case TRANSACTION_scanBleDevice: {
                    // enforceInterface throws SecurityException when the request's leading token
                    // is not this descriptor, so the method is never called with a parcel laid out
                    // for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    scanBleDevice(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectHummingBird: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString yields null when the caller sent null, and the implementation
                    // receives that null as is.
                    String _arg0 = data.readString();
                    connectHummingBird(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnectHummingBird: {
                    data.enforceInterface(DESCRIPTOR);
                    disconnectHummingBird();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getScanState: {
                    data.enforceInterface(DESCRIPTOR);
                    // The result is computed before the marker is written, so an exception from
                    // the implementation leaves no success marker in this case.
                    int _result = getScanState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getConnectionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getConnectionState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getConnectDeviceMac: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getConnectDeviceMac();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getServicePID: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getServicePID();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPlatformType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    setPlatformType(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlatformAbility: {
                    data.enforceInterface(DESCRIPTOR);
                    // funAbility is read before state, matching the Proxy's write order; the
                    // parcel holds only positions, so the two reads must stay in this order.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    setPlatformAbility(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHBSensorState: {
                    data.enforceInterface(DESCRIPTOR);
                    float[] _result = getHBSensorState();
                    reply.writeNoException();
                    // writeFloatArray handles a null result by writing -1 as the length, which the
                    // Proxy's createFloatArray turns back into null; a three-element array goes
                    // out as 3 followed by three floats.
                    reply.writeFloatArray(_result);
                    return true;
                }
                case TRANSACTION_getAngularVelocity: {
                    data.enforceInterface(DESCRIPTOR);
                    float[] _result = getAngularVelocity();
                    reply.writeNoException();
                    reply.writeFloatArray(_result);
                    return true;
                }
                case TRANSACTION_getAcceleration: {
                    data.enforceInterface(DESCRIPTOR);
                    float[] _result = getAcceleration();
                    reply.writeNoException();
                    reply.writeFloatArray(_result);
                    return true;
                }
                case TRANSACTION_getHBKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] _result = getHBKeyEvent();
                    reply.writeNoException();
                    // Same length-then-elements layout as the float arrays above, with ints; a
                    // null result is sent as length -1.
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_getTriggerKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getTriggerKeyEvent();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDeviceType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getDeviceType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTemperature: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getTemperature();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_resetHBSensor: {
                    data.enforceInterface(DESCRIPTOR);
                    resetHBSensor();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isEnbleTrigger: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isEnbleTrigger();
                    reply.writeNoException();
                    // No boolean write is used; the value goes out as 1 or 0 and the Proxy decodes
                    // any nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setIsEnbleHomeKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setIsEnbleHomeKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIsEnbleTriggerKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setIsEnbleTriggerKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIsEnbleConfirmKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setIsEnbleConfirmKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIsEnbleBackKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setIsEnbleBackKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIsEnbleVolumeUpKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setIsEnbleVolumeUpKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIsEnbleVolumeDownKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setIsEnbleVolumeDownKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setEnbleTouchPadKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setEnbleTouchPadKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHBServiceVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getHBServiceVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getHBServiceVersionCode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getHBServiceVersionCode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setBinPath: {
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read first and the flag second, mirroring the Proxy's writes;
                    // reading them in the other order would misparse the parcel.
                    String _arg0 = data.readString();
                    boolean _arg1 = (0 != data.readInt());
                    setBinPath(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHbHandness: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getHbHandness();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDisconnectManuallyFlag: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setDisconnectManuallyFlag(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBootReconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    setBootReconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setcalibrationIsEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    setcalibrationIsEnable(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = startUpgrade();
                    reply.writeNoException();
                    // startUpgrade's outcome is returned to the caller as 1 for true or 0 for
                    // false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = stopUpgrade();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getBLEImageType: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getBLEImageType();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFileImageType: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getFileImageType();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getBLEVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getBLEVersion();
                    reply.writeNoException();
                    // writeLong keeps all 64 bits; the Proxy must read it back with readLong,
                    // since readInt would take only part of the value.
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getFileVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getFileVersion();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getHummingBird2SN: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getHummingBird2SN();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getControllerVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getControllerVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setHbHandednessInSharedPref: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    setHbHandednessInSharedPref(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHbHandednessBySharedPref: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getHbHandednessBySharedPref();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder yields the binder the caller wrote, or null if the Proxy
                    // sent no callback; it is converted to the callback interface before
                    // registerCallback sees it.
                    IHBAIDLServiceCallback _arg0 = IHBAIDLServiceCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IHBAIDLServiceCallback _arg0 = IHBAIDLServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // Unregistration reads and converts the binder exactly as registration does,
                    // so both calls hand the implementation objects built the same way.
                    unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Codes outside the table fall through to Binder's default handling, which covers
                // the framework's own codes and otherwise reports the transaction as not handled.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements HummingBirdAIDLService
        {
            /**
             * The only state; each call obtains its own parcels, so calls share nothing but this
             * reference.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            /**
             * Returns the remote binder, so passing this Proxy on to another process sends the
             * service's binder itself rather than a wrapper.
             */
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Every Proxy method follows this shape: obtain two pooled parcels, write the token
             * then the arguments, call transact with flags 0 so the thread blocks until the
             * service replies, let readException rethrow any exception the service reported, read
             * the result, and recycle both parcels in finally even when transact or readException
             * throws.
             */
            public void scanBleDevice(boolean scan) throws RemoteException
            {
                // Parcel.obtain draws from a shared pool, so each parcel must be recycled exactly
                // once and never touched afterwards; the finally block below does that.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first because the service's enforceInterface reads
                    // it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(scan ? 1 : 0);
                    // Flags 0 makes this a two-way call, so the reply parcel is filled before
                    // transact returns; transact throws RemoteException, for example when the
                    // service process has died.
                    mRemote.transact(Stub.TRANSACTION_scanBleDevice, _data, _reply, 0);
                    // Void methods still read the marker, so an exception raised by the service is
                    // rethrown here instead of being lost.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void connectHummingBird(String mac) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, so a null mac arrives as null on the service side.
                    _data.writeString(mac);
                    mRemote.transact(Stub.TRANSACTION_connectHummingBird, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void disconnectHummingBird() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_disconnectHummingBird, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getScanState() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so it can be returned after the finally block; it is
                // definitely assigned, because any failure before the read throws out of the
                // method.
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getScanState, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, matching the Stub writing the marker before
                    // the int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getConnectionState() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConnectionState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getConnectDeviceMac() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConnectDeviceMac, _data, _reply, 0);
                    _reply.readException();
                    // May be null when the service's implementation returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getServicePID() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getServicePID, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setPlatformType(int type) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_setPlatformType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setPlatformAbility(int funAbility, int state) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(funAbility);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_setPlatformAbility, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public float[] getHBSensorState() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHBSensorState, _data, _reply, 0);
                    _reply.readException();
                    // createFloatArray allocates a new array of the sent length, or returns null
                    // when the service sent a null array as length -1.
                    _result = _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public float[] getAngularVelocity() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAngularVelocity, _data, _reply, 0);
                    _reply.readException();
                    // Through the Proxy the caller always gets a new array built from the reply,
                    // whereas a same-process caller using the Stub directly receives whatever
                    // array the implementation returns.
                    _result = _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public float[] getAcceleration() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAcceleration, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int[] getHBKeyEvent() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHBKeyEvent, _data, _reply, 0);
                    _reply.readException();
                    // createIntArray mirrors createFloatArray for ints: length, then elements, or
                    // null for length -1.
                    _result = _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getTriggerKeyEvent() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTriggerKeyEvent, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getDeviceType() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDeviceType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getTemperature() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTemperature, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void resetHBSensor() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetHBSensor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isEnbleTrigger() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isEnbleTrigger, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setIsEnbleHomeKey(boolean isEnble) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true goes out as 1 and false as 0; the Stub turns any nonzero int back into
                    // true.
                    _data.writeInt(isEnble ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setIsEnbleHomeKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setIsEnbleTriggerKey(boolean isEnble) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnble ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setIsEnbleTriggerKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setIsEnbleConfirmKey(boolean isEnble) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnble ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setIsEnbleConfirmKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setIsEnbleBackKey(boolean isEnble) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnble ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setIsEnbleBackKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setIsEnbleVolumeUpKey(boolean isEnble) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnble ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setIsEnbleVolumeUpKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setIsEnbleVolumeDownKey(boolean isEnble) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnble ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setIsEnbleVolumeDownKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setEnbleTouchPadKey(boolean isEnble) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnble ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setEnbleTouchPadKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getHBServiceVersion() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHBServiceVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getHBServiceVersionCode() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHBServiceVersionCode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setBinPath(String binAbsolutePath, boolean isAssetfile) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in declaration order, path first and then the flag as 1 or 0, which
                    // is the order the Stub reads them.
                    _data.writeString(binAbsolutePath);
                    _data.writeInt(isAssetfile ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setBinPath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getHbHandness() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHbHandness, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setDisconnectManuallyFlag(boolean flag) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flag ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setDisconnectManuallyFlag, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setBootReconnect() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments are written after the token; the request is only the token and
                    // the code, and the reply carries only the exception marker.
                    mRemote.transact(Stub.TRANSACTION_setBootReconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setcalibrationIsEnable(boolean isEnable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setcalibrationIsEnable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean startUpgrade() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startUpgrade, _data, _reply, 0);
                    _reply.readException();
                    // The caller blocks until the service's startUpgrade returns, and this is that
                    // return value decoded from 1 or 0.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean stopUpgrade() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopUpgrade, _data, _reply, 0);
                    _reply.readException();
                    // Decoded the same way as startUpgrade's result: any nonzero int is true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getBLEImageType() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBLEImageType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getFileImageType() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFileImageType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public long getBLEVersion() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBLEVersion, _data, _reply, 0);
                    _reply.readException();
                    // Read with readLong to match the Stub's writeLong; a value above the int
                    // range, such as 0x100000000, arrives intact.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public long getFileVersion() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFileVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getHummingBird2SN() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHummingBird2SN, _data, _reply, 0);
                    _reply.readException();
                    // May be null when the service's implementation returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getControllerVersion() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getControllerVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setHbHandednessInSharedPref(int hand) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a raw int; the range of accepted values is whatever the
                    // implementation enforces.
                    _data.writeInt(hand);
                    mRemote.transact(Stub.TRANSACTION_setHbHandednessInSharedPref, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getHbHandednessBySharedPref() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHbHandednessBySharedPref, _data, _reply, 0);
                    _reply.readException();
                    // Read after the marker, matching the Stub, which writes the marker before the
                    // int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void registerCallback(IHBAIDLServiceCallback cb) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder instead of calling asBinder on
                    // null; otherwise the callback's binder is sent so the service can call back
                    // into this process.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(IHBAIDLServiceCallback cb) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder the same way registerCallback does; matching it
                    // with an earlier registration is left to the service implementation.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    // Any exception the service reports for this call is rethrown here to the
                    // caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

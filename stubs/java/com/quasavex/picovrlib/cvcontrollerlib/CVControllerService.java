/*
 * Each feedback goes through RemoteCallbackList between beginBroadcast and finishBroadcast. A
 * RemoteException from one callback is only logged, and the loop goes on to the rest. An index
 * other than 0 or 1 throws ArrayIndexOutOfBoundsException from connectionStates.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the CV controller service app (com.quasavex.picovrlib.cvcontroller), which drives a
 * controller station. It answers from what it is told: the main controller, and each controller's
 * connection state as setControllerConnectionState sets it. The registered callbacks hear of both
 * changes. It reads no sensors, so poses, keys and vectors are zeros.
 */
public class CVControllerService extends Service {
    private static final String TAG = "CVControllerService";

    private final RemoteCallbackList<ICVAIDLServiceCallback> callbacks = new RemoteCallbackList<>();
    private final int[] connectionStates = new int[2];
    private int mainController = 0;

    private interface Feedback {
        void send(ICVAIDLServiceCallback cb) throws RemoteException;
    }

    private void broadcast(Feedback feedback) {
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                feedback.send(callbacks.getBroadcastItem(i));
            } catch (RemoteException e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Plays the station: controller index 0 or 1 goes to state (0 disconnected, 1 connected).
     */
    public void setControllerConnectionState(final int index, final int state) {
        connectionStates[index] = state;
        broadcast(cb -> cb.feedbackConnectStatus(index, state));
    }

    private final CVControllerAIDLService.Stub binder = new CVControllerAIDLService.Stub() {
        public float[] getControllerSensorState(int controllerIndex) {
            return new float[7];
        }

        public float[] getControllerSensorData(int controllerIndex, float[] pos) {
            return new float[7];
        }

        public int[] getControllerKeyEvent(int controllerIndex) {
            return new int[9];
        }

        public void resetControllerSensor(int controllerIndex) {
        }

        public float[] getControllerAngularVelocity(int controllerIndex) {
            return new float[3];
        }

        public float[] getControllerAcceleration(int controllerIndex) {
            return new float[3];
        }

        public boolean isEnbleTrigger() {
            return connectionStates[0] == 1 || connectionStates[1] == 1;
        }

        public int getControllerConnectionState(int controllerIndex) {
            return connectionStates[controllerIndex];
        }

        public void startCVControllerThread(int controllerIndex, int type) {
        }

        public void stopCVControllerThread(int controllerIndex, int type) {
        }

        public void vibrateControllerStrength(int controllerIndex, int scale) {
        }

        public void setMainControllerSerialNum(final int controllerIndex) {
            mainController = controllerIndex;
            broadcast(cb -> cb.feedbackMainControllerSerialNumChanged(controllerIndex));
        }

        public int getMainControllerSerialNum() {
            return mainController;
        }

        public void resetHeadSensorForController() {
        }

        public void getDeviceVersion(int controllerIndex) {
        }

        public void getControllerSn(int controllerIndex) {
        }

        public void setControllerUnbind(int controllerIndex) {
        }

        public void setStationRestart() {
        }

        public void startStationOtaUpdate() {
        }

        public void startControllerOtaUpdate(int controllerIndex, int fileIndex) {
        }

        public void enterPairMode(int controllerIndex) {
        }

        public void setControllerShutdown(int controllerIndex) {
        }

        public int getStationPairState() {
            return 0;
        }

        public int getStationOtaUpdateProgress() {
            return 0;
        }

        public int getControllerOtaUpdateProgress() {
            return 0;
        }

        public void queryControllerVersionSN(int controllerIndex) {
        }

        public void queryUniqueIdentifier() {
        }

        public void interruptPairMode() {
        }

        public int GetControllerDofAbilityState(int controllerIndex) {
            return 0;
        }

        public void registerCallback(ICVAIDLServiceCallback cb) {
            if (cb != null) {
                callbacks.register(cb);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

/*
 * Gives the app static access to a controller service that lives in another package, reached over
 * an AIDL binder. bindControllerService starts an asynchronous bind. When Android reports the
 * connection, the shared static fields msCVService and msIsBinded are set and a callback object is
 * registered with the service. From then on each query or command method forwards to the service.
 * Every forwarding method checks both fields first and, when unbound or when the remote call
 * throws, returns a default value or, for commands, only logs. Events pushed back by the service
 * are passed on to CvStateCb or CvOTACb, to a named Unity GameObject through UnitySendMessage,
 * and, for connection changes, to a BindControllerCallback.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;
import com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class ControllerClient{
    public static final String TAG ="ControllerClient";
    /**
     * Extra put with the value true on the home intent that startLauncher builds.
     */
    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";
    public static final String ACION_CONTROLLER_SERVICE_BINDED = "com.quasavex.picovrlib.broadcast.controller.service.binded";
    public static final String ACION_CONTROLLER_SERVICE_UNBINDED = "com.quasavex.picovrlib.broadcast.controller.service.unbinded";
    /**
     * Action of the bind intent; bindControllerService pairs it with
     * CONTROLLER_SERVICE_PACKAGE_NAME so the intent resolves only inside that package.
     */
    public static final String ACTION_CONTROLLER_SERVICE = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";
    /**
     * Used only by isControllerServiceExisted to match a running or installed component; binding
     * itself goes by action and package, not by this class name.
     */
    public static final String CONTROLLER_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerService";
    public static final String CONTROLLER_SERVICE_PACKAGE_NAME = "com.quasavex.picovrlib.cvcontroller";

    /**
     * Single listener slot: registerBindCallback replaces any earlier listener, and null turns
     * notification off because every use checks for null first.
     */
    private static BindControllerCallback bindCallback;
    /**
     * Context from the latest bindControllerService or unbindControllerService call; startLauncher
     * needs it, so one of those must have run before it.
     */
    public static Context mContext;
    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected;
     * unbindControllerService leaves it in place and relies on msIsBinded going false to stop
     * further calls.
     */
    public static CVControllerAIDLService msCVService ;
    /**
     * Target GameObject for UnitySendMessage; it starts empty, and while it is null or empty every
     * callback skips Unity and only logs.
     */
    static String unityObjectName = "";
    /**
     * True only between onServiceConnected and either unbindControllerService or
     * onServiceDisconnected; each forwarding method requires it together with a non-null
     * msCVService.
     */
    public static boolean msIsBinded = false;
    /**
     * Created by the first volume call and reused after that, so the context passed to later
     * volume calls is not used to fetch it again.
     */
    private  static AudioManager msAudioManager;

    /**
     * Returns the service's sensor state for the controller, or a new seven-zero array when
     * unbound or when the remote call throws; a fresh default is built on each call, so a caller
     * may change it without affecting later results.
     */
    public static float[] getControllerSensorState(int Controllerindex)
    {
        float[] defaultState = new float[]{0,0,0,0,0,0,0};

        if(msCVService!=null&&msIsBinded)
        {
            try {
                return msCVService.getControllerSensorState(Controllerindex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return defaultState;
        }
        return defaultState;
    }

    /**
     * Same guard and seven-zero default as the single-argument form, but calls
     * getControllerSensorData and hands pos to the service as given.
     */
    public static float[] getControllerSensorState(int Controllerindex, float[] pos)
    {
        float[] defaultState = new float[]{0,0,0,0,0,0,0};

        if(msCVService!=null&&msIsBinded) {
            try {
                return msCVService.getControllerSensorData(Controllerindex, pos);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return defaultState;
        }else
            return defaultState;
    }

    /**
     * Returns the service's key-event array, or nine zeros when unbound or when the remote call
     * throws.
     */
    public static int[] getControllerKeyEvent(int ControllerIndex)
    {
        int[] defaultKeyEvent = new int[]{0,0,0,0,0,0,0,0,0};

        if(msCVService!=null&&msIsBinded) {
            try {
              return msCVService.getControllerKeyEvent(ControllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return defaultKeyEvent;
        }else
        return defaultKeyEvent;
    }

    /**
     * Stores the listener told about bindSuccess, unbindSuccess and connection-state changes;
     * bindSuccess fires once inside onServiceConnected, so a listener registered after the
     * connection arrives does not get it for that connection.
     */
    public static void registerBindCallback(BindControllerCallback callback){
        bindCallback = callback;
        Log.i(TAG,"register bind callback");
    }

    /**
     * Names the Unity GameObject that receives forwarded events. Example: after
     * setGameObjectCallback("Ctrl"), a main-controller change to 1 sends "1" to Ctrl's
     * changeMainControllerCallback; with "" or null nothing goes to Unity.
     */
    public static void setGameObjectCallback(String objectname){
        unityObjectName = objectname;
        Log.d(TAG, "unityObjectName = " + unityObjectName);
    }

    /**
     * Starts an asynchronous bind; the result arrives later in
     * serviceConnection.onServiceConnected, so a getter called right after this still sees
     * msIsBinded false and returns its default. BIND_AUTO_CREATE lets Android create the service
     * if it is not running.
     */
    public static void bindControllerService(Context context)
    {
        mContext = context;
        Intent serviceIntent = new Intent(ACTION_CONTROLLER_SERVICE);
        // Limiting the intent to one package makes it explicit, which bindService requires for
        // service intents on current Android.
        serviceIntent.setPackage(CONTROLLER_SERVICE_PACKAGE_NAME);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind CVControllerAIDLService.");
    }


    /**
     * Unbinds only when msIsBinded is true, so a second call just logs. Android does not call
     * onServiceDisconnected for an explicit unbind, so this path sends neither unbindSuccess nor
     * the Unity bind state "0", and msCVService stays set while the guards ignore it because
     * msIsBinded is false.
     */
    public static void unbindControllerService(Context context)
    {
        mContext = context;

        if(msIsBinded) {
            context.unbindService(serviceConnection);
            msIsBinded = false;
            Log.d(TAG, "Bind CVControllerAIDLService.");
        } else {
            Log.d(TAG, "CVControllerAIDLService already unbinded.");
        }

    }

    /**
     * Asks the service to reset the sensor of the given controller; when unbound it only logs.
     */
    public static void resetControllerSensorState(int index)
    {
        if(msCVService != null && msIsBinded){
            try {
                msCVService.resetControllerSensor(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset cause CvService not binded.");
        }
    }

    /**
     * Returns the service's angular velocity array; when unbound, or when the call throws, control
     * falls through to a new three-zero array.
     */
    public static float[] getControllerAngularVelocity(int Controllerindex)
    {
        if(msCVService != null && msIsBinded){
            try {
                return msCVService.getControllerAngularVelocity(Controllerindex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not get gyro cause CvService not binded.");
        }
        return new float[]{0,0,0};
    }

    /**
     * Works like getControllerAngularVelocity, with the same three-zero fallback for unbound or
     * failed calls.
     */
    public static float[]  getControllerAcceleration(int Controllerindex)
    {
        if(msCVService != null && msIsBinded){
            try {
               return msCVService.getControllerAcceleration(Controllerindex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not get acc cause CvService not binded.");
        }
        return new float[]{0,0,0};
    }

    /**
     * False also stands for unbound or a failed call, so callers cannot tell those cases from a
     * real false answer.
     */
    public static boolean isEnbleTrigger()
    {
        if(msCVService != null && msIsBinded){
            try {
                return msCVService.isEnbleTrigger();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not get isEnbleTrigger cause CvService not binded.");
        }
        return false;
    }
    /**
     * -1 is this client's marker for unbound or a failed call; any other value comes straight from
     * the service.
     */
    public static int getControllerConnectionState(int controllerIndex)
    {
        if(msCVService != null && msIsBinded){
            try {
                return msCVService.getControllerConnectionState(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not get connectstate cause CvService not binded.");
        }
        return -1;
    }

    /**
     * Checks for the fixed controller service component, by class name and package rather than by
     * the bind action.
     */
    public static boolean isControllerServiceExisted(Context context) {
        return isServiceExisted(context, CONTROLLER_SERVICE_CLASS_NAME, CONTROLLER_SERVICE_PACKAGE_NAME);
    }
    /**
     * When the newer-platform branch does not apply, because the SDK is older or the package is
     * the caller's own, it scans running services for an entry whose class and package both match.
     * Example: on an older SDK, a running service with the matching class but a different package
     * gives false.
     */
    public static boolean isServiceExisted(Context context, String className, String packageName) {
        // From Android 8 the running list holds only the caller's own services, so another
        // package's service counts as existing when it is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageName.equals(context.getPackageName())) {
            // resolveService with flags 0 gives null when no installed component has this package
            // and class name.
            return context.getPackageManager().resolveService(new Intent().setClassName(packageName, className), 0) != null;
        }
        ActivityManager activityManager =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list rather than a capped prefix of it.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        // An empty list means no match is possible, so the scan is skipped.
        if (!(serviceList.size() > 0)){
            return false;
        }
        for (int i=0;i<serviceList.size();i++){
            ComponentName serviceName = serviceList.get(i).service;
            // Both names must match; a class-name match in another package is not counted.
            if (serviceName.getClassName().equals(className) && serviceName.getPackageName().equals(packageName)){
                Log.d(TAG, "Controller Service Class Name=" + serviceName.getClassName());
                Log.d(TAG, "Controller Service Package Name=" + serviceName.getPackageName());
                return true;
            }
        }
        return false;
    }
    /**
     * Passes controller index and type unchanged to startCVControllerThread; nothing is returned
     * to the caller, and a RemoteException is printed and dropped.
     */
    public  static void startControllerThread(int Controllerindex, int type)
    {
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client startControllerThread(" +Controllerindex + "," + type+ ")");
                msCVService.startCVControllerThread(Controllerindex,type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not startControllerThread cause CvService not binded.");
        }
    }

    /**
     * Counterpart of startControllerThread with the same arguments and the same guard; a
     * RemoteException is printed and dropped.
     */
    public  static void stopControllerThread(int Controllerindex,int type)
    {
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client stopControllerThread(" +Controllerindex + "," + type+ ")");
                msCVService.stopCVControllerThread(Controllerindex,type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not stopControllerThread cause CvService not binded.");
        }
    }

    /**
     * Passes scale through unchanged; this method neither clamps nor checks it, so any range rule
     * must be kept by the caller or the service.
     */
    public  static void vibrateControllerStrength(int Controllerindex, int scale)
    {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.vibrateControllerStrength(Controllerindex, scale);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not vibrateControllerStrength cause CvService not binded.");
        }
    }

    /**
     * Brings up the home screen through a MAIN intent with the HOME category. It starts the
     * activity with mContext, so bindControllerService or unbindControllerService must have been
     * called first.
     */
    public static void startLauncher(){
        Log.d(TAG,">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
        Intent homeIntent = new Intent("android.intent.action.MAIN" , null);
        homeIntent.addCategory("android.intent.category.HOME");
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and Android
        // requires a new task when an activity is started from such a context.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Intent home = new Intent(homeIntent);
        home.putExtra(EXTRA_FROM_HOME_KEY, true);
        mContext.startActivity(home);
    }

    /**
     * Raises the music stream by one step and, through FLAG_PLAY_SOUND, plays the feedback tone.
     * The AudioManager is fetched from the given context only while the cached one is null.
     */
    public static void turnUpVolume(Context context) {
        if(msAudioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            msAudioManager = (AudioManager) context.getSystemService(
                    Context.AUDIO_SERVICE);
        }
        // Checked again because getSystemService can return null; in that case the call only logs
        // and the volume is unchanged.
        if(msAudioManager != null) {
            Log.d(TAG, " Volume Up ");
            msAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Mirror of turnUpVolume with ADJUST_LOWER; both share the cached msAudioManager, so whichever
     * runs first decides which context it was fetched from.
     */
    public static void turnDownVolume(Context context) {
        if(msAudioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            msAudioManager = (AudioManager) context.getSystemService(
                    Context.AUDIO_SERVICE);
        }
        if(msAudioManager != null) {
            Log.d(TAG, " Volume Down ");
            msAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }


    /**
     * Forwards the chosen main controller index; getMainControllerIndex reads the value back from
     * the service.
     */
    public static void setMainController(int  index)
    {
        if(msCVService != null && msIsBinded){
            try {
                msCVService.setMainControllerSerialNum(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not setMainController cause CvService not binded.");
        }
    }

    /**
     * Reads the main controller index from getMainControllerSerialNum; -1 stands for unbound or a
     * failed call.
     */
    public static int getMainControllerIndex()
    {
        if(msCVService != null && msIsBinded){
            try {
               return msCVService.getMainControllerSerialNum();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not getMainControllerIndex cause CvService not binded.");
        }
        return -1;
    }

    /**
     * Forwards a head sensor reset to the service; it takes no argument and returns nothing.
     */
    public static void resetHeadSensorForController()
    {
        if(msCVService != null && msIsBinded){
            try {
                msCVService.resetHeadSensorForController();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
    }

    /**
     * Any value the service call returns is dropped; this method returns nothing and only logs the
     * request.
     */
    public static void getDeviceVersion(int controllerIndex) {
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client getDeviceVersion(" + controllerIndex + ")");
                msCVService.getDeviceVersion(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getDeviceVersion cause CvService not binded.");
        }
    }

    /**
     * Like getDeviceVersion, any value the service call returns is dropped and nothing comes back
     * to the caller.
     */
    public static void getControllerSnCode(int controllerIndex){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client getControllerSnCode(" + controllerIndex + ")");
                msCVService.getControllerSn(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
    }

    /**
     * Asks the service to unbind the controller at this index; this is separate from releasing the
     * service binding, which unbindControllerService does.
     */
    public static void setControllerUnbind(int controllerIndex){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client setControllerUnbind(" + controllerIndex + ")");
                msCVService.setControllerUnbind(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setControllerUnbind cause CvService not binded.");
        }
    }

    /**
     * Forwards a station restart with no arguments; when unbound it only logs.
     */
    public static void setStationRestart(){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client setStationRestart");
                msCVService.setStationRestart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setStationRestart cause CvService not binded.");
        }
    }

    /**
     * Starts the station update on the service side; getStationOtaUpdateProgress reads its
     * progress afterwards.
     */
    public static void startStationOtaUpdate() {
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client startStationOtaUpdate");
                msCVService.startStationOtaUpdate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startStationOtaUpdate cause CvService not binded.");
        }
    }

    /**
     * Passes controller index and file index through unchanged; getControllerOtaUpdateProgress
     * reads the progress afterwards.
     */
    public static void startControllerOtaUpdate(int controllerIndex, int fileIndex){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client startControllerOtaUpdate(" + controllerIndex + "," + fileIndex + ")");
                msCVService.startControllerOtaUpdate(controllerIndex, fileIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startControllerOtaUpdate cause CvService not binded.");
        }
    }

    /**
     * Forwards the pair request for the given controller index; interruptStationPairMode and
     * getStationPairState are the related calls in this class.
     */
    public static void enterPairMode(int controllerIndex){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client enterPairMode(" + controllerIndex +  ")");
                msCVService.enterPairMode(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not enterPairMode cause CvService not binded.");
        }
    }

    /**
     * Forwards a shutdown request for the given controller index; a thrown call is only printed.
     */
    public static void setControllerShutdown(int controllerIndex){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client setControllerShutdown(" + controllerIndex +  ")");
                msCVService.setControllerShutdown(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setControllerShutdown cause CvService not binded.");
        }
    }

    /**
     * Returns the service's pair state, with -1 standing for unbound or a failed call.
     */
    public static int getStationPairState(){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client getStationPairState");
                return msCVService.getStationPairState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getStationPairState cause CvService not binded.");
        }
        return -1;
    }

    /**
     * Returns the service's station update progress, with -1 standing for unbound or a failed
     * call.
     */
    public static int getStationOtaUpdateProgress(){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client getStationOtaUpdateProgress");
                return msCVService.getStationOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getStationOtaUpdateProgress cause CvService not binded.");
        }
        return -1;
    }

    /**
     * Takes no controller index; -1 again stands for unbound or a failed call.
     */
    public static int getControllerOtaUpdateProgress(){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client getControllerOtaUpdateProgress");
                return msCVService.getControllerOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerOtaUpdateProgress cause CvService not binded.");
        }
        return -1;
    }

    /**
     * Calls queryControllerVersionSN for the index; nothing comes back here, and a thrown call is
     * only printed.
     */
    public static void getControllerVersionAndSN(int controllerIndex){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client getControllerVersionAndSN");
                msCVService.queryControllerVersionSN(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerVersionAndSN cause CvService not binded.");
        }
    }

    /**
     * Calls queryUniqueIdentifier, which takes no controller index.
     */
    public static void getControllerUniqueID(){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client getControllerUniqueID");
                msCVService.queryUniqueIdentifier();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerUniqueID cause CvService not binded.");
        }
    }

    /**
     * Forwards to interruptPairMode with no arguments; when unbound it only logs.
     */
    public static void interruptStationPairMode(){
        if(msCVService != null && msIsBinded){
            try {
                Log.d(TAG, "call client interruptStationPairMode");
                msCVService.interruptPairMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not interruptStationPairMode cause CvService not binded.");
        }
    }

    /**
     * Returns the service's GetControllerDofAbilityState; 0 is the fallback, the same value
     * feedbackConnectStatus sends to Unity when its own ability query fails.
     */
    public static int getControllerAbility(int controllerIndex) {
        if(msCVService != null && msIsBinded){
            try {
                return msCVService.GetControllerDofAbilityState(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getcontrollerdofability cause CvService not binded.");
        }
        return 0;
    }

    /**
     * One connection object shared by bind and unbind; unbindService must receive the same
     * instance that was passed to bindService, and this static field provides it.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "scv ServiceConnection Connected ");
            // asInterface wraps the raw binder in the AIDL proxy. msIsBinded is set before
            // registerCallback so that a callback arriving at once passes the guard in
            // feedbackConnectStatus.
            msCVService = CVControllerAIDLService.Stub.asInterface(service);
            msIsBinded = true;

            try {
                // One anonymous callback object is created per connection; the service pushes
                // events into it, and each method forwards them to the static sinks of this class.
                msCVService.registerCallback(new ICVAIDLServiceCallback.Stub() {

                    @Override
                    public void feedbackConnectStatus(int controller, int status) throws RemoteException {
                        // CvStateCb is notified first, whether or not a Unity object name is set.
                        CvStateCb.ControllerConnectStateChanged(controller,status);
                        if(unityObjectName != null && !unityObjectName.equals("")){
                            Log.i(TAG, "feedbackConnectStatus  controller= " + controller + " status = " + status);
                            // Unity gets "controller,status"; for example, controller 1 with
                            // status 2 sends "1,2".
                            UnityPlayer.UnitySendMessage(unityObjectName, "setControllerStateChanged", controller + "," +status);

                            // Ability stays 0 if the nested query throws or the service is gone,
                            // matching getControllerAbility's fallback.
                            int ability = 0;
                            if(msCVService!=null&&msIsBinded) {
                                try {
                                    // A second remote call is made from inside the callback to
                                    // fetch the controller's current ability state.
                                    ability = msCVService.GetControllerDofAbilityState(controller);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                Log.d(TAG, "Can not getcontrollerdofability cause CvService not binded.");
                            }

                            // The order in this message is controller, ability, status: controller
                            // 1, ability 3 and status 2 give "1,3,2".
                            UnityPlayer.UnitySendMessage(unityObjectName, "setControllerAbility", controller + "," +ability + "," + status);
                        }
                        // bindCallback is notified last, after CvStateCb and Unity.
                        if(bindCallback != null){
                            bindCallback.controllerConnectStateChanged(controller, status);
                        }
                    }

                    @Override
                    public void feedbackMainControllerSerialNumChanged(int index) throws RemoteException {
                        // The index goes to CvStateCb before the Unity check, so it is delivered
                        // even when no object name is set.
                        CvStateCb.ControllerSerialNumChanged(index);
                        if(unityObjectName == null || unityObjectName.equals("")){
                            Log.d(TAG, "feedbackMainControllerSerialNumChanged unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackMainControllerSerialNumChanged  controller= " + index);
                            // index+"" turns the int into its decimal string, since
                            // UnitySendMessage takes a string message.
                            UnityPlayer.UnitySendMessage(unityObjectName, "changeMainControllerCallback", index+"");
                        }
                    }

                    @Override
                    public void feedbackControllerThreadStarted() throws RemoteException {
                        // Only Unity hears about this event; there is no CvStateCb call here.
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerThreadStarted unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerThreadStarted");
                            UnityPlayer.UnitySendMessage(unityObjectName, "controllerThreadStartedCallback", "");
                        }
                    }

                    @Override
                    public void feedbackControllerDeviceVersion(int index,String deviceVersion) throws RemoteException  {
                        CvStateCb.ControllerDeviceVersion(index,deviceVersion);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerDeviceVersion unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerDeviceVersion");
                            // Unity gets "index,version"; a comma inside the version string would
                            // make the two fields ambiguous to a receiver that splits on commas.
                            UnityPlayer.UnitySendMessage(unityObjectName, "controllerDeviceVersionCallback",index+ "," + deviceVersion);
                        }
                    }

                    @Override
                    public void feedbackControllerControllerSn(int index,String sn) throws RemoteException {
                        CvStateCb.ControllerSN(index,sn);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerControllerSn unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerControllerSn");
                            // Sends "index,sn" to Unity after CvStateCb has been told.
                            UnityPlayer.UnitySendMessage(unityObjectName,  "controllerSnCodeCallback", index + "," + sn);
                        }
                    }

                    @Override
                    public void feedbackControllerUnbind(int index) throws RemoteException {
                        // Same order as the other feedback methods: the state sink is called first
                        // and Unity second.
                        CvStateCb.ControllerUnbind(index);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerUnbind unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerUnbind");
                            UnityPlayer.UnitySendMessage(unityObjectName,  "controllerUnbindCallback", index + "");
                        }
                    }

                    @Override
                    public void feedbackControllerStatus(int status) throws  RemoteException  {
                        // The station status goes to CvStateCb and then, as a decimal string, to
                        // Unity.
                        CvStateCb.StationStatus(status);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerStatus unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerStatus");
                            UnityPlayer.UnitySendMessage(unityObjectName,  "controllerStationStatusCallback", status + "");
                        }
                    }

                    @Override
                    public void feedbackControllerBusyStatus(int busy) throws RemoteException  {
                        // The busy value goes to CvStateCb and then, as a decimal string, to
                        // Unity.
                        CvStateCb.ControllerBusyStatus(busy);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerBusyStatus unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerBusyStatus");
                            UnityPlayer.UnitySendMessage(unityObjectName,  "controllerStationBusyCallback", busy + "");
                        }
                    }

                    @Override
                    public void feedbackControllerOTAStatusCode(int type,int code) throws  RemoteException  {
                        // Status codes go to CvOTACb rather than CvStateCb, and also to Unity as
                        // "type,code".
                        CvOTACb.FileStatusErro(type ,code);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerOTAStatusCode unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerOTAStatusCode");
                            UnityPlayer.UnitySendMessage(unityObjectName,  "controllerOTAStartCodeCallback", type + "," +code);
                        }
                    }

                    @Override
                    public void feedbackControllerDeviceVersionSN(int index,String deviceVersion) throws RemoteException {
                        // Sends "index,value" to controllerDeviceVersionAndSNCallback after
                        // CvStateCb has been told.
                        CvStateCb.ControllerDeviceVersionSN(index,deviceVersion);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerDeviceVersionSN unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerDeviceVersionSN");
                            UnityPlayer.UnitySendMessage(unityObjectName, "controllerDeviceVersionAndSNCallback", index+ "," + deviceVersion);
                        }
                    }

                    @Override
                    public void feedbackControllerUniqueIdentifier(String deviceVersion) throws RemoteException {
                        // Receives only a string with no controller index, and Unity gets that
                        // string alone.
                        CvStateCb.ControllerUniqueIdentifier(deviceVersion);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerUniqueIdentifier unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerUniqueIdentifier");
                            UnityPlayer.UnitySendMessage(unityObjectName,  "controllerUniqueIDCallback", deviceVersion + "");
                        }
                    }

                    @Override
                    public void feedbackControllerCombinedKeyUnbind(int index) throws RemoteException  {
                        CvStateCb.ControllerCombinedKeyUnbind(index);
                        if (unityObjectName == null || unityObjectName.equals("")) {
                            Log.d(TAG, "feedbackControllerCombinedKeyUnbind unityObjectName == null");
                        } else {
                            Log.i(TAG, "feedbackControllerCombinedKeyUnbind");
                            UnityPlayer.UnitySendMessage(unityObjectName,  "controllerCombinedKeyUnbindCallback", index + "");
                        }
                    }

                    // Device info is accepted and discarded; nothing is forwarded to CvStateCb,
                    // Unity or bindCallback.
                    @Override
                    public void feedbackDeviceInfo(String num  , String sn , int  productId) throws RemoteException {

                    }

                    // This and the following update callbacks go only to CvOTACb; Unity receives
                    // none of them.
                    @Override
                    public void feedbackStationOTAProgress(int currentSize) throws  RemoteException  {
                       CvOTACb.StationOTAProgress(currentSize);
                    }

                    @Override
                    public void feedbackStationOTAErroCode(int code) throws  RemoteException  {
                        CvOTACb.StationOTAErroCode(code);
                    }

                    @Override
                    public void feedbackControllerOTAProgress(int status,int currentSize,int type) throws  RemoteException  {
                        CvOTACb.ControllerOTAProgress(status ,currentSize,type);
                    }

                    @Override
                    public void feedbackControllerOTAErroCode(int status,int code,int type) throws  RemoteException {
                        CvOTACb.ControllerOTAErroCode(status ,code, type);
                    }

                    // next is handed to CvOTACb.OTAInitComplete as received.
                    @Override
                    public void feedbackOTAComplete(int next)throws  RemoteException  {
                        CvOTACb.OTAInitComplete(next);
                    }


                });
            } catch (RemoteException e) {
                // A failed registration is only printed; the code below still reports bindSuccess
                // and sends the Unity state "1".
                e.printStackTrace();
            }

            // bindCallback hears of the bind before Unity does.
            if(bindCallback != null){
                bindCallback.bindSuccess();
            }
            if(unityObjectName == null || unityObjectName.equals("")){
                Log.d(TAG, "bind unityObjectName == null");
            } else {
                // Unity receives "1" here for bound and "0" from onServiceDisconnected when the
                // connection is lost.
                UnityPlayer.UnitySendMessage(unityObjectName, "setControllerServiceBindState", "1");
            }
        }

        // Android calls this when the service process dies or the binding is lost, not after
        // unbindControllerService; it clears both fields so every forwarding method falls back to
        // its default, then tells bindCallback and Unity.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "scv ServiceConnection Disconnected ");
              msCVService = null;
              msIsBinded = false;
            if(bindCallback != null){
                bindCallback.unbindSuccess();
            }
            if(unityObjectName == null || unityObjectName.equals("")){
                Log.d(TAG, "unbind unityObjectName == null");
            } else {
                UnityPlayer.UnitySendMessage(unityObjectName, "setControllerServiceBindState", "0");
            }
        }
    };

}

/*
 * Uploads a firmware image from a file to a Bluetooth LE controller through the held controller
 * service, keeping all transfer state in static fields. startOTA loads and checks the file, asks
 * the device for its versions and compares them with the versions in the file. If they pass,
 * startProgramming sends the 16-byte header and starts an OadTask thread that writes 18-byte block
 * packets. getOTANotifyData and setBlockIndex steer that thread: they set which block is sent next
 * and when the next write may go. Progress and errors go out as broadcast intents from the
 * service.
 */
package com.quasavex.picovrlib.hummingbird;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.quasavex.picovrlib.hummingbirdclient.BleOTAInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOTA 
{
    private final static String TAG = "BleOTA";

    /**
     * Set by setService; every BLE write and broadcast goes through it, and startOTA assumes it is
     * already set.
     */
    private static HummingBirdControllerService mBluetoothLeService = null;

    private static String filePath = "";

    /**
     * Keeps the first service given and ignores later calls while one is held; the cast throws
     * ClassCastException for any other Service type.
     */
    public static void setService(Service service) {
        if( mBluetoothLeService == null )
            mBluetoothLeService = (HummingBirdControllerService) service;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    /**
     * A block is 16 bytes, four 4-byte flash words, which is why ProgInfo divides the image length
     * by HAL_FLASH_WORD_SIZE to count blocks.
     */
    public static final int OAD_BLOCK_SIZE = 16;
    public static final int HAL_FLASH_WORD_SIZE = 4;


    private static final int SEND_INTERVAL = 10;
    /**
     * Lower bound, in milliseconds, for DelayTimer, the pause after each sent block.
     */
    private static int sleepTime = 5;
    /**
     * Expected first 18 characters of the version string embedded in the image.
     */
    private static final String fileHeader = "Finch2C_BK3431Q_st";
    private static String romVersion = null;
    private static String deviceVersion = null;

    private static String fileRomVersion = null;
    private static String fileDeviceVersion = null;
    /**
     * 0 for an unknown image, 1 for a 'BBBB' image and 2 for an 'SSSS' image, as set by
     * checkBinCorrect.
     */
    private static int OTAType = 0;

    private static final int FILE_BUFFER_SIZE = 0x40000;
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;

    /**
     * Holds the whole image, up to 256 KiB; blocks are sliced from it by byte offset.
     */
    private static final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    /**
     * Outgoing packet: two bytes of block index followed by one 16-byte block.
     */
    private static byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

    public static boolean mProgramming = false;

    /**
     * Guards mProgInfo and canGo between the OadTask thread and the callers of getOTANotifyData
     * and setBlockIndex.
     */
    private static final Lock mLock = new ReentrantLock();

    private static ProgInfo mProgInfo = new ProgInfo();
    private static ImgHdr mFileImgHdr = new ImgHdr();

    /**
     * Write permission for the next block: set before the first block and by setBlockIndex,
     * cleared after each successful writeOTABlock, so each write waits for setBlockIndex before
     * the next.
     */
    private static boolean canGo = false;
    /**
     * Pause in milliseconds after each block; raised to 10 × sleepTime on a block request and then
     * lowered by one per block back to sleepTime.
     */
    private static int DelayTimer = 2;
    private static int LastOTAProgress = 0;
    /**
     * Stall detection: the block index last sent, and how many passes have repeated it.
     */
    private static long lastOTAIndex = 0;
    private static int lastOTANum = 0;
    /**
     * Counts OadTask passes made while canOTA is still false; past 300 the transfer is abandoned.
     */
    private static int waitNotify = 0;

    private static long startTime = 0;
    private static long currentTime = 0;

    /**
     * Set on the first request for block 0; OadTask sends nothing until then.
     */
    private  static  boolean canOTA = false;


    /**
     * Clears the version fields so values from an earlier run cannot pass the comparisons in
     * startOTA.
     */
    public static void initInfomation() {
        OTAType = 0;
        romVersion = null;
        deviceVersion = null;

        fileRomVersion = null;
        fileDeviceVersion = null;
    }

    public static void startOTA() {
        initInfomation();
        Log.i(TAG, "startOTA");
        // Notification setup is retried once after 100 ms; the result is only logged and the
        // transfer goes on either way.
        boolean initStatus = mBluetoothLeService.setOTANotification();
        if(!initStatus) {
            try {
                Thread.sleep(100);
            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
            initStatus = mBluetoothLeService.setOTANotification();
        }
        try {
            Thread.sleep(300);
        }
        catch (final InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "setOTANotification  " + initStatus);
        // loadFile broadcasts an error for a missing file or an unknown image type; its other
        // failures return without one.
        if (loadFile(filePath)) {

            // One-byte zero write to the identify channel; the 300 ms pause after it leaves time
            // for romVersion and deviceVersion, written by getDeviceVersion, to be set before they
            // are checked.
            boolean writeStatus = mBluetoothLeService.writeOTAIdentfy(new byte[1]);
            Log.e(TAG, "writeOTAIdentfy version " + writeStatus);
            if(writeStatus) {
                try {
                    Thread.sleep(300);
                }
                catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    Thread.sleep(10);
                }
                catch (final InterruptedException e) {
                    e.printStackTrace();
                }
                writeStatus = mBluetoothLeService.writeOTAIdentfy(new byte[1]);
                Log.e(TAG, "writeOTAIdentfy version " + writeStatus);
                try {
                    Thread.sleep(300);
                }
                catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Falls back to the versions cached as static fields of the controller service when
            // either one is still null.
            if(romVersion == null || deviceVersion == null) {
                Log.e(TAG, "get controller device version empty");
                if(HummingBirdControllerService.appVersion != null && HummingBirdControllerService.stackVersion!= null) {
                    romVersion = HummingBirdControllerService.stackVersion;
                    deviceVersion = HummingBirdControllerService.appVersion;

                } else {
                    broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_DEVICE_VERSION_NULL);
                    Log.e(TAG, "Hbservice get controller device version empty");
                    return;
                }
            }

            if(fileRomVersion == null || fileDeviceVersion == null) {
                broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_FILE_VERSION_NULL);
                Log.e(TAG, "OTA file version empty");
                return;
            }

            if(romVersion != null && fileRomVersion != null && deviceVersion != null && fileDeviceVersion != null) {

                // A type 2 image is refused when the stack versions match; a type 1 image needs
                // the same stack version and a different app version, e.g. file stack 1.02, app
                // 2.05 against device 1.02, 2.04 proceeds.
                if(OTAType == 2 && romVersion.equals(fileRomVersion)) {
                    broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_FULL_STACK_VERSION_SAME);
                    Log.e(TAG, "OTAType = 2,rom version the same");
                    return;
                }else if(OTAType == 1) { //soft
                    if(deviceVersion.equals(fileDeviceVersion)) {
                        broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_HALF_APP_VERSION_SAME);
                        Log.e(TAG, "OTAType = 1,soft version the same");
                        return;
                    }else {
                        if(!romVersion.equals(fileRomVersion)) {
                            broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_HALF_STACK_VERSION_NOT_SAME);
                            Log.e(TAG, "OTAType = 1,rom version not the same");
                            return;
                        }
                    }

                }
                startProgramming();
            }
        }
    }

    /**
     * Builds a dotted version by formatting data[1] then data[0] as hex and overwriting the second
     * digit with a dot: bytes 0x23, 0x01 give "0123", then "0.23". A 10-byte reply also sets
     * romVersion from bytes 9 and 8 the same way; otherwise romVersion keeps its prior value.
     * Needs at least two bytes.
     */
    public static void getDeviceVersion(byte[] data) {

        Log.i(TAG, "getDeviceVersion");

        StringBuilder txByteArray = new StringBuilder(data.length);
        txByteArray.append(String.format("%02X", data[1])).append(String.format("%02X", data[0]));
        char[] deviceVersChar = txByteArray.toString().toCharArray();

        deviceVersChar[1] = '.';

        deviceVersion = String.valueOf(deviceVersChar);

        Log.i(TAG, "deviceVersion = " + deviceVersion);

        txByteArray = new StringBuilder(data.length);
        if(data.length == 10) {
            txByteArray.append(String.format("%02X", data[9])).append(String.format("%02X", data[8]));
            char[] romVersChar = txByteArray.toString().toCharArray();

            romVersChar[1] = '.';

            romVersion = String.valueOf(romVersChar);

            Log.i(TAG, "RomVersion = " + romVersion);
        }else {
            txByteArray.append("FF").append("FF");
        }
    }

    /**
     * Reads the four-byte tag at offsets 8 to 11 of the loaded image to set OTAType; an unknown
     * tag broadcasts ERRO_OTA_FILE_NOT_TYPE. Must run after the file is read into mFileBuffer.
     */
    public static boolean checkBinCorrect() {
        byte[] bytes = new byte[4];
        System.arraycopy(mFileBuffer, 8, bytes, 0, 4);
        final StringBuilder txByteArray = new StringBuilder(5);
        txByteArray.append(String.format("%02X ", bytes[0]));
        txByteArray.append(String.format("%02X ", bytes[1]));
        txByteArray.append(String.format("%02X ", bytes[2]));
        txByteArray.append(String.format("%02X", bytes[3]));

        if(bytes[0] == 'B' && bytes[1] == 'B' && bytes[2] == 'B' && bytes[3] == 'B') {
            OTAType = 1;
            Log.i(TAG, "OTAType = " + OTAType);
            return true;
        }else if(bytes[0] == 'S' && bytes[1] == 'S' && bytes[2] == 'S' && bytes[3] == 'S') {
            OTAType = 2;
            Log.i(TAG, "OTAType = " + OTAType);
            return true;
        }else {
            OTAType = 0;
            Log.i(TAG, "OTAType = " + OTAType);
            broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_FILE_NOT_TYPE);
            return false;
        }
    }

    private static boolean loadFile(String filepath) {
        try {
            final File file = new File(filepath);
            if (!file.exists()) {
                broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_NO_FILE);
                return false;
            }
            final InputStream inputStream = new FileInputStream(file);
            // A single read call of up to 0x40000 bytes fills mFileBuffer from offset 0.
            inputStream.read(mFileBuffer,0, mFileBuffer.length);
            inputStream.close();

        }catch (final IOException e) {
            // Read failures return false without a broadcast.
            return false;
        }

        if(checkBinCorrect()){

            mFileImgHdr.version = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
            // ImgHdr.length is static; ProgInfo.reset later divides it by 4 for the block count,
            // e.g. 0x8000 gives 0x2000 blocks of 16 bytes.
            mFileImgHdr.length = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
            Log.i(TAG, "mFileImgHdr.length = " + mFileImgHdr.length + ",mFileBuffer = " + mFileBuffer[7] + "," + mFileBuffer[6]);
            mFileImgHdr.romVersion = Conversion.buildUint16(mFileBuffer[15], mFileBuffer[14]);
            System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

            // the version string sits at a different offset for each image type
            byte[] bytes = new byte[32];
            if(OTAType == 1) {
                System.arraycopy(mFileBuffer, 0x2100, bytes, 0, 0x1D);
            }else if(OTAType == 2){
                System.arraycopy(mFileBuffer, 0x20030, bytes, 0, 0x1D);
            }

            StringBuilder txByteArray = new StringBuilder(40);

            // Each byte becomes the char of the same value, 0 to 255, so the 29 bytes give a
            // 29-character string.
            for(int i = 0 ; i < 0x1D ; i++) {
                txByteArray.append(Character.toString((char) (0xff & bytes[i])));
            }
            String fileVertion = txByteArray.toString();
            // Layout: the 18-character header, then characters 18 to 21 as the file stack version
            // and 25 to 28 as the file app version. A mismatched header returns false without a
            // broadcast.
            if(fileVertion.substring(0, 18).equals(fileHeader)) {

                fileRomVersion = fileVertion.substring(18, 22);
                fileDeviceVersion = fileVertion.substring(25, 29);

                Log.i(TAG, "fileRomVersion = " + fileRomVersion + ",fileDeviceVersion = " + fileDeviceVersion + ",OTAType = " + OTAType);
                return true;
            }else {
                return  false;
            }
        }else {
            Log.i(TAG, "not valid file");
            return false;
        }
    }

    /**
     * Handles a two-byte block request. Reaching nBlocks while programming ends the transfer; the
     * first request for block 0 sets canOTA so OadTask starts from block 0; any other request
     * moves the send position to that block and raises DelayTimer to at least 50 ms (sleepTime 5 ×
     * 10).
     */
    public static void getOTANotifyData(byte[] data) {
        final long blockReq = Conversion.buildUint16(data[1], data[0]);
        Log.w(TAG, "get back data blockReq: "+ blockReq + ", nBlocks:"+ mProgInfo.nBlocks);
        if((mProgInfo.nBlocks == blockReq) && mProgramming ) {
            Log.i(TAG,"nBlock " + mProgInfo.nBlocks + " iBlock "+ mProgInfo.iBlocks + "ready to stop OTA");
            stopProgramming();
        }else if ((blockReq == 0) && !canOTA){
            canOTA = true;
            mLock.lock();
            try {
                mProgInfo.iBlocks = blockReq;
                mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;
            }finally {
                mLock.unlock();
            }
        }else {
            mLock.lock();
            try {
                mProgInfo.iBlocks = blockReq;
                mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;
                if(DelayTimer < sleepTime*10)
                    DelayTimer = sleepTime * 10;
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Must follow a successful loadFile, since mProgInfo.reset reads ImgHdr.length to set nBlocks.
     * The first 16 image bytes go out as the identify packet, retried once after 10 ms; the result
     * is only logged.
     */
    private static void startProgramming() {
        Log.i(TAG,"startProgramming");
        mProgramming = true;
        DelayTimer = sleepTime;

        byte[] headerBuff = new byte[OAD_BLOCK_SIZE];
        System.arraycopy(mFileBuffer, 0, headerBuff, 0,OAD_BLOCK_SIZE);

        final StringBuilder txByteArray = new StringBuilder(headerBuff.length);
        for(byte byteChar : headerBuff)
            txByteArray.append(String.format("%02x ", byteChar));

        Log.i(TAG,"first data for ffc1 " + txByteArray.toString());

        mProgInfo.reset();
        boolean writeStatus = mBluetoothLeService.writeOTAIdentfy(headerBuff);
        if(!writeStatus) {
            try {
                Thread.sleep(10);

            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
            writeStatus = mBluetoothLeService.writeOTAIdentfy(headerBuff);
        }
        LastOTAProgress = 0;
        broadcastOTAProgress(0);
        Log.i(TAG, "writeOTAIdentfy first package" + writeStatus);
        // Lets OadTask write the first block without waiting for setBlockIndex.
        canGo = true;

        startTime = System.currentTimeMillis();

        new Thread(new OadTask()).start();
    }

    /**
     * Runs on the OadTask thread with mLock held. Each call reports progress, then sends the block
     * at iBlocks if canGo allows, or stops once iBlocks reaches nBlocks.
     */
    private static void programBlock() {
        if( !mProgramming )
            return;

        // Whole percent of blocks done, e.g. 512 of 2048 gives 25; broadcast only when it changes.
        short curProgress = (short)((mProgInfo.iBlocks * 100) / mProgInfo.nBlocks);

        if ((LastOTAProgress != curProgress) && (curProgress <=100)) {
            broadcastOTAProgress(curProgress);
            LastOTAProgress = curProgress;
        }

        if(mProgInfo.iBlocks < mProgInfo.nBlocks ) {

            // A repeated index means the block has not moved on: after 3 repeats each pass adds a
            // 10 ms sleep, and after 500 the transfer fails with ERRO_OTA_TIMEOUT.
            if(mProgInfo.iBlocks != lastOTAIndex) {
                lastOTANum = 0;
                lastOTAIndex = mProgInfo.iBlocks;
            } else {
                lastOTANum++;
                if(lastOTANum > 3) {
                    try {
                        Thread.sleep(10);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(lastOTANum > 500) {
                Log.i(TAG,"ota end because timeout");
                stopProgramming();
                broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_TIMEOUT);
                return;
            }

            // Packet is index low byte, index high byte, then 16 bytes from byte offset iBytes;
            // iBytes plus 16 must stay within mFileBuffer.
            mOadBuffer = new byte[OAD_BUFFER_SIZE];
            mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
            mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);

            System.arraycopy(mFileBuffer, (int)mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

            try {

                if(mBluetoothLeService != null) {
                    // A successful write clears canGo; a failed one leaves it set so the next pass
                    // retries the same block.
                    if(canGo) {
                        boolean writeStatus = mBluetoothLeService.writeOTABlock(mOadBuffer);
                        if(writeStatus) {
                            canGo = false;
                        }
                    }


                } else {
                    stopProgramming();
                    broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_HBSERVICE_NULL);
                }
            } catch (final NullPointerException e) {
                Log.e(TAG,"something wrong");
                stopProgramming();
                broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_NULL_POINTER);
                Log.e(TAG,e.toString());
            }

        } else {
            // Every block is done: log the time elapsed since startProgramming and end.
            currentTime = System.currentTimeMillis();

            Log.i(TAG, "OTADone time = "+ (currentTime - startTime));
            stopProgramming();

        }

    }

    /**
     * Acts only while programming: 1 advances to the next block and allows a write, 2 allows the
     * same block to be written again, other values are ignored.
     */
    public static void setBlockIndex(int index) {
        if (mProgramming) {
            try
            {

                if (index == 1) {

                    mLock.lock();
                    try {
                        canGo = true;
                        mProgInfo.iBlocks++;
                        mProgInfo.iBytes += OAD_BLOCK_SIZE;
                    } finally {
                        mLock.unlock();
                    }
                } else if (index ==2) {
                    mLock.lock();
                    try {
                        canGo = true;
                    } finally {
                        mLock.unlock();
                    }
                }
            } catch (final NullPointerException e) {
                Log.e(TAG,e.toString());
            }



        }
    }

    /**
     * Same percentage as programBlock, from the current counters.
     */
    public static int getOTAProgress() {

        short curProgress = (short)((mProgInfo.iBlocks * 100) / mProgInfo.nBlocks);
        return  curProgress;
    }

    /**
     * Send loop that runs until mProgramming is cleared. Each pass sleeps 10 ms, then, once canOTA
     * is set, calls programBlock up to four times with a DelayTimer pause after each, lowering
     * DelayTimer by one per call toward sleepTime. Without canOTA a pass only counts waitNotify;
     * more than 300 such passes in a row stop the transfer with ERRO_OTA_WIRTE_IDENTFY.
     */
    private static class OadTask implements Runnable {
        @Override
        public void run() {

            while (mProgramming) {
                try
                {
                    Thread.sleep(10);
                }
                catch (final InterruptedException e)
                {
                    e.printStackTrace();
                }
                for(int i=0; ( (i<4) & mProgramming); )
                {
                    if (canOTA) {
                        waitNotify = 0;
                        mLock.lock();
                        try
                        {

                            programBlock();
                        }
                        finally
                        {
                            mLock.unlock();
                        }
                        i++;
                        if(DelayTimer>sleepTime)
                            DelayTimer--;
                        try
                        {
                            Thread.sleep(DelayTimer);
                        }
                        catch (final InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }else {
                        waitNotify++;
                        break;
                    }
                }
                if(waitNotify > 300) {
                    stopProgramming();
                    broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_WIRTE_IDENTFY);
                    Log.e(TAG, "ERRO_OTA_WIRTE_IDENTFY");
                }
            }
        }
    }

    /**
     * Clearing mProgramming ends OadTask at its next check, and clearing canOTA makes a later run
     * wait for a fresh block 0 request. Block counters are left as they are.
     */
    public static void stopProgramming() {
        Log.i(TAG,"stopProgramming");
        LastOTAProgress = 0;
        waitNotify = 0;
        mProgramming = false;
        canOTA = false;
    }

    /**
     * Sends the percent as the "progress" extra; nothing is sent without a service.
     */
    private static void broadcastOTAProgress( int progress ){

        final Intent otaIntent = new Intent( HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES);
        otaIntent.putExtra("progress", progress);
        if(mBluetoothLeService != null) {
            mBluetoothLeService.sendBroadcast(otaIntent);

        }else {
            Log.e(TAG,"mBluetoothLeService NULL");
        }
    }

    /**
     * Sends the code as the "erroCode" extra; nothing is sent without a service.
     */
    public static void broadcastOTAErrocode( int errocode ){

        final Intent otaErrorIntent = new Intent( HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED);
        otaErrorIntent.putExtra("erroCode", errocode);
        if(mBluetoothLeService != null) {
            mBluetoothLeService.sendBroadcast(otaErrorIntent);

        }else {
            Log.e(TAG,"mBluetoothLeService NULL");
        }
    }

}

/*
 * Records stereo audio from a USB device through native libraries. startRecording picks the first
 * device that UsbManager lists and gets permission, either directly or through a broadcast handled
 * by the receiver. openDevice then passes the connection's file descriptor and bus/address to
 * native open() and starts a thread that calls native process() until it fails or is interrupted.
 * The native layer delivers interleaved PCM to the static receive(), which splits it into stereo,
 * left and right buffers and hands them to the listener each time the stereo buffer fills. onError
 * carries status codes: 0 for progress, -1 already recording, -2 open failed, -3 no device, -4
 * permission denied. The listener, buffers and buffer size are static, so every instance shares
 * them.
 */
package com.brirerix.speech;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.utils.MyLog;

import java.util.HashMap;
import java.util.Iterator;

public class UsbAudioRecord {

    private static final String TAG = "UsbAudioRecorder";

    private Context mContext;
    private UsbManager mUsbManager;
    private PendingIntent mPendingIntent;
    private static final String ACTION_USB_DEVICE_PERMISSION = "com.brirerix.uac.action.USB_PERMISSION";
    private static boolean mLibraryLoaded = false;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    /**
     * Static so the static receive() callback can reach it; set in each startRecording and cleared
     * by release().
     */
    private static RecordListener mRecordListener = null;
    /**
     * True only from a successful native open until release() or the end of the processing thread;
     * stays false while permission is pending.
     */
    private boolean mWorking = false;
    /**
     * 2048 bytes, the stereo chunk size passed to onRecord unless a larger size is given.
     */
    private static final int DEFAULT_BUFFER_SIZE = 32 * 64;
    private static int mBufferSizeInBytes = DEFAULT_BUFFER_SIZE;
    private static byte[] mStereoBuffer = null;
    private static byte[] mLeftBuffer = null;
    private static byte[] mRightBuffer = null;
    private static int mStereoBufferIndex = 0;
    private static int mLeftBufferIndex = 0;
    private static int mRightBufferIndex = 0;
    private Thread mProcessThread = null;

    public interface RecordListener {
        void onRecord(byte[] stereoBytes, byte[] leftBytes, byte[] rightBytes);

        void onError(int errno, String error);

        void onRelease();
    }

    static {
        if (!mLibraryLoaded) {
            System.loadLibrary("usb100");
            System.loadLibrary("uac");
            mLibraryLoaded = true;
        }
    }

    public UsbAudioRecord(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_DEVICE_PERMISSION), 0);
    }

    public UsbAudioRecord(Context context, int bufferSizeInBytes) {
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_DEVICE_PERMISSION), 0);
        if (bufferSizeInBytes > DEFAULT_BUFFER_SIZE) {
            // Only sizes above 2048 are used, rounded down to a multiple of 64: 5000 becomes 4992.
            // A multiple of 4 lets the stereo index, which steps by 4, land exactly on the size in
            // receive(). The field is static, so this changes the size for other instances too.
            mBufferSizeInBytes = bufferSizeInBytes / 64 * 64;
        }
    }

    public void startRecording(RecordListener listener) {
        if (mWorking) {
            if (mRecordListener != null) {
                mRecordListener.onError(-1, "It's already recorded, please stop recording first!");
            }
            return;
        }
        // A released recording's thread may still be ending; it must not close this one's device
        // and receiver.
        if (mProcessThread != null) {
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Registered before permission is requested, so the permission reply and detach broadcasts
        // are caught; each failure path below unregisters it again.
        register();
        mRecordListener = listener;
        UsbDevice device = null;
        HashMap<String, UsbDevice> usbList = mUsbManager.getDeviceList();
        Iterator<String> iterator = usbList.keySet().iterator();
        while (iterator.hasNext()) {
            String deviceName = iterator.next();
            // Only the first map entry is taken, and HashMap order is unspecified, so with several
            // devices the choice is not fixed.
            device = usbList.get(deviceName);
            break;
        }
        if (device != null) {
            if (mUsbManager.hasPermission(device)) {
                Log.e(TAG, "已有权限, 直接打开设备");
                openDevice(device);
            } else {
                Log.e(TAG, "没有权限, 申请打开设备");
                // Opening continues in mUsbBroadcastReceiver when the permission result arrives.
                mUsbManager.requestPermission(device, mPendingIntent);
            }
        } else {
            unregister();
            if (mRecordListener != null) {
                mRecordListener.onError(-3, "No usb audio device was found!");
            }
        }
    }

    public void release() {
        if (mWorking) {
            // This only signals the thread. It stops after its current process() call returns,
            // then calls exit(), unregisters and closes the connection itself.
            mProcessThread.interrupt();
            mWorking = false;
            if (mRecordListener != null) {
                // onRelease fires before the thread finishes cleanup; clearing the listener makes
                // receive() drop any later data.
                mRecordListener.onRelease();
            }
            mRecordListener = null;
        }
    }

    /**
     * Open usb device
     *
     * @param device USB 设备
     * @return 是否打开成功
     */
    private boolean openDevice(UsbDevice device) {
        // Buffers and indexes are reset before the processing thread can deliver data to
        // receive().
        mStereoBufferIndex = 0;
        mStereoBuffer = new byte[mBufferSizeInBytes];
        mLeftBufferIndex = 0;
        // Left and right each take 2 of every 4 stereo bytes, so they fill exactly when the stereo
        // buffer does: 2048 stereo bytes give 1024 each.
        mLeftBuffer = new byte[mBufferSizeInBytes / 2];
        mRightBufferIndex = 0;
        mRightBuffer = new byte[mBufferSizeInBytes / 2];
        mUsbDeviceConnection = mUsbManager.openDevice(device);
        // No connection (device gone or access refused) is reported as -2 below.
        int deviceFd = mUsbDeviceConnection != null ? mUsbDeviceConnection.getFileDescriptor() : -1;
        int busNum = 0;
        int devAddr = 0;
        String deviceName = device.getDeviceName();
        String pDeviceName[] = deviceName.split("/");
        // Android USB device names end in bus and address: /dev/bus/usb/001/002 gives busNum 1 and
        // devAddr 2.
        busNum = Integer.parseInt(pDeviceName[pDeviceName.length - 2]);
        devAddr = Integer.parseInt(pDeviceName[pDeviceName.length - 1]);
        Log.e(TAG, "USB类型: " + device.toString());
        // Native open returns 0 on success; it is only called when a connection exists.
        if (mUsbDeviceConnection != null && open(device.getVendorId(), device.getProductId(), busNum, devAddr, deviceFd, device.getDeviceName()) == 0) {
            mWorking = true;
            mProcessThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MyLog.e(TAG, "usb start record: " + mWorking);
                    // Thread.interrupted() clears the flag while checking it; any non-zero
                    // process() result also ends the loop.
                    while (!Thread.interrupted()) {
                        int result = process();
                        if (result != 0) {
                            MyLog.e(TAG, "uac handle event err " + result);
                            break;
                        }
                    }
                    // Cleared first so startRecording accepts a new start; that start then joins
                    // this thread before registering again.
                    mWorking = false;
                    exit();
                    unregister();
                    if (mUsbDeviceConnection != null) {
                        mUsbDeviceConnection.close();
                        mUsbDeviceConnection = null;
                    }
                    MyLog.e(TAG, "handle event thread exit.");
                }
            });
            mProcessThread.start();
            if (mRecordListener != null) {
                // Code 0 reports progress, not a failure.
                mRecordListener.onError(0, "Open usb device success!");
            }
            return true;
        } else {
            unregister();
            if (mRecordListener != null) {
                mRecordListener.onError(-2, "Open usb device error!");
            }
            return false;
        }
    }

    private BroadcastReceiver mUsbBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_DEVICE_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            if (mRecordListener != null) {
                                mRecordListener.onError(0, "USB device request permission is successful!");
                            }
                            openDevice(device);
                        }
                    } else {
                        Log.e(TAG, "USB 设备请求权限失败！");
                        unregister();
                        if (mRecordListener != null) {
                            mRecordListener.onError(-4, "USB device request permission failed!");
                        }
                    }
                }
            }
            // Any detach broadcast calls release(), without comparing the detached device to the
            // open one; release() does nothing when not working.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (mRecordListener != null) {
                    mRecordListener.onError(0, "USB device detached!");
                }
                release();
            }
        }
    };

    // 由 native 层回调，将交错的双声道 PCM 拆分为左右声道
    private static void receive(byte[] buffer) {
        // Read once: release() on another thread may null mRecordListener during the loop.
        RecordListener listener = mRecordListener;
        if (listener != null) {
            // 4 bytes per frame: bytes 0-1 are the left sample and 2-3 the right; bytes beyond a
            // multiple of 4 are ignored.
            int length = buffer.length / 4;
            for (int pos = 0; pos < length; pos++) {
                mLeftBuffer[mLeftBufferIndex++] = buffer[pos * 4 + 0];
                mLeftBuffer[mLeftBufferIndex++] = buffer[pos * 4 + 1];
                mRightBuffer[mRightBufferIndex++] = buffer[pos * 4 + 2];
                mRightBuffer[mRightBufferIndex++] = buffer[pos * 4 + 3];
                mStereoBuffer[mStereoBufferIndex++] = buffer[pos * 4 + 0];
                mStereoBuffer[mStereoBufferIndex++] = buffer[pos * 4 + 1];
                mStereoBuffer[mStereoBufferIndex++] = buffer[pos * 4 + 2];
                mStereoBuffer[mStereoBufferIndex++] = buffer[pos * 4 + 3];
                if (mStereoBufferIndex == mBufferSizeInBytes) {
                    mLeftBufferIndex = 0;
                    mRightBufferIndex = 0;
                    mStereoBufferIndex = 0;
                    // Indexes are reset before the call, and afterward the same arrays are
                    // refilled from index 0, so a listener that keeps them past onRecord sees them
                    // overwritten.
                    listener.onRecord(mStereoBuffer, mLeftBuffer, mRightBuffer);
                }
            }
        }
    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USB_DEVICE_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbBroadcastReceiver, intentFilter);
    }

    /**
     * Must follow a register(); Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private void unregister() {
        mContext.unregisterReceiver(mUsbBroadcastReceiver);
    }

    private native int open(int vid, int pid, int busNum, int devAddr, int deviceFd, String usbfs);

    private native void exit();

    /**
     * Returns 0 while the device keeps running; the processing thread stops on any other value.
     */
    private native int process();
}

/*
 * Watches for a USB device with one vendor/product pair, obtains permission to use it, and reports
 * through PalmUSBManagerListener. The constructor creates a random broadcast action for each
 * instance and registers a receiver. That receiver handles the permission action as well as device
 * attach and detach. initUSBPermission runs checkUSBPermission on a new thread, because it polls
 * the device list for about three seconds and may then block until the user answers the permission
 * request. The receiver releases that wait by counting down the shared latch, and destroyListener
 * unregisters it.
 */
package com.solderex.palmvein.usb.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class PalmUSBManager {
    private boolean mbRegisterFilter = false;
    private Context mContext;

    private final UsbManager usbManager;
    /**
     * Non-null only while a permission request awaits its answer; the receiver counts it down when
     * the permission broadcast arrives.
     */
    private CountDownLatch countDownLatchPermission = null;

    // 定义广播 所需的常量字符串
    private String ACTION_USB_PERMISSION;
    /**
     * Characters for the random action name, so each instance listens for its own permission
     * broadcast.
     */
    private final static String SOURCE_STRING =
            "0123456789-_abcdefghigklmnopqrstuvwxyzABCDEFGHIGKLMNOPQRSTUVWXYZ";
    private static final int DEFAULT_LENGTH = 16;

    private PalmUSBManagerListener palmUSBManagerListener =null;

    public PalmUSBManager(Context context, PalmUSBManagerListener palmUSBManagerListener ){
        if(context==null||palmUSBManagerListener==null){
            throw new NullPointerException("context or listener is null");
        }
        this.palmUSBManagerListener=palmUSBManagerListener;
        // Must be set before registerUSBPermissionReceiver below, which adds this action to the
        // filter.
        ACTION_USB_PERMISSION = this.createRandomString(SOURCE_STRING,DEFAULT_LENGTH);
        mContext = context;
        usbManager =(UsbManager) context.getSystemService(Context.USB_SERVICE);
        registerUSBPermissionReceiver();
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    private String createRandomString(String source, int length) {
        if(isNullOrEmpty(source)){
            // An empty source yields an empty string instead of failing on nextInt(0).
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            buffer.append(source.charAt(random.nextInt(source.length())));
        }
        return buffer.toString();
    }

    public boolean registerUSBPermissionReceiver(){
        boolean result=false;
        // Returns false without registering when there is no context or a receiver is already
        // registered, so repeated calls register only once.
        if(mContext==null || mbRegisterFilter){
            return result;
        }
        result=true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);//自定义的
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(usbMgrReceiver,filter);
        mbRegisterFilter = true;
        return result;
    }

    public void unRegisterUSBPermissionReceiver(){
        if( mContext == null || !mbRegisterFilter ){
            return;
        }
        mContext.unregisterReceiver(usbMgrReceiver);
        mbRegisterFilter = false;
    }

    private  BroadcastReceiver usbMgrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The permission broadcast carries no decision here; it only wakes the waiting thread,
            // which then asks hasPermission itself.
            if(ACTION_USB_PERMISSION.equals(action)){
                if(countDownLatchPermission!=null){
                    countDownLatchPermission.countDown();
                }
            }else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Attach and detach events for any other device are ignored.
                if(device.getProductId() == 4097 && device.getVendorId() == 31109){
                    palmUSBManagerListener.onUSBArrived();
                }
            }else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device.getProductId() == 4097 && device.getVendorId() == 31109){
                    palmUSBManagerListener.onUSBRemoved();
                }
            }
        }
    };

    /**
     * return 0 Access to Authorization, -1 Not found,
     * -2 Unauthorized
     */
    private int checkUSBPermission(){
        long t1 = System.currentTimeMillis();
        UsbDevice deviceFind = null;
        long approximateTime = 3000; // ms
        // Polls in a tight loop until the device appears or more than 3000 ms pass. For example, a
        // device listed 500 ms in ends the loop at once.
        while(System.currentTimeMillis() - t1 <= approximateTime && deviceFind == null ){
            HashMap<String,UsbDevice> list = usbManager.getDeviceList();
            for(UsbDevice device : list.values()){
                int findVendorID = device.getVendorId();
                int findProductID = device.getProductId();
                // vendorID=31109,productID=4097
                if( findVendorID == 31109 && findProductID ==  4097){
                    deviceFind = device;
                    break;
                }
            }
        }
        if(deviceFind == null){
            return -1;  // Not find USB
        }else if(!usbManager.hasPermission(deviceFind)){
            // The latch is created before the request, so the broadcast cannot arrive before
            // anyone waits on it. A request still waiting for its answer shares its latch, so one
            // answer releases every waiting thread.
            CountDownLatch latch;
            synchronized (this) {
                if (countDownLatchPermission == null) {
                    countDownLatchPermission = new CountDownLatch(1);
                }
                latch = countDownLatchPermission;
            }
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            PendingIntent pendingIntent = null;
            // API 31 and later require a mutability flag on PendingIntent, so FLAG_IMMUTABLE is
            // used there; older releases use FLAG_ONE_SHOT.
            if(Build.VERSION.SDK_INT >= 31 ){
                pendingIntent = PendingIntent.getBroadcast(mContext,0,intent,
                        PendingIntent.FLAG_IMMUTABLE);
            }else{
                pendingIntent = PendingIntent.getBroadcast(mContext,0,intent,
                        PendingIntent.FLAG_ONE_SHOT);
            }
            //request Permission
            usbManager.requestPermission(deviceFind,pendingIntent);
            try {
                // Blocks with no timeout until the broadcast arrives. An interrupt is printed and
                // then falls through to the permission check.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                // A later request may already wait on a new latch; that one stays.
                if (countDownLatchPermission == latch) {
                    countDownLatchPermission = null;
                }
            }
            // Checks again because the user may have denied the request; a denial returns -2.
            if(deviceFind==null || !usbManager.hasPermission(deviceFind)){
                return -2;
            }
        }
        // Also reached directly when permission was already held, in which case no request is
        // made.
        return 0;
    }

    /**
     * Get Auth
     */
    public void initUSBPermission(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = checkUSBPermission();
                // The listener is called on this background thread, not on the thread that called
                // initUSBPermission.
                palmUSBManagerListener.onCheckPermission(result);
            }
        }).start();
    }

    public void destroyListener(){
        // The instance can register again later through registerUSBPermissionReceiver.
        unRegisterUSBPermissionReceiver();
    }
}

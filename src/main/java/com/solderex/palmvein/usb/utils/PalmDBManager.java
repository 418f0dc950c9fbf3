/*
 * Keeps enrolled palm templates in memory as one packed byte array of fixed 8192-byte records.
 * customizeIdList holds the id of each record at the same position, and tmpl_num counts the
 * records. Adds and removals rebuild the array, the list and the count together, so record i
 * occupies bytes i*8192 up to (i+1)*8192. One shared instance is reached through getInstance.
 */
package com.solderex.palmvein.usb.utils;

import com.solderex.palmvein.util.ByteUtil;

import java.util.ArrayList;

public class PalmDBManager {
    public ArrayList<String> customizeIdList = new ArrayList<>();
    int tmpl_num;
    byte[] Tmpls;
    static volatile PalmDBManager palmControl;

    public boolean needInit(){
        // True before the first add and after clearPalmDataMemory, since both leave the id list
        // empty.
        return customizeIdList==null||customizeIdList.size()==0;
    }


    public static PalmDBManager getInstance(){
        if (palmControl==null){
            synchronized (PalmDBManager.class){
                if (palmControl==null){
                    palmControl=new PalmDBManager();
                }
            }
        }
        return palmControl;
    }
    private PalmDBManager(){

    }


    /**
     * palmData must hold at least 8192 bytes; only the first 8192 are kept. On the first add a
     * shorter buffer is copied whole, and the rest stays zero.
     */
    public void addPalmDataToMemory(String customizeId,byte[] palmData){
        byte[] currentTmpls;
        if (tmpl_num==0){
            currentTmpls=new byte[8192];
            System.arraycopy(palmData,0,currentTmpls,0,Math.min(palmData.length,8192));
        } else {
            // Grows by copying. With 3 records, the old 24576 bytes are copied and the new record
            // lands at offset 24576 of a 32768-byte array.
            currentTmpls=new byte[(tmpl_num+1)*8192];
            System.arraycopy(Tmpls,0,currentTmpls,0,Tmpls.length);
            System.arraycopy(palmData,0,currentTmpls,Tmpls.length,8192);
        }
        Tmpls=currentTmpls;
        tmpl_num++;
        customizeIdList.add(customizeId);
    }


    /**
     * index must be below tmpl_num and palmData must hold at least 8192 bytes, or arraycopy
     * throws.
     */
    public void updatePalmDataToMemory(int index,byte[] palmData){
        System.arraycopy(palmData,0,Tmpls,index*8192,8192);
    }

    public void updatePalmDataToMemory(String customizeId,byte[] palmData){
        // Overwrites the first record with this id; an unknown id changes nothing.
        int index=customizeIdList.indexOf(customizeId);
        if (index>=0){
            System.arraycopy(palmData,0,Tmpls,index*8192,8192);
        }
    }

    public String getId(int index) {
        String result = null;
        // Out-of-range indexes, including negative ones, return null instead of throwing.
        if(index>=0 && index < customizeIdList.size()){
            result = customizeIdList.get(index);
        }
        return result;
    }

    public boolean removePalmDataFromMemory(String customizeId){
        int index=customizeIdList.lastIndexOf(customizeId);
        boolean result=false;
        if (index>=0){
            result=true;
            byte[] currentTmpls=new byte[8192*(tmpl_num-1)];
            // A middle record is dropped by joining the slice before it with the slice after it
            // into a buffer one record shorter.
            if (index>0&&index<tmpl_num-1){
                byte[] b0=ByteUtil.cutByteArray(Tmpls,0,index*8192);
                byte[] b1=ByteUtil.cutByteArray(Tmpls,(index+1)*8192,(tmpl_num-1-index)*8192);
                System.arraycopy(b0,0,currentTmpls,0,b0.length);
                System.arraycopy(b1,0,currentTmpls,b0.length,b1.length);
            }else if (index==0){
                currentTmpls=ByteUtil.cutByteArray(Tmpls,8192,8192*(tmpl_num-1));
            }else {
                currentTmpls=ByteUtil.cutByteArray(Tmpls,0,8192*(tmpl_num-1));
            }
            Tmpls=currentTmpls;
            // Drops the id at the same index as the removed bytes, so ids and records stay aligned
            // when ids repeat.
            customizeIdList.remove(index);
            tmpl_num--;
        }
        return result;
    }

    public byte[] searchPalmDataFromMemory(String customizeId){
        byte[] b=null;
        // Like removal, lookup uses the last record with this id, while updates and hasCustomID
        // use the first.
        int index=customizeIdList.lastIndexOf(customizeId);
        if (index>=0){
            b= ByteUtil.cutByteArray(Tmpls,index*8192,8192);
        }
        return b;
    }

    public int hasCustomID(String customizeId){
        // Returns -1 when the id is absent.
        return customizeIdList.indexOf(customizeId);
    }

    public void clearPalmDataMemory(){
        customizeIdList.clear();
        tmpl_num=0;
        Tmpls=null;
    }


    public int getTmpl_num() {
        return tmpl_num;
    }

    public byte[] getTmpls() {
        // Returns the internal array itself. It is null before any add and after
        // clearPalmDataMemory.
        return Tmpls;
    }
}

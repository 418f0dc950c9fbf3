package com.solderex.palmvein;

import android.content.Context;
import android.util.Log;

import com.solderex.palmvein.bean.PalmIndex;
import com.solderex.palmvein.callback.IdentifyListener;
import com.solderex.palmvein.service.bean.ServiceMsg;
import com.solderex.palmvein.usb.utils.PalmDBManager;
import com.solderex.palmvein.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Template cache pool: the 8192-byte vein templates live in PalmDBManager, the 2048-byte index of
 * each beside it here, and the whole pool is kept in one file of the app's files folder.
 */
public class IndexPoolManager {
    private static final String TAG = "IndexPoolManager";
    /**
     * Pool file: an int count, then per palm its token (writeUTF), 2048 index bytes and 8192
     * template bytes.
     */
    private static final String POOL_FILE = "palm_pool.dat";
    /**
     * Volatile so that the double-checked lock in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile IndexPoolManager instance;

    /**
     * Maps each token to its 2048-byte index. The keys must match the ids in PalmDBManager,
     * because save() looks indexes up by those ids.
     */
    private final Map<String, byte[]> indexes = new HashMap<>();
    private File poolFile;
    private ExecutorService verifyPool;
    private int threadCount;

    private IndexPoolManager() {
    }

    public static IndexPoolManager getInstance() {
        if (instance == null) {
            synchronized (IndexPoolManager.class) {
                if (instance == null) {
                    instance = new IndexPoolManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the verify thread count from the chip type and loads the pool file into a cleared
     * PalmDBManager; calling it again reloads from the files folder.
     */
    public synchronized void initCachePool(Context context, SDPVUnifiedAPI.ChipType chipType) {
        switch (chipType) {
            case RK3399:
            case RK3568:
                // These chips get four verify threads and every other chip gets two.
                threadCount = 4;
                break;
            default:
                threadCount = 2;
                break;
        }
        // The old executor takes no new work, and tasks already running on it still finish.
        if (verifyPool != null) {
            verifyPool.shutdown();
        }
        // Daemon threads, so an idle verify pool never keeps the process alive.
        verifyPool = Executors.newFixedThreadPool(threadCount, runnable -> {
            Thread thread = new Thread(runnable, "palm-verify");
            thread.setDaemon(true);
            return thread;
        });

        // Cleared before loading so that a reload does not add the same tokens twice.
        PalmDBManager.getInstance().clearPalmDataMemory();
        indexes.clear();
        poolFile = new File(context.getFilesDir(), POOL_FILE);
        if (!poolFile.exists()) {
            // With no file the pool is empty. poolFile is already set, so the first save creates
            // the file.
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(poolFile)))) {
            // If the file is short or corrupt, loading stops at the failing entry and the entries
            // read before it stay loaded.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String token = in.readUTF();
                byte[] index = new byte[2048];
                byte[] template = new byte[8192];
                in.readFully(index);
                in.readFully(template);
                PalmDBManager.getInstance().addPalmDataToMemory(token, template);
                indexes.put(token, index);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to load palm pool", e);
        }
    }

    /**
     * Stores a 10240-byte template under a new unique token and returns it, or null when it
     * could not be saved.
     */
    public synchronized String insertPalm(byte[] allTmpl) {
        String token;
        do {
            // Draws again in the unlikely case that the token is already taken.
            token = UUID.randomUUID().toString();
        } while (indexes.containsKey(token));
        return insertPalm(allTmpl, token);
    }

    /**
     * Stores a 10240-byte template under the token; returns null when the token is taken or the
     * pool could not be saved.
     */
    public synchronized String insertPalm(byte[] allTmpl, String token) {
        if (indexes.containsKey(token)) {
            return null;
        }
        // Bytes 0 to 2047 are the index and bytes 2048 to 10239 the template. An array shorter
        // than 10240 bytes throws.
        PalmDBManager.getInstance().addPalmDataToMemory(token, ByteUtil.cutByteArray(allTmpl, 2048, 8192));
        indexes.put(token, ByteUtil.cutByteArray(allTmpl, 0, 2048));
        // If the save fails, both memory entries are rolled back so that memory matches the file
        // on disk.
        if (!save()) {
            PalmDBManager.getInstance().removePalmDataFromMemory(token);
            indexes.remove(token);
            return null;
        }
        return token;
    }

    /**
     * Replaces the index and template of a stored token; false when the token is unknown or the
     * pool could not be saved.
     */
    public synchronized boolean updatePalm(PalmIndex palmIndex) {
        if (!indexes.containsKey(palmIndex.getToken())) {
            return false;
        }
        PalmDBManager.getInstance().updatePalmDataToMemory(palmIndex.getToken(), palmIndex.getPalmTemple());
        // Cloned, so a later change to the caller's array does not alter the stored index.
        indexes.put(palmIndex.getToken(), palmIndex.getIndexData().clone());
        // Unlike insertPalm, a failed save here leaves the new data in memory.
        return save();
    }

    public synchronized boolean removePalm(String token) {
        // An unknown token gives null, and then nothing is changed or saved.
        if (indexes.remove(token) == null) {
            return false;
        }
        PalmDBManager.getInstance().removePalmDataFromMemory(token);
        return save();
    }

    /**
     * Returns the 10240 bytes (index then template) stored under the token, or null.
     */
    public synchronized byte[] queryPalmData(String token) {
        byte[] index = indexes.get(token);
        if (index == null) {
            return null;
        }
        byte[] data = new byte[10240];
        System.arraycopy(index, 0, data, 0, 2048);
        // Same layout as insertPalm's input: the index at offset 0 and the template at 2048, 2048
        // + 8192 = 10240 bytes.
        System.arraycopy(PalmDBManager.getInstance().searchPalmDataFromMemory(token), 0, data, 2048, 8192);
        return data;
    }

    public synchronized String[] queryPalmIds() {
        // Ids come back in PalmDBManager's order, the same order save() writes.
        return PalmDBManager.getInstance().customizeIdList.toArray(new String[0]);
    }

    public synchronized void cleanPalm() {
        PalmDBManager.getInstance().clearPalmDataMemory();
        indexes.clear();
        save();
    }

    public synchronized int getTotalCount() {
        return PalmDBManager.getInstance().getTmpl_num();
    }

    /**
     * Compares the 4096-byte feature with every stored template on the verify threads, then
     * reports once, before returning: code 0 with the first matching token found, or -2050 and
     * no token.
     */
    public void MultiplyThreadVerify(byte[] index512, byte[] feature4096, IdentifyListener listener) {
        String[] tokens;
        byte[][] templates;
        ExecutorService pool;
        int workers;
        // A snapshot taken under the lock, so changes to the pool during the comparison do not
        // disturb it.
        synchronized (this) {
            PalmDBManager db = PalmDBManager.getInstance();
            tokens = db.customizeIdList.toArray(new String[0]);
            templates = new byte[tokens.length][];
            for (int i = 0; i < tokens.length; i++) {
                // Template i starts at i * 8192 in the flat array, so the third one starts at
                // 16384.
                templates[i] = ByteUtil.cutByteArray(db.getTmpls(), i * 8192, 8192);
            }
            pool = verifyPool;
            workers = threadCount;
        }

        AtomicReference<String> match = new AtomicReference<>();
        List<Callable<Void>> tasks = new ArrayList<>(workers);
        for (int w = 0; w < workers; w++) {
            final int first = w;
            // Worker w takes templates w, w + workers, w + 2 * workers, ... and stops once any
            // worker has found a match.
            tasks.add(() -> {
                // With 10 templates and 4 workers, worker 1 checks templates 1, 5 and 9.
                for (int i = first; i < templates.length && match.get() == null; i += workers) {
                    ServiceMsg<?> msg = SDPVUnifiedAPI.getInstance().getService().identifyFeature(feature4096, templates[i], 1);
                    if (msg.getResultCode() == 0) {
                        // Only the first match sticks; matches found later by other workers are
                        // ignored.
                        match.compareAndSet(null, tokens[i]);
                    }
                }
                return null;
            });
        }
        try {
            // invokeAll waits for every task, so the listener runs only after all workers have
            // stopped.
            pool.invokeAll(tasks);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Any match found before the interrupt is still reported.
            Thread.currentThread().interrupt();
        }

        String token = match.get();
        if (token != null) {
            listener.identifyResult(0, new ServiceMsg<Void>(0).getMessageTip(), token);
        } else {
            // An empty pool or an interrupted run also ends here when no match was set.
            listener.identifyResult(-2050, new ServiceMsg<Void>(-2050).getMessageTip(), null);
        }
    }

    /**
     * Writes the whole pool to a temporary file and renames it over the pool file.
     */
    private boolean save() {
        if (poolFile == null) {
            return false;
        }
        // The pool is written to a separate file, so a failed write leaves the existing pool file
        // whole.
        File tmp = new File(poolFile.getPath() + ".tmp");
        PalmDBManager db = PalmDBManager.getInstance();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            // Count and order come from PalmDBManager and match the order in which initCachePool
            // reads the entries back.
            out.writeInt(db.getTmpl_num());
            for (int i = 0; i < db.getTmpl_num(); i++) {
                String token = db.getId(i);
                out.writeUTF(token);
                out.write(indexes.get(token));
                out.write(db.getTmpls(), i * 8192, 8192);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to save palm pool", e);
            return false;
        }
        // When the rename fails this returns false, which callers treat as a failed save.
        return tmp.renameTo(poolFile);
    }
}

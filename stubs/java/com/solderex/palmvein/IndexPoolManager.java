// Stand-in for the vendor's IndexPoolManager (the palm-vein SDK's 1:N template pool): the
// templates are kept in memory and written to a file in the app's files directory on every change.
package com.solderex.palmvein;

import android.content.Context;

import com.solderex.palmvein.bean.PalmIndex;
import com.solderex.palmvein.callback.IdentifyListener;
import com.solderex.palmvein.service.SDPVServiceAPI;
import com.solderex.palmvein.service.bean.IdentifyFeatureResult;
import com.solderex.palmvein.service.bean.ServiceMsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The 1:N template pool: mixed templates (2048-byte deep template + 20480-byte traditional
 * template = 22528 bytes) by token. initCachePool loads the pool from {@code palm_pool.dat} in the
 * files directory, and every change is written back there, so enrolled palms survive a restart.
 * Before initCachePool the pool is empty and refuses changes.
 */
public class IndexPoolManager {

    private static final String POOL_FILE = "palm_pool.dat";
    private static final int POOL_FILE_MAGIC = 0x50504F4C;
    private static final int DEEP_SIZE = 2048;
    private static final int TRADITION_SIZE = 20480;
    private static final int TEMPLATE_SIZE = DEEP_SIZE + TRADITION_SIZE;

    private static IndexPoolManager instance;

    /**
     * Templates by token, in insertion order.
     */
    private final Map<String, byte[]> palms = new LinkedHashMap<>();

    /**
     * The file the pool is kept in; null until initCachePool.
     */
    private File poolFile;

    private IndexPoolManager() {
    }

    public static synchronized IndexPoolManager getInstance() {
        if (instance == null)
            instance = new IndexPoolManager();
        return instance;
    }

    /**
     * Loads the pool from the files directory of context; a missing or unreadable file gives an
     * empty pool.
     *
     * @param context  the application context
     * @param chipType the CPU the vendor tuned its comparison threads for (not used here: one
     *                 worker thread compares)
     */
    public synchronized void initCachePool(Context context, SDPVUnifiedAPI.ChipType chipType) {
        poolFile = new File(context.getFilesDir(), POOL_FILE);
        palms.clear();
        if (!poolFile.exists())
            return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(poolFile)))) {
            if (in.readInt() != POOL_FILE_MAGIC)
                return;
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String token = in.readUTF();
                byte[] template = new byte[TEMPLATE_SIZE];
                in.readFully(template);
                palms.put(token, template);
            }
        } catch (IOException e) {
            e.printStackTrace();
            palms.clear();
        }
    }

    /**
     * Inserts a template under a new random token.
     *
     * @param template 22528-byte mixed template
     * @return the token, or null on failure
     */
    public String insertPalm(byte[] template) {
        return insertPalm(template, UUID.randomUUID().toString());
    }

    /**
     * Inserts a template under the given token.
     *
     * @param template 22528-byte mixed template
     * @param token    the token to store it under
     * @return the token, or null when the pool is not initialised, the template has the wrong
     * size, the token is already in use or the pool file cannot be written
     */
    public synchronized String insertPalm(byte[] template, String token) {
        if (poolFile == null || template == null || template.length != TEMPLATE_SIZE || token == null
                || palms.containsKey(token))
            return null;
        palms.put(token, template.clone());
        if (!save()) {
            palms.remove(token);
            return null;
        }
        return token;
    }

    /**
     * Replaces the template of an existing token with the entry's deep and traditional parts.
     *
     * @return false when the token is unknown, a part has the wrong size or the file cannot be
     * written
     */
    public synchronized boolean updatePalm(PalmIndex palmIndex) {
        byte[] old = palms.get(palmIndex.getToken());
        if (old == null || palmIndex.getIndexData() == null || palmIndex.getIndexData().length != DEEP_SIZE
                || palmIndex.getPalmTemple() == null || palmIndex.getPalmTemple().length != TRADITION_SIZE)
            return false;
        byte[] template = new byte[TEMPLATE_SIZE];
        System.arraycopy(palmIndex.getIndexData(), 0, template, 0, DEEP_SIZE);
        System.arraycopy(palmIndex.getPalmTemple(), 0, template, DEEP_SIZE, TRADITION_SIZE);
        palms.put(palmIndex.getToken(), template);
        if (!save()) {
            palms.put(palmIndex.getToken(), old);
            return false;
        }
        return true;
    }

    /**
     * @return true when the token was in the pool and the pool file was written
     */
    public synchronized boolean removePalm(String token) {
        byte[] old = palms.remove(token);
        if (old == null)
            return false;
        if (!save()) {
            palms.put(token, old);
            return false;
        }
        return true;
    }

    /**
     * @return a copy of the token's 22528-byte template, or null when the token is unknown
     */
    public synchronized byte[] queryPalmData(String token) {
        byte[] template = palms.get(token);
        return template == null ? null : template.clone();
    }

    /**
     * @return all tokens, in insertion order
     */
    public synchronized String[] queryPalmIds() {
        return palms.keySet().toArray(new String[0]);
    }

    /**
     * Removes every template.
     */
    public synchronized void cleanPalm() {
        palms.clear();
        save();
    }

    /**
     * @return the number of templates; 0 before initCachePool
     */
    public synchronized int getTotalCount() {
        return palms.size();
    }

    /**
     * Searches the pool on a worker thread: the traditional probe is compared with each
     * template's traditional part by the service's identifyFeature (the rule of 1:1 comparison),
     * and the callback gets 0 with the token of the highest-scoring match, or, with a null token,
     * -2050 when nothing matched (the first other error code when a comparison failed).
     *
     * @param deepFeature      512-byte deep probe (not used by the comparison)
     * @param traditionFeature 4096-byte traditional probe
     * @param callback         receives the result on the worker thread
     */
    public void MultiplyThreadVerify(byte[] deepFeature, byte[] traditionFeature, IdentifyListener callback) {
        final List<Map.Entry<String, byte[]>> entries;
        synchronized (this) {
            entries = new ArrayList<>(palms.entrySet());
        }
        new Thread(() -> {
            SDPVServiceAPI service = SDPVUnifiedAPI.getInstance().getService();
            String bestToken = null;
            int bestScore = -1;
            int error = 0;
            for (Map.Entry<String, byte[]> entry : entries) {
                byte[] tradition = Arrays.copyOfRange(entry.getValue(), DEEP_SIZE, TEMPLATE_SIZE);
                ServiceMsg<IdentifyFeatureResult> result = service.identifyFeature(traditionFeature, tradition, 1);
                if (result.resultCode == 0) {
                    int score = result.getData().getIndexMatch()[1];
                    if (score > bestScore) {
                        bestScore = score;
                        bestToken = entry.getKey();
                    }
                } else if (result.resultCode != -2050 && error == 0) {
                    error = result.resultCode;
                }
            }
            int code = bestToken != null ? 0 : (error != 0 ? error : -2050);
            callback.identifyResult(code, new ServiceMsg<Void>(code).getMessageTip(), bestToken);
        }, "palm-pool-verify").start();
    }

    /**
     * Writes the pool to its file through a temporary file.
     *
     * @return false when not initialised or the file cannot be written
     */
    private boolean save() {
        if (poolFile == null)
            return false;
        File temporary = new File(poolFile.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            out.writeInt(POOL_FILE_MAGIC);
            out.writeInt(palms.size());
            for (Map.Entry<String, byte[]> entry : palms.entrySet()) {
                out.writeUTF(entry.getKey());
                out.write(entry.getValue());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return temporary.renameTo(poolFile);
    }
}

/*
 * Keeps an in-memory map from string keys to integer counts and persists the whole map to one file
 * with Java serialization. load(path) records the path and, if the file exists, replaces the map
 * with the one read from it. After that, putCount writes the whole map back through save on every
 * change. Until a non-empty path has been recorded, save returns false and changes stay in memory
 * only.
 */
package tw.com.renberio.mebookv3;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import tw.com.ralvotra.utility.FileUtils;

public class CounterStore {

    public CounterStore() {
        counts = new HashMap<>();
    }

    /**
     * Shared instance created when the class loads; the public constructor still allows separate
     * instances, each with its own map and path.
     */
    private static CounterStore instance = new CounterStore();

    public static CounterStore getInstance() {
        return instance;
    }

    private HashMap<String, Integer> counts;
    private String filePath;

    /**
     * A key that was never stored reads as 0, so callers cannot tell a missing key from a stored
     * zero.
     */
    public int getCount(String key) {
        if (counts == null) {
            return 0;
        }

        Integer count = counts.get(key);
        if (count == null) {
            return 0;
        }

        return count;
    }

    public void putCount(String key, int count) {
        if (counts == null) {
            return;
        }

        counts.put(key, count);
        // The result of save is ignored, so a failed write leaves the new value in memory only.
        this.save();
    }

    public boolean save() {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        if (counts == null) {
            return false;
        }

        boolean res = false;
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(counts);
            objectOutputStream.close();
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    public boolean load(String path) {
        // The path is kept even when the file does not exist yet, so the first later save creates
        // the file there.
        filePath = path;

        if (!FileUtils.fileExists(path)) {
            return false;
        }

        boolean res = false;
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            objectInputStream = new ObjectInputStream(fileInputStream);
            try {
                // If reading fails, the map already in memory is kept and false is returned.
                counts = (HashMap<String, Integer>) objectInputStream.readObject();
                res = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                objectInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }
}

package meldevel.gateway.util;

import com.meldevel.util.FileUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import meldevel.gateway.commons.SequenceManager;

/**
 * Values are handed out from memory. The file holds only the upper bound of the reserved block and
 * is rewritten once per CACHE_SIZE units.
 */
public class FileSequenceManager implements SequenceManager {

    private final int CACHE_SIZE = 20;

    private File mflSequenceFile = null;
    private long mlIncrementAmount = 1;

    private AtomicLong cachedValue = null;
    private AtomicLong currentValue = null;

    private Lock lock = new ReentrantLock();

    public FileSequenceManager(String strFileName, long lInitialValue, long lIncrementAmount) throws Exception {
        init(strFileName, lInitialValue, lIncrementAmount);
    }

    public void init(String strFileName, long lInitialValue, long lIncrementAmount) throws Exception {
        mflSequenceFile = new File(strFileName);

        String content = null;
        try {
            content = FileUtil.readSmallFile(mflSequenceFile).trim();
        } catch (Exception ex) {
        }
        long value;
        try {
            value = Long.parseLong(content);
        } catch (Exception ex) {
            // A missing or unparseable file starts the sequence at lInitialValue. The file is
            // written with it, as the first reservation reads it back.
            value = lInitialValue;
            mflSequenceFile.getAbsoluteFile().getParentFile().mkdirs();
            FileUtil.writeSmallFile(mflSequenceFile, String.valueOf(value));
        }

        cachedValue = new AtomicLong(value);
        currentValue = new AtomicLong(value);
        mlIncrementAmount = lIncrementAmount;
    }

    public long nextValue() throws Exception {

        return getSequenceValue();
    }

    public long getSequenceValue() throws Exception {
        // getAndAdd returns the value before adding. Only a caller that crosses the bound takes
        // the lock.
        long value = currentValue.getAndAdd(mlIncrementAmount);
        // reserve the next block of values in the file once the cached block is used up
        if (currentValue.get() > cachedValue.get()) {
            lock.lock();
            try {
                // Checked again under the lock because another thread may already have reserved
                // the next block.
                if (currentValue.get() > cachedValue.get()) {
                    String content;
                    try {
                        content = FileUtil.readSmallFile(mflSequenceFile).trim();
                    } catch (Exception ex) {
                        throw new Exception("File " + mflSequenceFile.getName() + " is not found or incorrect");
                    }
                    long fileValue;
                    try {
                        fileValue = Long.parseLong(content);
                    } catch (Exception ex) {
                        throw new Exception("File " + mflSequenceFile.getName() + " is not found or incorrect");
                    }
                    // If the file differs from the cached bound, numbering continues from the file
                    // value.
                    if (fileValue != cachedValue.get()) {
                        currentValue.set(fileValue + mlIncrementAmount);
                        cachedValue.set(fileValue);
                    }

                    // Reserves CACHE_SIZE units, not increments, or up to the next value when a
                    // step is larger. Example: file 100, step 1: first call returns 100, writes
                    // 120, and 101..120 follow before the next write.
                    cachedValue.addAndGet(Math.max(CACHE_SIZE, currentValue.get() - cachedValue.get()));
                    FileUtil.writeSmallFile(mflSequenceFile, cachedValue.toString());
                }
            } finally {
                lock.unlock();
            }
        }
        return value;
    }
}

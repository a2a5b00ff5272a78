package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one object per class in the SDK's folder, so it outlives the process.
 */
public class SdkSerialize {

    /**
     * Stores the object in place of the one stored before for its class.
     */
    public static void serialize(Serializable object) {
        File file = file(object.getClass());
        SdkFileIO.mkdirsIfNeed(file.getParentFile());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            AlLog.e(e, "serialize %s failed", file);
        }
    }

    /**
     * The object last stored for the class, or null when none is stored or it cannot be read.
     */
    public static <T> T deserialize(Class<T> type) {
        File file = file(type);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return type.cast(in.readObject());
        } catch (Exception e) {
            AlLog.e(e, "deserialize %s failed", file);
            return null;
        }
    }

    private static File file(Class<?> type) {
        return new File(new File(AlContext.options().mainDir(), "serialize"), type.getName());
    }
}

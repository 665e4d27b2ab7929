package com.welmetix.welmetix.internal;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object (e.g. a list) into Base64 text that can be kept in preferences,
 * and back.
 */
public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        // close flushes the stream's buffered data. Reading the bytes before it could give a
        // truncated object.
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    // Null for null or empty text.
    public static Object deserialize(String str) throws IOException {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            // Text that is not valid Base64 throws IllegalArgumentException. A stored class that
            // no longer exists throws ClassNotFoundException.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            // Both are wrapped, so callers handle a single IOException type.
            throw new IOException(e);
        }
    }
}

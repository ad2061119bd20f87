/*
 * Turns a Serializable object into Java serialization bytes and back, using object streams over
 * in-memory byte arrays. Any exception thrown in either direction, including a failed close, is
 * rethrown wrapped in a RuntimeException, so callers handle no checked exceptions.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ClassSerializer<T extends Serializable> {

    public byte[] toBytes(T object) {
        ObjectOutput out = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            return bos.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public T fromBytes(byte[] bytes) {
        ObjectInput in = null;
        ByteArrayInputStream bis = null;
        try {
            // A null array fails here, and the NullPointerException is wrapped like any other
            // error.
            bis = new ByteArrayInputStream(bytes);
            in = new ObjectInputStream(bis);
            // The cast is unchecked: bytes that hold a different type cause a ClassCastException
            // where the caller uses the value, not inside this method.
            return (T) in.readObject();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}

/*
 * Turns any Serializable object into a String with Java object serialization, and back. Bytes
 * become text through ISO-8859-1, where each byte value 0–255 maps to exactly one char, so
 * deserialize recovers the same bytes that serialize wrote.
 */
package app.welvinor.com.welvinor24.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serialazer {

    public static String  serialize(Object obj) {
        String iso = "";
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            out = new ObjectOutputStream(byteOut);
            out.reset();
            out.writeObject(obj);
            out.flush();
            // Any failure above, such as a non-serializable object, leaves iso at its initial
            // empty value, because this assignment is the last step.
            iso = byteOut.toString("ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return iso;
    }


    /**
     * Returns null on any failure: malformed or empty input, a null string, or an object that is
     * not a tClass, since cast throws and the catch swallows it.
     */
    public static<T> T deserialize(String iso, Class<T> tClass) {
        ObjectInputStream in = null;
        T result = null;
        try {
            byte[] buff = iso.getBytes("ISO-8859-1");
            ByteArrayInputStream byteIn = new ByteArrayInputStream(buff);
            in = new ObjectInputStream(byteIn);
            result = tClass.cast(in.readObject());



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }


        return result;
    }
}

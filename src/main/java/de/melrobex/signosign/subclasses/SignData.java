/*
 * Holds one sampled point (x, y, p, timestamp) as a serializable value. It also provides static
 * helpers that convert any serializable object to a byte array and back with Java serialization,
 * logging failures and returning null.
 */
package de.melrobex.signosign.subclasses;

import android.content.Context;

import de.melrobex.signosign.helperclasses.AndroidFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SignData implements Serializable {

  /**
   * Kept fixed so bytes written earlier stay readable; changing it makes readObject on them fail
   * with InvalidClassException, an IOException, and deserializeObject then returns null.
   */
  private static final long serialVersionUID = 5023514775478815215L;
  private int x = 0;
  private int y = 0;
  private int p = 0;
  private long timestamp = 0;

  public SignData(int xin, int yin, int pin, long timeStamp) {
    setX(xin);
    setY(yin);
    setP(pin);
    setTimestamp(timeStamp);
  }

  /**
   * buffer must be a byte array, such as one returned by serializeObject; a missing class or an IO
   * error is logged and gives null.
   */
  public static Object deserializeObject(Serializable buffer, Context context) {
    Object result = new Object();
    try {
      ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream((byte[])buffer));
      result = objectInputStream.readObject();
      objectInputStream.close();
    } catch (ClassNotFoundException e) {
      AndroidFunctions.writeLogFile("deserializeObject", "class not found error:" + e.getMessage(), AndroidFunctions.MessageType.Error, context);
      return null;
    } catch (IOException e) {
      AndroidFunctions.writeLogFile("deserializeObject", "io error:" + e.getMessage(), AndroidFunctions.MessageType.Error, context);
      return null;
    }

    return result;
  }

  public static byte[] serializeObject(Object obj, Context context) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutput out;
    try {
      out = new ObjectOutputStream(bos);
      out.writeObject(obj);
      // Closing flushes the object stream into bos before toByteArray is called; a
      // non-serializable object raises NotSerializableException, which is logged and gives null.
      out.close();
    } catch (IOException e) {
      AndroidFunctions.writeLogFile("serializeObject", e.getMessage(), AndroidFunctions.MessageType.Error, context);
      return null;
    }
    byte[] buf = bos.toByteArray();
    return buf;
  }

  public int getP() {
    return p;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public void setP(int p) {
    this.p = p;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void setY(int y) {
    this.y = y;
  }
}

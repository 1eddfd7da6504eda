/*
 * Looks up static fields of android.R$styleable by name through reflection and keeps each result
 * in a shared map, so a repeated name skips reflection. getInt and getIntArray build on getObject
 * and fall back to 0 or an empty array when the field is missing or holds another type.
 */
package se.evrato.widget;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper methods to pull values from the `android.R.styleable' class.
 */
public class AndroidStylable {

  private static final Map<String, Object> sCached = new HashMap<String, Object>();
  private static Class<?> sStylable = null;
  
  public static final Object getObject(final String name) {
    Object ret = null;
    if (sCached.containsKey(name)) {
      ret = sCached.get(name);
    } else {
      try {
        Class clazz = null;
        if (sStylable != null) {
          clazz = sStylable;
        } else {
          clazz = Class.forName("android.R$styleable");
          sStylable = clazz;
        }
        final Field field = clazz.getField(name);
        field.setAccessible(true);
        ret = field.get(clazz);
      } catch(Exception e) {}
      sCached.put(name, ret);
    }
    return ret;
  }
  
  public static final int getInt(final String name) {
    final Object value = AndroidStylable.getObject(name);
    return ((value != null) && (value instanceof Integer)) ? (Integer) value : 0;
  }
  
  public static final int[] getIntArray(final String name) {
    Object value = AndroidStylable.getObject(name);
    if ((value != null) && (value instanceof int[])) {
      value = (int[]) value;
    } else {
      value = new int[]{};
    }
    return (int[]) value;
  }
}

/*
 * Reflection helpers that turn arbitrary objects into flat "name=value" text, nested maps and
 * lists, or indented trees, look up values along a dotted field path, and pick the largest numeric
 * entry of a collection or map. Each class's usable fields are collected once into the shared
 * static cache, which objectToString, objectToMap, objectToMap2 and getFieldValue all fill and
 * read. The text form recurses between the three-argument valueOfObject and the two objectToString
 * overloads. The structured form recurses between the two-argument valueOfObject and objectToMap.
 * getPathFieldValue walks paths through getFieldValue, whose results are already converted by
 * valueOfObject, so later path steps read the keys that objectToMap builds.
 */
package meldevel.gateway.thread;

import com.meldevel.util.StringUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ObjectUtil {
    /**
     * Maps a class to its declared instance fields, leaving out statics and names starting with
     * "__", each made accessible. It holds only getDeclaredFields, so inherited fields are never
     * listed. Entries are added lazily and never removed.
     */
    private static Map<Class, List<Field>> cacheFields = new HashMap<Class, List<Field>>();

    /**
     * iIndex picks the column: from each inner list of a collection, or 0 for map keys and 1 for
     * map values. Anything other than a Collection or Map throws.
     */
    public static String maxOf(Object list, int iIndex) throws Exception {
        // A null source yields null rather than throwing.
        if (list == null) {
            return null;
        }
        if (list instanceof Collection) {
            // The chosen column is copied into a new list so the private maxOf can compare plain
            // items.
            Collection listData = new ArrayList();
            Collection<Object> col = (Collection) list;

            for (Object obj : col) {
                if (obj instanceof Collection) {
                    // Each row contributes its iIndex-th item, so a list of rows is treated as a
                    // table column.
                    listData.add(((List) obj).get(iIndex));
                } else {
                    // A scalar row has only column 0, so any higher column throws.
                    if (iIndex > 0) {
                        throw new ArrayIndexOutOfBoundsException(iIndex);
                    }
                    listData.add(obj);
                }
            }

            return maxOf(listData);
        } else if (list instanceof Map) {
            // A map has two columns, keys (0) and values (1).
            if (iIndex > 1) {
                throw new ArrayIndexOutOfBoundsException(iIndex);
            }
            Collection set = null;
            if (iIndex == 0) {
                set = ((Map) list).keySet();
            } else if (iIndex == 1) {
                set = ((Map) list).values();
            }
            return maxOf(set);
        }

        // Any other input type is rejected, and the message names the simple class name.
        throw new Exception("Invalid object:" + list.getClass().getSimpleName());
    }

    /**
     * Compares items by numeric value but returns the item's own text. A "%" suffix divides by
     * 100, so "50%" counts as 0.5: it beats "0.4" but loses to "1". Text that does not parse stays
     * NaN. An empty collection returns "".
     */
    private static String maxOf(Collection set) {
        double max = Double.NaN;
        String resVal = "";
        for (Object obj : set) {
            String value = obj.toString();
            double dvalue = Double.NaN;

            if (value.endsWith("%")) {
                String number = value.substring(0, value.length() - 1).trim();
                try {
                    dvalue = Double.parseDouble(number) / 100;
                } catch (NumberFormatException ex) {
                }
            } else {
                try {
                    dvalue = Double.parseDouble(value);
                } catch (NumberFormatException ex) {
                }
            }

            // While max is NaN the next item always replaces it, and a later NaN never wins
            // because max < NaN is false. For ["abc","3","7%"] the steps are: "abc" sets max to
            // NaN, "3" replaces it with 3, and 0.07 < 3, so the result is "3".
            if (Double.isNaN(max)) {
                max = dvalue;
                resVal = value;
            } else if (max < dvalue) {
                max = dvalue;
                resVal = value;
            }
        }
        return resVal;
    }

    /**
     * Flat text form: scalars become "prefix+f_name=value" and booleans print as 1/0. Map entries
     * become "prefix+f_name.key=value", and collection and array items are named as
     * objectToString(String, Object[]) names them. Any other type recurses with prefix
     * "prefix+f_name.", so nested fields read like "a.b.c=1". Null gives "" with no name at all.
     */
    public static String valueOfObject(String prefix, String f_name, Object obj) throws Exception {
        if (obj == null) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        // The class tests are exact matches, so subclasses of these types fall through to the
        // instanceof branches below.
        Class f_type = obj.getClass();

        if (f_type.equals(String.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(obj);
        } else if (f_type.equals(Integer.class) || f_type.equals(int.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(String.valueOf(obj));
        } else if (f_type.equals(Boolean.class) || f_type.equals(boolean.class)) {
            buf.append(prefix).append(f_name).append("=");
            // Booleans print as 1 or 0, not true or false.
            boolean b = (boolean) obj;
            buf.append(b ? "1" : "0");
        } else if (f_type.equals(Long.class) || f_type.equals(long.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(String.valueOf(obj));
        } else if (f_type.equals(Float.class) || f_type.equals(float.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(String.valueOf(obj));
        } else if (f_type.equals(Double.class) || f_type.equals(double.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(String.valueOf(obj));
        } else if (f_type.equals(Character.class) || f_type.equals(char.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(String.valueOf(obj));
        } else if (f_type.equals(Byte.class) || f_type.equals(byte.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(String.valueOf(obj));
        } else if (f_type.equals(Short.class) || f_type.equals(short.class)) {
            buf.append(prefix).append(f_name).append("=");
            buf.append(String.valueOf(obj));
        } else if ((obj instanceof Calendar) || (obj instanceof Date)) {
            // A new formatter is built on every call. The pattern uses the 12-hour "hh" field.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            buf.append(prefix).append(f_name).append("=");
            if (obj instanceof Calendar) {
                Calendar cal = (Calendar) obj;
                buf.append(df.format(cal.getTime()));
            } else {
                Date dt = (Date) obj;
                buf.append(df.format(dt));
            }
        } else if (obj instanceof Map) {
            for (Map.Entry e : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                // Each value is wrapped in a one-element array so objectToString names it
                // "prefix+f_name.key" with no index suffix. Entries are joined by commas.
                buf.append(objectToString(prefix + f_name + "." + e.getKey(), new Object[] {e.getValue()})).append(",");
            }
            // Drops the comma after the last entry. An empty map gives "".
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
        } else if (obj instanceof Collection) {
            // Collection items are named f_name, f_name[1], f_name[2]… by the array overload.
            return objectToString(prefix + f_name, ((Collection) obj).toArray());
        } else if (f_type.isArray()) {
            // Array.get boxes each element, which lets primitive arrays such as int[] go through
            // the same Object[] path.
            Object[] items = new Object[Array.getLength(obj)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(obj, i);
            }
            return objectToString(prefix + f_name, items);
        } else {
            // Any other type lists its own fields, with a trailing dot on the prefix, so nested
            // names read "a.b.c".
            return objectToString(prefix + f_name + ".", obj);
        }

        return buf.toString();
    }

    /**
     * Writes each item as name=value, joined by commas. A null item gives "name[i]=" with an empty
     * value. For name "a" and ["x","y"] the result is "a=x,a[1]=y".
     */
    public static String objectToString(String name, Object[] obj) throws Exception {
        StringBuilder buf = new StringBuilder();
        int iLen = obj.length;
        for (int i = 0; i < iLen; i++) {
            Object array_item = obj[i];

            String strIndex = "";
            // Item 0 gets no index suffix, so a one-item list reads exactly like a scalar.
            if (i > 0) {
                strIndex = "[" + i + "]";
            }

            if (array_item == null) {
                buf.append(name).append(strIndex).append("=");
            } else {
                // The prefix is empty because name already holds the full path.
                buf.append(valueOfObject("", name + strIndex, array_item));
            }

            buf.append(",");
        }
        // Removes the trailing comma. An empty array returns "".
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    /**
     * Lists every cached field of obj as prefix+fieldName=value, joined by commas. A null field
     * prints "prefix+name=" and a null obj gives "".
     */
    public static String objectToString(String prefix, Object obj) throws Exception {
        if (obj == null) {
            return "";
        }
        Class cls = obj.getClass();

        // On the first visit to a class this fills its cache entry. getFieldValue, objectToMap and
        // objectToMap2 do the same with an identical loop.
        if (!cacheFields.containsKey(cls)) {
            Field f[] = cls.getDeclaredFields();
            List<Field> lFields = new ArrayList<Field>();
            for (int i = 0; i < f.length; i++) {
                if (Modifier.isStatic(f[i].getModifiers())) {
                    f[i] = null;
                } else if (f[i].getName().startsWith("__")) {
                    f[i] = null;
                } else {
                    if (!f[i].isAccessible()) {
                        // Without this, f.get below would throw IllegalAccessException on private
                        // fields.
                        f[i].setAccessible(true);
                    }
                    lFields.add(f[i]);
                }
            }
            cacheFields.put(cls, lFields);
        }

        List<Field> lFields = cacheFields.get(cls);
        StringBuilder buf = new StringBuilder();

        for (Field f : lFields) {
            Object fieldValue = f.get(obj);
            if (fieldValue == null) {
                buf.append(prefix).append(f.getName()).append("=");
            } else {
                Class f_type = f.getType();
                // Arrays are detected by the field's declared type and expanded inline. Their
                // items are named field, field[1], field[2]… like the array overload.
                if (!f_type.isArray()) {
                    buf.append(valueOfObject(prefix, f.getName(), fieldValue));
                } else {
                    int iLen = Array.getLength(fieldValue);
                    for (int i = 0; i < iLen; i++) {
                        Object array_item = Array.get(fieldValue, i);

                        String strIndex = "";
                        if (i > 0) {
                            strIndex = "[" + i + "]";
                        }


                        if (array_item == null) {
                            buf.append(prefix).append(f.getName()).append(strIndex).append("=");
                        } else {
                            buf.append(valueOfObject(prefix, f.getName() + strIndex, array_item));
                        }

                        buf.append(",");
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                }
            }
            buf.append(",");
        }
        // Removes the separator after the last field.
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    /**
     * Structured counterpart of the text form. Scalars and StackTraceElement are returned
     * unchanged and Calendar becomes formatted text. Maps become a LinkedHashMap keyed "name.key",
     * collections and arrays become ArrayLists of converted items, and other objects become
     * objectToMap results. Null gives "" rather than null.
     */
    public static Object valueOfObject(String name, Object obj) throws Exception {
        if (obj == null) {
            return "";
        }
        Class f_type = obj.getClass();

        if (f_type.equals(String.class)) {
            return obj;
        } else if (f_type.equals(Integer.class) || f_type.equals(int.class)) {
            return obj;
        } else if (f_type.equals(Boolean.class) || f_type.equals(boolean.class)) {
            return obj;
        } else if (f_type.equals(Long.class) || f_type.equals(long.class)) {
            return obj;
        } else if (f_type.equals(Float.class) || f_type.equals(float.class)) {
            return obj;
        } else if (f_type.equals(Double.class) || f_type.equals(double.class)) {
            return obj;
        } else if (f_type.equals(Character.class) || f_type.equals(char.class)) {
            return obj;
        } else if (f_type.equals(Byte.class) || f_type.equals(byte.class)) {
            return obj;
        } else if (f_type.equals(Short.class) || f_type.equals(short.class)) {
            return obj;
        } else if (f_type.equals(StackTraceElement.class)) {
            return obj;
        } else if (obj instanceof Calendar) {
            Calendar cal = (Calendar) obj;
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            return df.format(cal.getTime());
        } else if (obj instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) obj;
            Map mapReturn = new LinkedHashMap();
            for (Map.Entry e : map.entrySet()) {
                // Only the outer key carries the prefix. The nested value is converted under the
                // raw key, so for name "m" and {a={b=1}} the result is {"m.a"={"a.b"=1}}.
                mapReturn.put(name + "." + e.getKey(), valueOfObject(String.valueOf(e.getKey()), e.getValue()));
            }
            return mapReturn;
        } else if (obj instanceof Collection) {
            Collection<Object> items = (Collection<Object>) obj;
            Collection col = new ArrayList();
            int i = 0;
            for (Object e : items) {
                // Items are named name[0], name[1]…, starting at 0, unlike the text form. The name
                // only shows up if the item is itself a map or object.
                col.add(valueOfObject(name + "[" + i + "]", e));
                i++;
            }
            return col;
        } else if (obj.getClass().isArray()) {
            Collection col = new ArrayList();
            int iLen = Array.getLength(obj);
            for (int i = 0; i < iLen; i++) {
                Object array_item = Array.get(obj, i);
                col.add(valueOfObject(name + "[" + i + "]", array_item));
            }
            return col;
        } else {
            return objectToMap(name, obj);
        }

    }

    /**
     * Same as valueOfObject, except that map entries and collection or array items go through the
     * text form and so become strings. Name "m" with {a=1} gives {"m.a"="m.a=1"}, and name "c"
     * with ["x"] gives ["c.0=x"].
     */
    public static Object valueOfObject2(String name, Object obj) throws Exception {
        if (obj == null) {
            return "";
        }
        Class f_type = obj.getClass();

        if (f_type.equals(String.class)) {
            return obj;
        } else if (f_type.equals(Integer.class) || f_type.equals(int.class)) {
            return obj;
        } else if (f_type.equals(Boolean.class) || f_type.equals(boolean.class)) {
            return obj;
        } else if (f_type.equals(Long.class) || f_type.equals(long.class)) {
            return obj;
        } else if (f_type.equals(Float.class) || f_type.equals(float.class)) {
            return obj;
        } else if (f_type.equals(Double.class) || f_type.equals(double.class)) {
            return obj;
        } else if (f_type.equals(Character.class) || f_type.equals(char.class)) {
            return obj;
        } else if (f_type.equals(Byte.class) || f_type.equals(byte.class)) {
            return obj;
        } else if (f_type.equals(Short.class) || f_type.equals(short.class)) {
            return obj;
        } else if (f_type.equals(StackTraceElement.class)) {
            return obj;
        } else if (obj instanceof Calendar) {
            Calendar cal = (Calendar) obj;
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            return df.format(cal.getTime());
        } else if (obj instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) obj;
            Map mapReturn = new LinkedHashMap();
            for (Map.Entry e : map.entrySet()) {
                mapReturn.put(
                        name + "." + e.getKey(),
                        valueOfObject(name + ".", String.valueOf(e.getKey()), e.getValue())
                );
            }
            return mapReturn;
        } else if (obj instanceof Collection) {
            Collection<Object> items = (Collection<Object>) obj;
            Collection col = new ArrayList();
            int i = 0;
            for (Object e : items) {
                col.add(valueOfObject(name + ".", String.valueOf(i), e));
                i++;
            }
            return col;
        } else if (obj.getClass().isArray()) {
            Collection col = new ArrayList();
            int iLen = Array.getLength(obj);
            for (int i = 0; i < iLen; i++) {
                Object array_item = Array.get(obj, i);
                col.add(valueOfObject(name + ".", String.valueOf(i), array_item));
            }
            return col;
        } else {
            // Plain objects still become structured maps through objectToMap.
            return objectToMap(name, obj);
        }

    }

    /**
     * Like objectToMap, but each non-null field value is rendered as text under the prefix
     * "name.".
     */
    public static Map objectToMap2(String name, Object obj) throws Exception {
        if (obj == null) {
            return null;
        }
        Class cls = obj.getClass();

        if (!cacheFields.containsKey(cls)) {
            Field f[] = cls.getDeclaredFields();
            List<Field> lFields = new ArrayList<Field>();
            for (int i = 0; i < f.length; i++) {
                if (Modifier.isStatic(f[i].getModifiers())) {
                    f[i] = null;
                } else if (f[i].getName().startsWith("__")) {
                    f[i] = null;
                } else {
                    if (!f[i].isAccessible()) {
                        f[i].setAccessible(true);
                    }
                    lFields.add(f[i]);
                }
            }
            cacheFields.put(cls, lFields);
        }

        List<Field> lFields = cacheFields.get(cls);
        Map mapReturn = new LinkedHashMap();
        for (Field f : lFields) {
            String rName = name;
            // For a class with a single field the key is just name. So name "p" and one field x=5
            // give {"p"="p.x=5"}.
            if (lFields.size() > 1) {
                rName = name + "." + f.getName();
            }

            Object fieldValue = f.get(obj);
            if (fieldValue == null) {
                // Null fields stay in the map with a null value, unlike the text form.
                mapReturn.put(rName, null);
            } else {
                mapReturn.put(rName, valueOfObject(name + ".", f.getName(), fieldValue));
            }
        }
        return mapReturn;
    }

    /**
     * Builds a LinkedHashMap in cached field order, with keys "name.field" and values converted by
     * valueOfObject. A null obj returns null.
     */
    public static Map objectToMap(String name, Object obj) throws Exception {
        if (obj == null) {
            return null;
        }
        Class cls = obj.getClass();

        if (!cacheFields.containsKey(cls)) {
            Field f[] = cls.getDeclaredFields();
            List<Field> lFields = new ArrayList<Field>();
            for (int i = 0; i < f.length; i++) {
                if (Modifier.isStatic(f[i].getModifiers())) {
                    f[i] = null;
                } else if (f[i].getName().startsWith("__")) {
                    f[i] = null;
                } else {
                    if (!f[i].isAccessible()) {
                        f[i].setAccessible(true);
                    }
                    lFields.add(f[i]);
                }
            }
            cacheFields.put(cls, lFields);
        }

        List<Field> lFields = cacheFields.get(cls);
        Map mapReturn = new LinkedHashMap();
        for (Field f : lFields) {
            String rName = name;
            // With exactly one field the field name is not appended, so the key collapses to name.
            if (lFields.size() > 1) {
                rName = name + "." + f.getName();
            }

            Object fieldValue = f.get(obj);
            if (fieldValue == null) {
                mapReturn.put(rName, null);
            } else {
                // The key is also passed down as the name for nested conversion, so deeper keys
                // extend it. Tracing "p" → field addr → field city gives "p.addr.city" when each
                // class has more than one field.
                mapReturn.put(rName, valueOfObject(rName, fieldValue));
            }
        }
        return mapReturn;
    }

    /**
     * Returns the integer between the first "[" and the first "]", so "items[2]" gives 2. Without
     * brackets it returns -1, and non-numeric text throws NumberFormatException.
     */
    private static int getIndex(String str) throws Exception {
        int s = str.indexOf("[");
        int e = str.indexOf("]");
        if (s >= 0 && e >= 0) {
            return Integer.parseInt(str.substring(s + 1, e));
        }

        return -1;
    }

    /**
     * Returns the text before the first "[", so "items[2]" gives "items".
     */
    private static String getFieldName(String str) throws Exception {
        int s = str.indexOf("[");
        if (s >= 0) {
            return str.substring(0, s);
        }

        return str;
    }

    /**
     * Follows a dotted path from obj, one segment at a time. A segment may carry an index such as
     * "list[1]". A null reached midway returns null.
     */
    public static Object getPathFieldValue(String path, Object obj) throws Exception {
        if (obj == null) {
            return null;
        }

        if (path == null || path.equals("")) {
            // A null or empty path returns the whole object converted by valueOfObject.
            return valueOfObject(path, obj);
        }

        String[] paths = StringUtil.toStringArray(path, ".");

        Object currentObject = obj;
        String parent = "";
        for (int i = 0; i < paths.length; i++) {
            //Kiem tra xem doi tuong hien tai co bang null hay khong?
            if (currentObject == null) {
                return null;
            }

            // parent collects the earlier segments. After the first step the current value is an
            // objectToMap result whose keys carry that prefix, so for "a.b" the second lookup asks
            // the map for "a.b".
            if (i == 1) {
                parent = paths[0] + ".";
            } else if (i > 1) {
                parent += paths[i - 1] + ".";
            }

            //Lay ten truong va gia tri tuong ung
            currentObject = getFieldValue(parent + getFieldName(paths[i]), currentObject);

            // When the value is a map and the segment has an index, the map is searched again
            // using the whole segment text, brackets included.
            if (currentObject instanceof Map) {
                int index = getIndex(paths[i]);
                if (index < 0) {
                    // Without an index the value stays current for the next segment.
                    continue;
                }
                currentObject = ((Map) currentObject).get(paths[i]);
            } else if (currentObject != null
                    && (currentObject instanceof Collection || currentObject.getClass().isArray())) {
                int index = getIndex(paths[i]);

                if (index < 0) {
                    continue;
                }

                if (currentObject instanceof Collection) {
                    // Collections become arrays so that one Array.get call covers both. An index
                    // past the end throws ArrayIndexOutOfBoundsException.
                    currentObject = ((Collection) currentObject).toArray();
                }
                //Neu doi tuong hien tai la mang thi tim phan tu tai vi tri index
                currentObject = Array.get(currentObject, index);
            }
        }
        return currentObject;
    }

    /**
     * A map is read by key and yields null when the key is missing. For other objects the cached
     * fields are searched by exact name, and a found value comes back converted by valueOfObject
     * under that field name.
     */
    public static Object getFieldValue(String f_name, Object obj) throws Exception {
        if (obj == null) {
            return null;
        }

        if (obj instanceof Map) {
            return ((Map) obj).get(f_name);
        } else {
            Class cls = obj.getClass();

            if (!cacheFields.containsKey(cls)) {
                Field f[] = cls.getDeclaredFields();
                List<Field> lFields = new ArrayList<Field>();
                for (int i = 0; i < f.length; i++) {
                    if (Modifier.isStatic(f[i].getModifiers())) {
                        f[i] = null;
                    } else if (f[i].getName().startsWith("__")) {
                        f[i] = null;
                    } else {
                        if (!f[i].isAccessible()) {
                            f[i].setAccessible(true);
                        }
                        lFields.add(f[i]);
                    }
                }
                cacheFields.put(cls, lFields);
            }

            List<Field> lFields = cacheFields.get(cls);

            for (Field f : lFields) {
                if (!f.getName().equals(f_name)) {
                    continue;
                }

                Object fieldValue = f.get(obj);
                if (fieldValue == null) {
                    return null;
                } else {
                    return valueOfObject(f.getName(), fieldValue);
                }
            }
        }
        // Reached only for non-map objects with no matching cached field, which includes static
        // fields and names starting with "__".
        throw new Exception("Field " + f_name + " not found");
    }

    /**
     * Repeats item ilevel times, so pad("  ", 3) gives six spaces. Zero or a negative level gives
     * "".
     */
    public static String pad(String item, int ilevel) {
        if (ilevel <= 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        int i = ilevel;
        while (i-- > 0) {
            buf.append(item);
        }
        return buf.toString();
    }

    /**
     * Reshapes query-style rows, judging them all by the first row. Rows of two become a key→value
     * map. Rows of one are unwrapped in place, and a single such row becomes a scalar: [[5]] gives
     * 5 and [[1],[2]] gives [1,2]. Empty input, non-Vector rows and rows wider than two are
     * returned unchanged.
     */
    public static Object normalizeVector(Vector vt) {
        if (vt.size() <= 0) {
            return vt;
        }

        Object obj = vt.get(0);

        if (!(obj instanceof Vector)) {
            return vt;
        }

        if (((Vector) obj).size() > 1) {
            if (((Vector) obj).size() == 2) {
                return convertKVVector2Map(vt);
            } else {
                return vt;
            }
        } else {
            for (int i = 0; i < vt.size(); i++) {
                Vector vtRow = (Vector) vt.get(i);
                // Overwrites the caller's vector, so the argument itself is changed.
                vt.set(i, vtRow.get(0));
            }

            if (vt.size() == 1) {
                return vt.get(0);
            }
            return vt;
        }
    }

    /**
     * Column 0 of each row is the key and column 1 the value. With a duplicate key the last value
     * wins but keeps the first key's position.
     */
    public static Map convertKVVector2Map(Collection vt) {
        Map mapReturn = new LinkedHashMap();
        for (Vector row : (Collection<Vector>) vt) {
            mapReturn.put(row.get(0), row.get(1));
        }
        return mapReturn;
    }

    /**
     * Renders obj as an indented tree. Each line is pad(indent, level) plus name, then separator
     * and value for scalars; map entries and list items start with eor one level deeper. ("m",
     * {a=1}, "  ", 0, "=", "\n") gives "m\n  a=1". Null shows only the name and separator.
     */
    public static String formatObject(Object name, Object obj, String indent, int level, String separator, String eor) {
        StringBuffer buf = new StringBuffer();
        buf.append(pad(indent, level));
        buf.append(name);
        if (obj == null) {
            buf.append(separator);
            return buf.toString();
        }

        Class f_type = obj.getClass();

        if (f_type.equals(String.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (f_type.equals(Integer.class) || f_type.equals(int.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (f_type.equals(Boolean.class) || f_type.equals(boolean.class)) {
            boolean b = (boolean) obj;
            buf.append(separator);
            buf.append(b ? "1" : "0");
        } else if (f_type.equals(Long.class) || f_type.equals(long.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (f_type.equals(Float.class) || f_type.equals(float.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (f_type.equals(Double.class) || f_type.equals(double.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (f_type.equals(Character.class) || f_type.equals(char.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (f_type.equals(Byte.class) || f_type.equals(byte.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (f_type.equals(Short.class) || f_type.equals(short.class)) {
            buf.append(separator);
            buf.append(obj);
        } else if (obj instanceof Calendar) {
            Calendar cal = (Calendar) obj;
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            buf.append(separator);
            buf.append(df.format(cal.getTime()));
        } else if (obj instanceof Map) {
            for (Map.Entry e : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                // eor is written before each child rather than after, so the result never ends
                // with eor.
                buf.append(eor);

                buf.append(formatObject(e.getKey(), e.getValue(), indent, level + 1, separator, eor));
            }
        } else if (f_type.isArray() || (obj instanceof Collection)) {
            if (obj instanceof Collection) {
                // Collections are turned into arrays so that one Array loop handles both.
                obj = ((Collection) obj).toArray();
            }

            int iLen = Array.getLength(obj);
            for (int i = 0; i < iLen; i++) {
                buf.append(eor);

                Object item = Array.get(obj, i);

                if (item instanceof StackTraceElement) {
                    StackTraceElement s = (StackTraceElement) item;

                    // Stack frames print as their own text with an empty name and separator.
                    buf.append(formatObject("", s.toString(), indent, level + 1, "", eor));
                } else {
                    // Items are numbered from 1, as name[1], name[2]…, unlike the text form.
                    buf.append(formatObject(name + "[" + (i + 1) + "]", item, indent, level + 1, separator, eor));
                }
            }

        } else {
            // Date and any other type not matched above print through toString, with no
            // reflection.
            buf.append(separator);
            buf.append(obj.toString());
        }
        return buf.toString();
    }
}

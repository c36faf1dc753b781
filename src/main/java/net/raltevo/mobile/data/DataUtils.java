/*
 * Converts between JSON text, maps and typed objects. Jackson, through one shared ObjectMapper,
 * reads and writes typed objects and lists, while Gson parses JSON into maps. mapToObject and
 * mapToObjects turn maps into typed objects by writing them as JSON and reading that back.
 * Conversion errors are logged and give null, or an empty list for list conversions.
 */
package net.raltevo.mobile.data;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUtils {

    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * The map is written as JSON and read back as toClass, so its keys must match the properties
     * Jackson expects for that class.
     */
    public static <T> T mapToObject(Map map, Class toClass) {
        return jsonToObject(objectToJson(map), toClass);
    }

    public static <T extends List> T mapToObjects(List<Map> maps, Class toClass) {
        return jsonToObjects(objectToJson(maps), toClass);
    }

    /**
     * A new Gson is made on each call; the anonymous TypeToken subclass passes the HashMap target
     * type to it.
     */
    public static <K, V> Map<K, V> jsonToMap(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<HashMap<K, V>>() {
        }.getType());
    }

    public static List<Map> jsonToMapList(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<List<HashMap>>() {
        }.getType());
    }

    /**
     * Reads fields declared on the object's own class, not inherited ones, then calls each
     * declared method whose name starts with "get". A getter result overwrites a field with the
     * same key. Methods needing arguments, or any failing access, throw and are skipped silently.
     * Example: getName gives "Name", passed to FormatUtils.decapitalize for the key.
     */
    public static Map toMap(Object object) {
        Map<String, Object> map = new HashMap<>();

        //declared fields
        for (Field field : object.getClass().getDeclaredFields()) {
            field.setAccessible(true); // Needed if field is private
            try {
                Object val = field.get(object);
                String key = field.getName();
                map.put(key, val);
            } catch (Exception ex) {
            }
        }

        //getters
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (method.getName().startsWith("get")) {
                method.setAccessible(true); // if method is private
                try {
                    Object val = method.invoke(object);
                    String key = method.getName().substring(3);
                    key = FormatUtils.decapitalize(key);
                    map.put(key, val);
                } catch (Exception ex) {
                }
            }
        }

        return map;
    }

    /**
     * Returns null when the map fails ValidatorUtils.isTrue. The cast to T is unchecked, so a
     * wrong type fails at the caller's assignment.
     */
    public static <T> T get(Map map, Object key) {
        return ValidatorUtils.isTrue(map) ? (T) map.get(key) : null;
    }

    public static String objectToJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception ex) {
            Log.d("Error", ex.getMessage());
            return null;
        }
    }

    public static <T> T jsonToObject(String json) {
        try {
            TypeReference<T> typeReference = new TypeReference<T>() {
            };
            return mapper.readValue(json, typeReference);
        } catch (Exception ex) {
            Log.d("Error", ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null for input failing isJsonValid, and also for a parse error, which is logged.
     */
    public static <T> T jsonToObject(String json, Class toClass) {
        try {
            return ValidatorUtils.isJsonValid(json) ? (T) mapper.readValue(json, toClass) : null;
        } catch (Exception ex) {
            Log.d("Error", ex.getMessage());
            return null;
        }
    }

    /**
     * Builds a List-of-objectClass type so Jackson creates objectClass elements rather than maps.
     * Invalid JSON or a parse error yields an empty ArrayList instead of null.
     */
    public static <T extends List> T jsonToObjects(String json, Class objectClass) {
        try {
            if (ValidatorUtils.isJsonValid(json)) {
                CollectionType collectionType = mapper.getTypeFactory().constructCollectionType(List.class, objectClass);
                return (T) mapper.readValue(json, collectionType);
            }
            return (T) new ArrayList();
        } catch (Exception ex) {
            Log.d("Error", ex.getMessage());
            return (T) new ArrayList<>();
        }
    }


    /**
     * Uses Java serialization, so object must be Serializable; otherwise null is returned.
     */
    public static byte[] objectToByte(Object object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // Flushed before toByteArray so data buffered by the object stream ends up in the
            // returned bytes.
            out.flush();

            return bos.toByteArray();
        } catch (Exception ex) {
            Log.d("objectToByte Error", ex.getMessage());
            return null;
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
    }
}

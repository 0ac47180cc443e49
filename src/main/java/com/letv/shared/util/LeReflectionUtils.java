package com.letv.shared.util;

import java.lang.reflect.Field;

/**
 * Reads and writes fields that a class keeps to itself.
 */
public class LeReflectionUtils {

    /**
     * The field's value, or null when the field is missing or can't be read.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        try {
            return findField(target.getClass(), fieldName).get(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static void setFieldValue(Object target, String fieldName, Object value) {
        try {
            findField(target.getClass(), fieldName).set(target, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
        }
    }

    private static Field findField(Class<?> cls, String fieldName) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 到父类里找
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}

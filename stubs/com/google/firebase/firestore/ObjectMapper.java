/*
 * Stand-in helper for Firebase Firestore (not served by any registry): maps a document's fields
 * onto a model class for DocumentSnapshot.toObject.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fills a new instance (no-argument constructor) field by field: a public setter named after the
 * field first, else a public field of that name; fields the class lacks are skipped. Numbers are
 * narrowed or widened to the property's type, maps become nested model objects.
 */
final class ObjectMapper {

    private ObjectMapper() {
    }

    static <T> T toObject(Map<String, Object> fields, Class<T> type) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor", e);
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            setProperty(object, entry.getKey(), entry.getValue());
        }
        return object;
    }

    private static void setProperty(Object object, String name, Object value) {
        if (name.isEmpty()) {
            return;
        }
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (Method method : object.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    method.invoke(object, convert(value, method.getGenericParameterTypes()[0], name));
                    return;
                }
            }
            Field field = object.getClass().getField(name);
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(object, convert(value, field.getGenericType(), name));
            }
        } catch (NoSuchFieldException e) {
            // Not a property of the class: skipped.
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not set property " + name, e);
        }
    }

    private static Object convert(Object value, Type type, String name) {
        Class<?> target = rawClass(type);
        if (value == null) {
            if (target.isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. Null for primitive " + name);
            }
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (target == int.class || target == Integer.class) {
                return number.intValue();
            }
            if (target == long.class || target == Long.class) {
                return number.longValue();
            }
            if (target == double.class || target == Double.class) {
                return number.doubleValue();
            }
            if (target == float.class || target == Float.class) {
                return number.floatValue();
            }
            if (target == short.class || target == Short.class) {
                return number.shortValue();
            }
        }
        if (value instanceof Boolean && target == boolean.class) {
            return value;
        }
        if (value instanceof String && target.isEnum()) {
            return enumValue(target, (String) value);
        }
        if (value instanceof Map && !Map.class.isAssignableFrom(target) && target != Object.class) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nested = (Map<String, Object>) Values.copy(value);
            return toObject(nested, target);
        }
        if (value instanceof List && List.class.isAssignableFrom(target)) {
            Type elementType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(convert(element, elementType, name));
            }
            return list;
        }
        if (target.isInstance(value)) {
            return Values.copy(value);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + target.getSimpleName() + " (found in field '" + name + "')");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> target, String name) {
        return Enum.valueOf((Class) target, name);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }
}

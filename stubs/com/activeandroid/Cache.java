// Replacement for ActiveAndroid's Cache: table and column names read from the annotations, the
// conversion of values to SQL text, and the models already loaded, so that loading a row the app
// still holds gives back the same object.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cache {

    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<>();
    private static final Map<String, WeakReference<Model>> sEntities = new HashMap<>();

    private Cache() {
    }

    public static String getTableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    static String getIdName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).id();
    }

    /**
     * The @Column fields of the class and its superclasses.
     */
    static synchronized List<Field> getColumns(Class<?> type) {
        List<Field> columns = sColumns.get(type);
        if (columns == null) {
            columns = new ArrayList<>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        columns.add(field);
                    }
                }
            }
            sColumns.put(type, columns);
        }
        return columns;
    }

    static String getColumnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    static synchronized void clear() {
        sEntities.clear();
    }

    static synchronized void putEntity(Model entity) {
        sEntities.put(getTableName(entity.getClass()) + ":" + entity.getId(), new WeakReference<>(entity));
    }

    private static synchronized Model getEntity(Class<? extends Model> type, long id) {
        WeakReference<Model> entity = sEntities.get(getTableName(type) + ":" + id);
        return entity == null ? null : entity.get();
    }

    /**
     * Used by the query classes and by saving: a value as SQL text. Booleans become 1 or 0, enums
     * their name, models their _id, and DateTime and LocalDate their ISO text, so that text
     * comparisons order them.
     */
    public static String toArgument(Object value) {
        if (value instanceof Model) {
            value = ((Model) value).getId();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value == null ? null : value.toString();
    }

    /**
     * Used by the query classes: turns the rows of a cursor into models and closes it. A row whose
     * model the app still holds is read into that object. Columns the cursor lacks are left alone.
     */
    public static <T extends Model> List<T> load(Class<T> type, Cursor cursor) {
        List<T> entities = new ArrayList<>();
        List<Field> columns = getColumns(type);
        int idIndex = cursor.getColumnIndex(getIdName(type));
        int[] indexes = new int[columns.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = cursor.getColumnIndex(getColumnName(columns.get(i)));
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                T entity = type.cast(getEntity(type, id));
                if (entity == null) {
                    Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    entity = constructor.newInstance();
                    entity.mId = id;
                    putEntity(entity);
                }
                for (int i = 0; i < indexes.length; i++) {
                    Field field = columns.get(i);
                    if (indexes[i] >= 0 && !(cursor.isNull(indexes[i]) && field.getType().isPrimitive())) {
                        field.set(entity, read(cursor, indexes[i], field.getType()));
                    }
                }
                entities.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return entities;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == DateTime.class) {
            // Parsed into the default zone, as DateTime.now() makes them.
            return new DateTime(cursor.getString(index));
        } else if (type == LocalDate.class) {
            return LocalDate.parse(cursor.getString(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(index));
        }
        return Model.load((Class) type, cursor.getLong(index));
    }
}

package com.landarix.java.sanity;

import com.landarix.java.utils.Strings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks objects reflectively and fails on null MustExist fields. Results are kept in permanent
 * per-instance caches, so each class and field is inspected only once.
 */
public class SanityChecker {
  private FieldNameGetter fieldNameGetter;

  // Permanent cache that maps fields to whether or not they are annotated with MustExist.
  private Map<Field, Boolean> fieldMustExistCache = new HashMap<Field, Boolean>();

  // Permanent cache that maps fields to nice names, used in sanity check exceptions.
  private Map<Field, String> fieldNameCache = new HashMap<Field, String>();

  // Permanent cache that stores clazz's as keys, and boolean corresponding to whether or not those clazz's are SanityCheckable as values.
  private Map<Class<?>, Boolean> clazzIsSanityCheckable = new HashMap<Class<?>, Boolean>();

  // Permanent cache that stores clazz's as keys, and CachedClazzField arrays corresponding to allNonPrimativeDeclaredFields for those clazz's as values.
  private Map<Class<?>, CachedClazzField[]> reflectionCache = new HashMap<Class<?>, CachedClazzField[]>();

  public void setFieldNameGetter(FieldNameGetter fieldNameGetter) {
    this.fieldNameGetter = fieldNameGetter;
  }

  /**
   * Warms up {@link #reflectionCache} and {@link #clazzIsSanityCheckable} cache for object clazz.
   * 
   * @param clazz
   * @throws SanityException
   * @return Whether or not the clazz is SanityCheckable
   */
  private boolean warmUp(Class<?> clazz) throws SanityException {
    boolean shouldSanityCheck = shouldSanityCheck(clazz);
    if (shouldSanityCheck && !reflectionCache.containsKey(clazz)) {
      // Handle the no-cached case.
      cacheReflectionFields(clazz);
    }
    return shouldSanityCheck;
  }
  
  /**
   * Returns whether the clazz is annotated with {@link SanityCheck}, caching the result.
   */
  private boolean shouldSanityCheck(Class<?> clazz) {
    Boolean shouldSanityCheck = clazzIsSanityCheckable.get(clazz);
    if (shouldSanityCheck == null) {
      shouldSanityCheck = clazz.isAnnotationPresent(SanityCheck.class);
      clazzIsSanityCheckable.put(clazz, shouldSanityCheck);
    }
    return shouldSanityCheck;
  }

  private boolean fieldMustExist(Field field) {
    Boolean fieldMustExist = fieldMustExistCache.get(field);
    if (fieldMustExist == null) {
      fieldMustExist = field.isAnnotationPresent(MustExist.class);
      fieldMustExistCache.put(field, fieldMustExist);
    }
    
    return fieldMustExist;
  }
  
  /**
   * Uses the getter's name when it gives a non-empty one, otherwise the Java field name. The
   * result is cached for good, so a getter set after a field's first lookup never renames that
   * field.
   */
  private String getFieldName(Field field) {
    String fieldName = fieldNameCache.get(field);
    if (fieldName == null) {
      if (fieldNameGetter != null)
        fieldName = fieldNameGetter.getFieldName(field);
      if (Strings.isNullOrEmpty(fieldName))
        fieldName = field.getName();
      fieldNameCache.put(field, fieldName);
    }
    
    return fieldName;
  }

  /**
   * Get all fields in object clazz's hierarchy (Superclass fields and subclass fields), cache the
   * reflection fields, and put them in the reflectionCache map. reflectionCache map allows
   * for reflection caching since object clazz's fields are only cached the first time object clazz is encountered.
   * This method should be called during warm up.
   * 
   * @param clazz - The Object's class that we cache it's fields into the map. 
   * @throws SanityException
   */
  private void cacheReflectionFields(Class<?> clazz) throws SanityException {
    List<CachedClazzField> clazzFields = new ArrayList<CachedClazzField>();
    // We'll store nested clazzes so we can warm those up next.
    List<Class<?>> nestedClazzesToWarmUp = new ArrayList<Class<?>>();
    // All non-primative fields declared here get sanity checked.

    Field[] nonPrimativeDeclaredFields = getAllNonPrimitiveFields(clazz);

    for (int i = 0; i < nonPrimativeDeclaredFields.length; i++) {
      Field field = nonPrimativeDeclaredFields[i];
      try {
        // Done once here, so later reads in check() don't need to repeat it.
        field.setAccessible(true);
        clazzFields.add(new CachedClazzField(field, getFieldName(field), fieldMustExist(field)));
        Class<?> fieldClazz = field.getType();
        if (shouldSanityCheck(fieldClazz)) {
          nestedClazzesToWarmUp.add(fieldClazz);
        }
      } catch (final IllegalArgumentException ex) {
        throw new SanityException(ex);
      }
    }
    
    // Make sure we don't re-process this later if a recursive
    // object is encountered.
    CachedClazzField[] clazzFieldsArr = new CachedClazzField[clazzFields.size()];
    clazzFields.toArray(clazzFieldsArr);
    // Caching before warming nested classes stops warm-up from recursing forever when a class
    // refers back to itself.
    reflectionCache.put(clazz, clazzFieldsArr);
    
    for (Class<?> nestedClazz : nestedClazzesToWarmUp) {
      warmUp(nestedClazz);
    }
  }
  /**
   * Performs a sanity check on an object. If the object is a sanity checkable clazz, perform a sanity check on
   * the object, recurse through it's fields/subfields and perform sanity check if they are sanity checkable clazz's as well.
   * 
   * Only classes annotated with {@link SanityCheck} will be checked.
   * Fields annotated with {@link MustExist} will throw a SanityException if the field is null. Objects of any clazz 
   * implementing {@link SanityCheckable} will perform a sanity check on themselves.
   * 
   * 
   * @param obj - The object we're sanity checking.
   * @throws SanityException
   */
  public void check(final Object obj) throws SanityException {
    check(obj, new ArrayList<TrailElement>(), Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
  }

  /**
   * trail is a single shared path stack. Each push is popped once the recursion returns, so error
   * messages show only the current path. obj must not be null, because getClass() would throw
   * NullPointerException. checked holds the annotated objects already checked in this call, so
   * objects that refer to each other, such as a child holding its parent, are checked once each.
   */
  private void check(final Object obj, final List<TrailElement> trail, final Set<Object> checked) throws SanityException {
    final Class<?> clazz = obj.getClass();
    boolean classIsAnnotated = warmUp(clazz);

    if (classIsAnnotated && checked.add(obj)) {
      final CachedClazzField[] cachedClazzFields = reflectionCache.get(clazz);
      for (int i = 0; i < cachedClazzFields.length; i++) {
        final CachedClazzField clazzField = cachedClazzFields[i];
        final Field f = clazzField.field;
        
        try {
          Object valueObj = f.get(obj);

          // The MustExist test runs before the null skip below. Without that order, a required
          // null field would pass silently.
          if (clazzField.mustExist && valueObj == null)
            throw new SanityException("Expected required field: " + clazzTrailToString(trail) + clazzField.name + " is missing/null");
          // Perform sanity check if sub object is not null.
          if (valueObj != null) {
            // Check the object first, then any collections/subfields it has.
            trail.add(new TrailElement(clazzField.name));
            // The value itself is checked first. A Collection or array is usually not annotated,
            // so this call does nothing and only its items are checked below.
            check(valueObj, trail, checked);
            trail.remove(trail.size() - 1);
            
            if (valueObj instanceof Collection<?>) {
              Collection<?> collection = (Collection<?>) valueObj;
              // Keep track of collection index so we can provide indexed trail.
              TrailElement trailElement = new TrailElement(clazzField.name, 0);
              trail.add(trailElement);
              for (Object item : collection) {
                if (item != null) {
                  check(item, trail, checked);
                }
                // Increment collection index.
                trailElement.collectionIdx++;
              }
              trail.remove(trailElement);
            }

            if (valueObj instanceof Object[]) {
              Object[] objectArray = (Object[]) valueObj;
              TrailElement trailElement = new TrailElement(clazzField.name, 0);
              trail.add(trailElement);
              for (int j = 0; j < objectArray.length; j++) {
                if (objectArray[j] != null) {
                  check(objectArray[j], trail, checked);
                }
                // Increment array index.
                trailElement.collectionIdx++;
              }
              trail.remove(trailElement);
            }
          }
        } catch (final IllegalArgumentException ex) {
          throw new SanityException(ex);
        } catch (final IllegalAccessException ex) {
          throw new SanityException(ex);
        }
      }

      // Any class that implements SanityCheckable occurs additional sanity checks on itself.
      if (obj instanceof SanityCheckable) {
        ((SanityCheckable) obj).sanityCheck();
      }
    }
  }

  /**
   * Each element ends with ".", so a field name can be appended straight on. For example, [order,
   * items@2] gives "order.items[2]." and then "order.items[2].sku".
   */
  private String clazzTrailToString(List<TrailElement> trail) {
    StringBuilder trailStringBuilder = new StringBuilder();
    for (TrailElement trailElement : trail) {
      trailStringBuilder.append(trailElement.name);
      if (trailElement.collectionIdx != -1) {
        trailStringBuilder.append("[");
        trailStringBuilder.append(trailElement.collectionIdx);
        trailStringBuilder.append("]");
      }

      trailStringBuilder.append(".");
    }
    return trailStringBuilder.toString();
  }

  /**
   * Only SanityException maps to false. Any other runtime exception still propagates.
   */
  public boolean isSane(Object obj) {
    try {
      check(obj);
      return true;
    } catch (SanityException e) {
      return false;
    }
  }

  private Field[] getAllNonPrimitiveFields(Class<?> clazz) {
    List<Field> fields = new ArrayList<Field>();
    Class<?> cla = clazz;

    while (cla != null && cla != Object.class) {
      Field[] allFields = cla.getDeclaredFields();
      for (Field f : allFields) {

        if (f.getDeclaringClass().isPrimitive() == false) {
          fields.add(f);
        }
      }
      cla = cla.getSuperclass();
    }
    Field[] fieldsArr = new Field[fields.size()];
    fields.toArray(fieldsArr);

    return fieldsArr;
  }

  public interface FieldNameGetter {
    String getFieldName(Field field);
  }
  
  // Used for keeping track of trail to object that failed sanity check.
  private static class TrailElement {
    // Field name.
    private final String name;
    // Collection index - always -1 if it's not an a Collection/Array.
    private int collectionIdx;

    private TrailElement(String name) {
      this(name, -1);
    }

    private TrailElement(String name, int collectionIdx) {
      this.name = name;
      this.collectionIdx = collectionIdx;
    }
  }

  // Cache reflection info so we only need 
  //  to call Field.setAccessible(true) once per field!
  private static class CachedClazzField {
    private final Field field;
    private final String name;
    private final boolean mustExist;

    private CachedClazzField(Field field, String name, boolean mustExist) {
      this.field = field;
      this.name = name;
      this.mustExist = mustExist;
    }
  }
}

// Replacement for ActiveAndroid's Table annotation: names a model's table and its local row key.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    String name();

    /**
     * The INTEGER PRIMARY KEY column that Model.getId() reads.
     */
    String id();
}

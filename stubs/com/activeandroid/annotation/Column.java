// Replacement for ActiveAndroid's Column annotation: marks a model field stored in its own column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * SQLite's conflict clauses; ABORT is SQLite's own default.
     */
    enum ConflictAction {
        ABORT, REPLACE
    }

    /**
     * An empty name takes the field's name.
     */
    String name() default "";

    boolean index() default false;

    /**
     * Only a unique column gets a constraint, resolved by onUniqueConflict.
     */
    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    /**
     * Names the group only: without a conflict list for it no constraint is made.
     */
    String[] uniqueGroups() default {};
}

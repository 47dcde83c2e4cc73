package com.pririvik.app;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name string, namespaced under the app's own package prefix.
         */
        public static final String C2D_MESSAGE = "com.pririvik.app.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the permission name string constant for the com.SyvaTo package.
 */
package com.SyvaTo;

final public class Manifest {
    public Manifest() {
    }

    final static public class permission {
        public static final String C2D_MESSAGE = "com.SyvaTo.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}

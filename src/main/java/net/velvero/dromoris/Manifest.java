/*
 * Gives three custom permission names as string constants in a nested permission class, laid out
 * like the platform's Manifest.permission.
 */
package net.velvero.dromoris;

/**
 * Permission names declared by the application.
 */
public final class Manifest {

    public static final class permission {

        public static final String ENCRYPT =
                "net.velvero.dromoris.permission.ENCRYPT";
        
        public static final String WRITE =
                "net.velvero.dromoris.permission.WRITE";
        
        public static final String READ =
                "net.velvero.dromoris.permission.READ";
    } 
}

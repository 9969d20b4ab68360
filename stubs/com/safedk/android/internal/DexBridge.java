// Stand-in for SafeDK's DexBridge (an app-monitoring SDK that no registry serves): makes an empty
// instance of the class that a type descriptor such as "Landroid/content/Intent;" names.
package com.safedk.android.internal;

public class DexBridge {
    public static Object generateEmptyObject(String descriptor) {
        final String className = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(descriptor, e);
        }
    }
}

/*
 * Drives a platform service object that is loaded by class name and reached only through
 * reflection. init creates the instance and passes it a Context; each other call looks up a fixed
 * declared method name on that instance and invokes it. Until init succeeds the instance is null,
 * so the other calls throw NullPointerException. Reflection and invocation exceptions propagate to
 * the caller.
 */
package device;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveDeviceBridge {
    /**
     * Shared receiver for all bridge calls, assigned only by init.
     */
    private static Object instance;

    public static void cancelTimingPowerOnOff() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        preload();
        Class<?> clazz = instance.getClass();
        Method m = clazz.getDeclaredMethod("System_cancelTimingPowerOnOff");
        m.invoke(instance);
    }

    public static void setTimingPowerOnOff(int[] timeOff, int[] timeOn) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        preload();
        Class<?> clazz = instance.getClass();
        // getDeclaredMethod needs these exact parameter types and ignores inherited methods,
        // otherwise it throws NoSuchMethodException.
        Method m = clazz.getDeclaredMethod("System_setTimingPowerOnOff", int[].class, int[].class);
        m.invoke(instance, timeOff, timeOn);
    }

    public static void shutdown() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        preload();
        Class<?> clazz = instance.getClass();
        Method m = clazz.getDeclaredMethod("System_shutdown");
        m.invoke(instance);
    }

    public static void init(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = Class.forName("com.innohi.YNHAPIServerImpl");
        // Needs an accessible no-argument constructor on the loaded class.
        instance = clazz.newInstance();
        Method m = clazz.getDeclaredMethod("init", android.content.Context.class);
        m.invoke(instance, context);
    }

    // Hook run before each bridge call; currently does nothing.
    private static void preload() {
    }
}

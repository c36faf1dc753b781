/*
 * Sends each uncaught throwable to the backend crash log, then hands it on to the default handler
 * captured at construction.
 */
package net.raltevo.mobile.app;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler  {

    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SystemLogAction.logCrashError(e);
        defaultUEH.uncaughtException(t, e);
    }
}

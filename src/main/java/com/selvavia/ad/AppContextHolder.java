/*
 * Keeps one process-wide Context, taken either from the value given to initContext or, when none
 * is given, from the Application found by reflection on android.app.ActivityThread. getContext
 * starts that fallback lazily on first use. The first non-null value stored is never replaced.
 */
package com.selvavia.ad;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 以静态方式获取Application上下文
 */
public class AppContextHolder {

    /**
     * volatile so that the unsynchronized null check in getContext sees a value stored by
     * initContext on another thread.
     */
    private static volatile Context appContext;

    public static Context getContext() {
        if (appContext == null) {
            // appContext can still be null afterwards if the reflective lookup failed, so callers
            // may receive null.
            AppContextHolder.initContext(null);
        }
        return appContext;
    }

    public static synchronized void initContext(Context appContext) {
        if (AppContextHolder.appContext == null) {
            if (appContext != null) {
                // The context is stored exactly as passed. GameSpaceSdk later casts it to
                // Application, so an Application must be given here.
                AppContextHolder.appContext = appContext;
                return;
            }
            if (ApplicationHolder.getApplication() != null) {
                AppContextHolder.appContext = ApplicationHolder.getApplication();
            }
        }
    }

    /**
     * Nested holder class, so the reflective lookup in its static block runs once, on the first
     * call to getApplication.
     */
    private static class ApplicationHolder {
        private static volatile Application application;
        static {
            try {
                Object thread = getActivityThread();
                // If getActivityThread returned null, this line throws. The catch below turns that
                // into a log line and leaves application null.
                application = (Application) thread.getClass().getMethod("getApplication")
                        .invoke(thread);
                Log.d("GSSDK", "application get success");
            } catch (Throwable t) {
                Log.d("GSSDK", "application get failed", t);
            }
        }

        private static Object getActivityThread() {
            Object thread = null;
            try {
                Class<?> threadClass = Class.forName("android.app.ActivityThread");
                Method getAppThread = threadClass.getMethod("currentActivityThread");
                getAppThread.setAccessible(true);
                thread = getAppThread.invoke(null);
            } catch (Throwable t) {
                Log.d("GSSDK", "ActivityThread get error, maybe api level <= 4.2.2", t);
            }
            return thread;
        }

        public static Application getApplication(){
            return application;
        }

    }
}

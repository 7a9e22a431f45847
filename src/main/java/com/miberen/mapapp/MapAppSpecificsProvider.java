/*
 * Lazily creates one process-wide MapAppSpecifics by reflection and returns that same object to
 * each caller until reset clears it. The class is first derived from the app's package name; if
 * that fails, the class named in a string resource is used. Only the first creation attaches the
 * Context given to getInstance. Both methods that touch the shared field are synchronized on the
 * class, so two threads can't build two instances at once.
 */
package com.miberen.mapapp;

import app.util.Logger;

import android.content.Context;

public abstract class MapAppSpecificsProvider {

    private static MapAppSpecifics instance = null;

    public synchronized static MapAppSpecifics getInstance(Context ctx) {
        if (instance == null) {
            // The application context is used to find the class, while attach below gets the
            // caller's ctx as passed in.
            instance = resolveSpecifics(ctx.getApplicationContext());
            if (instance == null) {
                // The field stays null, so a later call runs the whole lookup again.
                throw new IllegalStateException("Can't get MapAppSpecifics");
            }
            instance.attach(ctx);
        }

        return instance;
    }

    private static MapAppSpecifics createSpecifics(String cl) {
        try {
            Class<?> specsClass = Class.forName(cl);
            // newInstance needs an accessible no-argument constructor. Lookup and creation
            // failures are logged and turned into null, which lets the resource fallback run.
            return (MapAppSpecifics) specsClass.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            Logger.e(e);
            return null;
        }
    }

    static synchronized void reset() {
        if (instance != null) instance = null;
    }

    // Derives the specifics class from the last package segment, falling back to the class named in resources.
    private static MapAppSpecifics resolveSpecifics(Context applicationContext) {
        String myPackage = applicationContext.getPackageName();
        // A package ending in .free resolves to the same class as the same package without it.
        if (myPackage.endsWith(".free")) {
            myPackage = myPackage.substring(0, myPackage.lastIndexOf(".free"));
        }
        if (myPackage.lastIndexOf('.') != -1) {
            myPackage = myPackage.substring(myPackage.lastIndexOf('.') + 1);
        }
        // For example, package "a.b.topo.free" gives "topo", then "Topo", then class
        // "com.miberen.mapapp.TopoMapAppSpecifics".
        String appClass = myPackage.substring(0, 1).toUpperCase() + myPackage.substring(1);

        MapAppSpecifics specifics = createSpecifics("com.miberen.mapapp." + appClass + "MapAppSpecifics");
        if (specifics != null) return specifics;

        specifics = createSpecifics(applicationContext.getString(AppResourceIdsE.specificsClassName));
        return specifics;
    }
}

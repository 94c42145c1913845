/*
 * Starts, stops, binds and unbinds MainService through the App instance, using one Intent built in
 * the constructor.
 */
package com.pelravex.core;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.obtenex.App;
import com.obtenex.MainService;

public class ServiceManager {
    /**
     * Reflects only this object's last startService or stopService call, not whether the service
     * is actually running or bound.
     */
    private boolean serviceStarted = false;
    private Intent serviceIntent = null;

    public ServiceManager() {
        serviceIntent = new Intent(App.getInstance(), MainService.class);
    }

    public void startService() {
        serviceStarted = true;
        // setAction changes the shared Intent, so later stop and bind calls send the same action
        // too.
        App.getInstance().startService(serviceIntent.setAction("com.pelravex.core.LAUNCH"));
    }

    public void stopService() {
        serviceStarted = false;
        App.getInstance().stopService(serviceIntent);
    }

    public void bindService(ServiceConnection connection) {
        App.getInstance().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(ServiceConnection connection) {
        App.getInstance().unbindService(connection);
    }

    public boolean isServiceStarted() {
        return serviceStarted;
    }
}

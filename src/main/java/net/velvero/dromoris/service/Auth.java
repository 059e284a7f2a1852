/*
 * Declares a service that refuses binding, since onBind returns null.
 */
package net.velvero.dromoris.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Auth extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}

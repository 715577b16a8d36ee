/*
 * Service whose onBind returns null, so binding callers receive no binder.
 */
package com.kq.kanqiu.view.Video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class NELivePlayerService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

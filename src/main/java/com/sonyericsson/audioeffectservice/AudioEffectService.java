/*
 * Passes every start intent to one static PostAudioEffectAdapter and keeps a death link on the
 * "media.audio_flinger" binder fetched from ServiceManager. The link is made on the first start
 * command and retried on later ones while it is missing. When that binder dies, binderDied posts a
 * message to mDeadObjectHandler, and the handler recreates the adapter's effect and links again to
 * the new binder. START_NOT_STICKY means the system does not restart the service with a null
 * intent after killing it.
 */
package com.sonyericsson.audioeffectservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * AduioEffect.
 */
public final class AudioEffectService extends Service implements IBinder.DeathRecipient {
    private static final String TAG = "AudioEffectService";

    /** object of PostAudioEffectAdapter */
    private static PostAudioEffectAdapter mPostAudioEffectAdapter = new PostAudioEffectAdapter();

    /**
     * Null when lookup or linking failed, so the next onStartCommand tries again.
     */
    private IBinder mBinder = null;

    /** @see android.app.Service#onCreate() */
    public void onCreate() {
        super.onCreate();
    }

    /** @see android.app.Service#onStartCommand(Intent, int, int) */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mBinder == null) {
            getServiceAndLink();
        }
        mPostAudioEffectAdapter.execute(this, intent);
        return START_NOT_STICKY;
    }

    /** @see android.app.Service#onBind(Intent) */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** @see android.app.Service#onDestroy() */
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "AudioEffectService is destroyed!");
    }

    /** {@inheritDoc} */
    public void binderDied() {
        Log.e(TAG, "binderDied : AudioFlinger is dead.");

        // Hands the work to the thread that created the service, so the effect is rebuilt there
        // and not on the binder thread that reports the death.
        mDeadObjectHandler.sendMessage(mDeadObjectHandler.obtainMessage());
    }

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that creates the
     * service instance.
     */
    private Handler mDeadObjectHandler = new Handler() {
        public void handleMessage(Message msg) {
            mPostAudioEffectAdapter.recreateObject(AudioEffectService.this);
            getServiceAndLink();
        }
    };

    private void getServiceAndLink() {
        // Removes the link from the dead or earlier binder before it is replaced, so this
        // recipient is not left registered on it.
        if (mBinder != null) {
            mBinder.unlinkToDeath(this, 0);
            mBinder = null;
        }

        mBinder = ServiceManager.getService("media.audio_flinger");
        if (mBinder != null) {
            try {
                mBinder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                Log.e(TAG, "getServiceAndLink : " + e);
                // With the field cleared, the next start command retries the lookup and link.
                mBinder = null;
            }
        }
    }
}

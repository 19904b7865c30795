// Stand-in for the CamHi demo app's camera com.thecamhi.bean.MyCamera (built on the HiChip SDK, neither served by
// any registry). On top of the simulated HiCamera it makes the picture: a solid frame with the uid written on it,
// moved by the camera's pan/tilt and turned by its mirror/flip settings, 1280x720 at quality 0 and 640x360
// otherwise. The live show hands each new picture to the monitor; recording writes a small text file (header,
// then the frame count at 15 frames per second when stopped).
package com.thecamhi.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.hichip.base.HiLog;
import com.hichip.control.HiCamera;
import com.thecamhi.base.MyLiveViewGLMonitor;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class MyCamera extends HiCamera {
    private static final int FRAME_RATE = 15;

    public Bitmap snapshot;

    private final String mNickName;
    private int mVideoQuality = 1;
    private MyLiveViewGLMonitor mMonitor;
    private volatile boolean mLiveShow;
    private int mShowQuality;
    private boolean mListening;
    private boolean mTalking;
    private Writer mRecFile;
    private long mRecStart;

    public MyCamera(Context context, String nick, String uid, String user, String pwd) {
        super(uid, user, pwd);
        mNickName = nick;
    }

    public int getVideoQuality() {
        return mVideoQuality;
    }

    public void setVideoQuality(int quality) {
        mVideoQuality = quality;
    }

    /** Keeps nick name, user, password and quality under the uid in the shared preferences "camera_db". */
    public void updateInDatabase(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("camera_db", Context.MODE_PRIVATE).edit();
        editor.putString(getUid() + "_nick", mNickName);
        editor.putString(getUid() + "_user", getUsername());
        editor.putString(getUid() + "_pwd", getPassword());
        editor.putInt(getUid() + "_quality", mVideoQuality);
        editor.apply();
    }

    public int getChipVersion() {
        return 0;
    }

    public void setLiveShowMonitor(MyLiveViewGLMonitor monitor) {
        mMonitor = monitor;
        if (mLiveShow) {
            monitor.setFrame(picture(mShowQuality));
        }
    }

    /** Shows the picture and reports its size (play state 0); before the login it only keeps the monitor. */
    public void startLiveShow(int quality, MyLiveViewGLMonitor monitor) {
        mMonitor = monitor;
        if (!isLogin()) {
            return;
        }
        mShowQuality = quality;
        mLiveShow = true;
        Bitmap frame = picture(quality);
        monitor.setFrame(frame);
        reportPlayState(0, frame.getWidth(), frame.getHeight());
    }

    /** The monitor keeps the last picture. */
    public void PauseLiveShow() {
        mLiveShow = false;
    }

    public void stopLiveShow() {
        mLiveShow = false;
        stopRecording();
        if (mMonitor != null) {
            mMonitor.setFrame(null);
        }
    }

    @Override
    public void disconnect() {
        stopLiveShow();
        super.disconnect();
    }

    @Override
    protected void onPictureChanged() {
        MyLiveViewGLMonitor monitor = mMonitor;
        if (mLiveShow && monitor != null) {
            monitor.setFrame(picture(mShowQuality));
        }
    }

    /** The current picture, or null when not logged in. */
    public Bitmap getSnapshot() {
        return isLogin() ? picture(mVideoQuality) : null;
    }

    public void startListening() {
        mListening = true;
        HiLog.v(getUid() + " listening");
    }

    public void stopListening() {
        mListening = false;
        HiLog.v(getUid() + " listening stopped");
    }

    public void startTalk() {
        mTalking = true;
        HiLog.v(getUid() + " talking");
    }

    public void stopTalk() {
        mTalking = false;
        HiLog.v(getUid() + " talking stopped");
    }

    /** Writes the header and reports play state 3; a file that cannot be written reports 4 at once. */
    public synchronized void startRecording(String path) {
        if (mRecFile != null || !isLogin()) {
            return;
        }
        Bitmap frame = picture(mVideoQuality);
        try {
            mRecFile = new FileWriter(path);
            mRecStart = System.currentTimeMillis();
            mRecFile.write("HIREC\nuid=" + getUid() + "\nwidth=" + frame.getWidth() + "\nheight="
                    + frame.getHeight() + "\nfps=" + FRAME_RATE + "\n");
            reportPlayState(3, frame.getWidth(), frame.getHeight());
        } catch (IOException e) {
            HiLog.e("recording " + path + ": " + e);
            mRecFile = null;
            reportPlayState(4, 0, 0);
        }
    }

    /** Writes the frame count, closes the file and reports play state 4. */
    public synchronized void stopRecording() {
        if (mRecFile == null) {
            return;
        }
        try {
            mRecFile.write("frames=" + (System.currentTimeMillis() - mRecStart) * FRAME_RATE / 1000 + "\n");
            mRecFile.close();
        } catch (IOException e) {
            HiLog.e("recording: " + e);
        }
        mRecFile = null;
        reportPlayState(4, 0, 0);
    }

    private Bitmap picture(int quality) {
        int w = quality == 0 ? 1280 : 640;
        int h = quality == 0 ? 720 : 360;
        int[] state = getPictureState();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 70, 100));
        canvas.save();
        canvas.scale(state[2] == 1 ? -1 : 1, state[3] == 1 ? -1 : 1, w / 2f, h / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 10f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Turning the camera right moves the scene left, tilting it up moves the scene down.
        canvas.drawText(getUid(), w / 2f - state[0] * w / 25f, h / 2f + state[1] * h / 25f, paint);
        canvas.restore();
        return bitmap;
    }
}

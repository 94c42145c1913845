/*
 * Full-screen activity that opens the first usable front camera, shows its preview on a
 * SurfaceView and supports pinch zoom. On capture it takes one photo, rotates it, saves it as a
 * JPEG in the temporary folder and returns a content Uri as the activity result. The camera is
 * opened in onResume and released in onPause, while HolderCallback starts the preview once the
 * surface exists and reapplies orientation on each change. mCameraLock guards mCamera across these
 * callbacks, the capture click and the save task. The static openedCameraId, imageRotation and
 * touchSpacing are shared by all instances of the activity.
 */
package com.obtenex.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends AppCompatActivity {

    /**
     * Held by onResume, onPause, the surface callbacks, the capture click and onPostExecute, so
     * the camera is not released while another of them uses it.
     */
    private final Object mCameraLock = new Object();
    private static final String IMAGE_FILENAME = "camera.jpg";
    /**
     * Applied only when the camera lists it among its supported focus modes.
     */
    private static final String FOCUS_MODE = "continuous-picture";
    /**
     * Id of the last camera tried in getFrontFacingCamera; surfaceChanged reads it to compute the
     * display orientation.
     */
    private static int openedCameraId;
    /**
     * Display rotation plus sensor orientation in degrees, set when the surface changes and
     * applied to the saved bitmap.
     */
    private static int imageRotation;
    /**
     * Spacing between the first two pointers at the last pinch event; handleZoom compares the new
     * spacing with it to pick the zoom direction.
     */
    private static double touchSpacing;

    private Camera mCamera;
    private SurfaceView surfaceView;
    /**
     * True only between a successful startPreview and the next surface change or destruction;
     * capture is refused while it is false.
     */
    private boolean previewStarted = false;
    /**
     * Set on the first capture and not cleared in this class, so each instance takes at most one
     * picture before finishing.
     */
    private boolean cameraBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        ImageButton captureButton = findViewById(R.id.btn_capture);
        surfaceView = findViewById(R.id.surface_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new HolderCallback());
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Camera.Parameters params = mCamera.getParameters();
                int action = event.getActionMasked();

                // Only gestures with two or more fingers are handled. A second finger going down
                // records the starting spacing, and later moves zoom if the camera supports it.
                // Every event is consumed.
                if (event.getPointerCount() > 1) {
                    if (action == MotionEvent.ACTION_POINTER_DOWN) {
                        touchSpacing = getFingerSpacing(event);
                    } else if (action == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
                        handleZoom(event, params);
                    }
                }
                return true;
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from takePicture cancels the result and closes the activity.
                synchronized (mCameraLock) {
                    try {
                        takePicture();
                    } catch (Exception e) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (mCameraLock) {
            // The camera is reopened on each resume because onPause releases it; with no usable
            // front camera the activity closes.
            mCamera = getFrontFacingCamera();
            if (mCamera != null) {
                setCameraParameters();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (mCameraLock) {
            if (mCamera != null) {
                // Nulling the field makes the other locked paths skip camera calls until the next
                // onResume.
                mCamera.release();
                mCamera = null;
            }
        }
    }

    private void takePicture() {
        // Capture needs an open camera, a running preview and no earlier capture; the JPEG bytes
        // go to SavePictureTask for decoding in the background.
        if (mCamera != null && previewStarted && !cameraBusy) {
            cameraBusy = true;
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    new SavePictureTask().execute(data);
                }

            });
        }
    }

    /**
     * Tries each front camera in turn and moves on if opening fails. With none usable, it shows a
     * toast and returns null.
     */
    private Camera getFrontFacingCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    // The id is recorded before open, so after a failed open it keeps the failed
                    // id until a later camera succeeds.
                    openedCameraId = id;
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        Toast.makeText(this, R.string.chat_front_camera_error, Toast.LENGTH_SHORT).show();
        return null;
    }

    private void setCameraParameters() {
        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();

        // The preview sizing below runs whether or not the focus mode was set.
        if (focusModes.contains(FOCUS_MODE)) {
            params.setFocusMode(FOCUS_MODE);
            mCamera.setParameters(params);
        }
        setPreviewSize(params);
    }

    /**
     * Fits the surface to the full screen width and a height that keeps the camera preview's
     * aspect ratio. Camera preview sizes are landscape, so in portrait the screen width is divided
     * by the preview height.
     */
    private void setPreviewSize(Camera.Parameters params) {
        Camera.Size expectedSize = params.getPreviewSize();
        Display display = getWindowManager().getDefaultDisplay();
        RectF screenBounds = new RectF();
        screenBounds.set(0, 0, display.getWidth(), display.getHeight());
        float previewWidth = screenBounds.right;
        float previewHeight;
        // Landscape example: screen 1920x1080 with preview 1280x720 gives ratio 1920/1280 = 1.5
        // and height 720*1.5 = 1080. Portrait example: screen 1080x1920 with preview 1920x1080
        // gives ratio 1080/1080 = 1 and height 1920.
        if (display.getWidth() > display.getHeight()) {
            float ratio = screenBounds.right / expectedSize.width;
            previewHeight = expectedSize.height * ratio;
        } else {
            float ratio = screenBounds.right / expectedSize.height;
            previewHeight = expectedSize.width * ratio;
        }
        RectF actualBounds = new RectF();
        actualBounds.set(0, 0, previewWidth, previewHeight);
        // Width and height are truncated to whole pixels when written into the layout params.
        surfaceView.getLayoutParams().height = (int) actualBounds.bottom;
        surfaceView.getLayoutParams().width = (int) actualBounds.right;
    }

    /**
     * Changes zoom by 5 steps per move event, in when the fingers spread and out when they close,
     * clamped to 0..getMaxZoom(). Equal spacing leaves zoom unchanged. Example: zoom 28 with max
     * 30 while spreading gives 33, clamped to 30.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        double newDist = getFingerSpacing(event);
        if (newDist > touchSpacing) {
            if (zoom < maxZoom) {
                zoom += 5;
            }
            if (zoom > maxZoom) {
                zoom = maxZoom;
            }
        } else if (newDist < touchSpacing) {
            if (zoom > 0) {
                zoom -= 5;
            }
            if (zoom <= 0) {
                zoom = 0;
            }
        }
        // The new spacing becomes the baseline, so each event is compared with the previous one
        // rather than with the gesture start.
        touchSpacing = newDist;
        // Smooth zoom is used when available; otherwise the value is written through the
        // parameters at once.
        if (params.isSmoothZoomSupported()) {
            mCamera.startSmoothZoom(zoom);
        } else {
            params.setZoom(zoom);
            mCamera.setParameters(params);
        }
    }

    /**
     * Euclidean distance between pointers 0 and 1; the touch listener calls this only when more
     * than one pointer is down.
     */
    private double getFingerSpacing(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    private void setCameraDisplayOrientation(int cameraId) {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // Maps the display rotation constant to degrees, and any unmatched value leaves 0.
        imageRotation = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                imageRotation = 0;
                break;
            case Surface.ROTATION_90:
                imageRotation = 90;
                break;
            case Surface.ROTATION_180:
                imageRotation = 180;
                break;
            case Surface.ROTATION_270:
                imageRotation = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        /*
         * получение информации о камере с индексом cameraId
         * и ее сохранение в cameraInfo
         */
        Camera.getCameraInfo(cameraId, cameraInfo);
        int result;

        // The front camera's preview is mirrored, so the angles are summed and then reversed.
        // Example: sensor 270 with display 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. For a
        // back camera, sensor 90 with display 0 gives (90-0+360)%360 = 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + imageRotation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - imageRotation + 360) % 360;
        }

        mCamera.setDisplayOrientation(result);
        // Stored for the saved image. Example: display 90 plus sensor 270 gives 360, a full turn.
        imageRotation = imageRotation + cameraInfo.orientation;
    }

    /*
     * Класс обработчик событий поверхности превью
     */
    private class HolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            synchronized (mCameraLock) {
                if (mCamera != null) {
                    try {
                        // The preview starts once the surface exists. An IOException leaves
                        // previewStarted false, so capture stays disabled.
                        mCamera.setPreviewDisplay(holder);
                        mCamera.startPreview();
                        previewStarted = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            synchronized (mCameraLock) {
                if (mCamera != null) {
                    // The flag drops while orientation is reapplied. If startPreview throws, the
                    // flag stays false and capture is refused.
                    previewStarted = false;
                    setCameraDisplayOrientation(openedCameraId);
                    try {
                        mCamera.startPreview();
                        previewStarted = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The flag is the only change here; the camera itself is released in onPause.
            previewStarted = false;
        }
    }

    /*
     * Класс обработчик вызываемый после получения изображения
     */
    private class SavePictureTask extends AsyncTask<byte[], Void, Uri> {

        @Override
        protected Uri doInBackground(byte[]... data) {
            Bitmap bitmap;
            Bitmap rotatedBitmap;
            Uri picture = null;
            // The JPEG is decoded and rotated by imageRotation with filtering, then saved to
            // TMP_FOLDER plus camera.jpg. A Uri is returned only when the save reports success and
            // the file exists; any other path yields null, which onPostExecute turns into
            // RESULT_CANCELED.
            bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postRotate(imageRotation);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            if (rotatedBitmap != null) {
                String imageFile = AppFolders.getInstance().TMP_FOLDER + IMAGE_FILENAME;
                if (MediaHelper.getInstance().saveImageFromBitmap(imageFile, rotatedBitmap, Bitmap.CompressFormat.JPEG)) {
                    bitmap.recycle();
                    rotatedBitmap.recycle();
                    if (Utilities.fileExists(imageFile)) {
                        // The authority is the package name plus ".provider", which has to match
                        // the FileProvider the app declares.
                        picture = FileProvider.getUriForFile(App.getInstance(), App.getInstance().getPackageName() + ".provider", new File(imageFile));
                    }
                }
            }

            return picture;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (uri != null) {
                // The Uri is passed back under MediaStore.EXTRA_OUTPUT in the result intent.
                setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, uri));
            } else {
                setResult(RESULT_CANCELED);
            }
            // takePicture stops the preview, so the preview is restarted under the lock before the
            // activity finishes.
            synchronized (mCameraLock) {
                /*
                 * Перезапуск превью камеры
                 */
                if (mCamera != null) {
                    mCamera.startPreview();
                }
            }

            finish();
        }
    }
}

/*
 * Turns a camera flash on and off as a torch. On first use it picks either a camera2-based
 * controller, on API 23+ when CameraNewImpl.isCamera2ApiSupported returns true, or one based on
 * the old Camera API, and caches it in torch. The constructor records the newest instance in a
 * static field so turnFlashlightOff can reach it without a reference.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.annotation.Keep;

import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceToolsManager {
    public interface TorchController
    {
        void setTorch(boolean on);
        boolean isFlashAvailable();
    }

    public TorchController torch;

    /**
     * If reflection or construction throws, the error is printed, torch stays null and null is
     * returned; the next call tries again.
     */
    public final TorchController getTorch() {
        if (torch != null)
            return torch;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Class cls = Class.forName("com.e1c.mobile.CameraNewImpl");
                Method method = cls.getDeclaredMethod("isCamera2ApiSupported");
                // The support check is a static method, so the receiver passed to invoke is
                // ignored.
                boolean supported = (boolean) method.invoke(cls);
                if (supported) {
                    torch = new Camera2Torch();
                }
            }

            if (torch == null)
                torch = new LegacyTorch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return torch;
    }

    @Keep
    public DeviceToolsManager() {
        // Each construction replaces the static instance, so static calls act on the most recently
        // created manager.
        instance = this;
    }

    @SuppressLint("NewApi")
    public class Camera2Torch implements TorchController
    {
        @Override
        public void setTorch(boolean on)
        {
            CameraManager cameraManager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);

            if (cameraManager != null) {
                try {
                    String id = cameraManager.getCameraIdList()[0];

                    cameraManager.setTorchMode(id, on);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean isFlashAvailable()
        {
            try
            {
                CameraManager cameraManager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);

                if (cameraManager != null) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics("0");

                    // Returns a Boolean that is unboxed; a null value throws, which the catch
                    // turns into false.
                    return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Keeps the camera open with a running preview while the torch is on. Turning it on again
     * while it is open does nothing, and turning it off releases the camera so other code can open
     * it.
     */
    public class LegacyTorch implements TorchController
    {
        public Camera camera;

        @Override
        public void setTorch(boolean on)
        {
            if(on)
            {
                if (camera != null)
                    return;

                // Camera.open() takes the first back-facing camera and throws a RuntimeException,
                // not caught here, if it cannot be opened.
                camera = Camera.open();

                Camera.Parameters parameters = camera.getParameters();

                // setParameters throws on a focus mode the camera does not support.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);

                try
                {
                    // The preview runs on a SurfaceTexture that is never displayed.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                camera.startPreview();

                if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung"))
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera)
                        {
                        }
                    });
            }
            else
            {
                if(camera != null)
                {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        }

        @Override
        public boolean isFlashAvailable()
        {
            return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
    }

    public static DeviceToolsManager instance;

    public static void turnFlashlightOff()
    {
        // Does nothing if no manager has been constructed yet.
        if(instance != null)
        {
            instance.getTorch().setTorch(false);
        }
    }

    @Keep
    public boolean flashlightSupported()
    {
        return getTorch().isFlashAvailable();
    }

    @Keep
    public void turnFlashlightOn(boolean state)
    {
        TorchController controller = getTorch();

        if(!controller.isFlashAvailable())
            return;

        controller.setTorch(state);
    }
}

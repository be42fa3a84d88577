package com.zenmerex.alarm.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

class FlashlightController(private val context: Context) {
    private val cameraManager: CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraId: String? = null  // The camera ID for the flashlight
    private var isFlashOn = false  // State of the flashlight

    /**
     * Only the first camera reporting a flash unit is kept. If none exists or the lookup throws,
     * cameraId stays null and every toggle only logs an error.
     */
    init {
        try {
            // Loop through all camera IDs and find the first one that has a flash unit
            for (id in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                if (flashAvailable == true) {
                    cameraId = id
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("FlashlightController", "Error finding camera with flash: ${e.message}")
        }
    }

    /**
     * This reflects the last successful toggle made through this instance, not torch changes made
     * elsewhere.
     */
    fun isFlashlightOn(): Boolean {
        return isFlashOn
    }

    // Function to turn the flashlight on or off based on the argument
    fun toggleFlashlight(isFlashOn: Boolean) {
        try {
            if (cameraId != null) {
                cameraManager.setTorchMode(cameraId!!, isFlashOn)
                // The state is recorded only after setTorchMode returns, so a thrown error leaves
                // isFlashOn unchanged.
                this.isFlashOn = isFlashOn
                val state = if (isFlashOn) "on" else "off"
                Log.d("FlashlightController", "Flashlight turned $state")
            } else {
                Log.e("FlashlightController", "No camera with flash found.")
            }
        } catch (e: Exception) {
            Log.e("FlashlightController", "Error toggling flashlight: ${e.message}")
        }
    }
}

/*
 * Plain holders that pair a camera device with parameters or with a wrapped Handler.
 */
package compat

import android.hardware.camera2.CameraDevice
import android.os.Handler

class ModernDeviceCompat(val device: CameraDevice?, val params: Any?)

class LegacyDeviceCompat(val device: CameraDevice?, val wrapper: HandlerWrapper)

class HandlerWrapper(val handler: Handler?)

/*
 * Stand-in for CameraX (androidx.camera.lifecycle, not served): binds use cases to the stand-in
 * camera for a lifecycle owner. The camera runs while the owner is started and lets its use cases
 * go when the owner is destroyed. Only the members the code calls.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val observers = mutableMapOf<LifecycleOwner, DefaultLifecycleObserver>()

    fun getCameraInfo(cameraSelector: CameraSelector): CameraInfo = StandInCamera

    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera =
        bind(owner, useCases.toList(), null)

    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera =
        bind(owner, useCaseGroup.useCases, useCaseGroup.viewPort)

    private fun bind(owner: LifecycleOwner, useCases: List<UseCase>, viewPort: androidx.camera.core.ViewPort?): Camera {
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to create use case mediator with destroyed lifecycle." }
        StandInCamera.bind(owner, useCases, viewPort)
        if (owner !in observers) {
            val observer = object : DefaultLifecycleObserver {
                override fun onStart(o: LifecycleOwner) { StandInCamera.active = true }
                override fun onStop(o: LifecycleOwner) { StandInCamera.active = false }
                override fun onDestroy(o: LifecycleOwner) {
                    observers.remove(o)
                    StandInCamera.unbind(StandInCamera.bound.filter { it.owner === o })
                }
            }
            observers[owner] = observer
            owner.lifecycle.addObserver(observer)
        }
        return StandInCamera
    }

    fun unbindAll() {
        StandInCamera.unbind(StandInCamera.bound.toList())
        observers.forEach { (o, obs) -> o.lifecycle.removeObserver(obs) }
        observers.clear()
        StandInCamera.active = false
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = StandInCamera.done { instance }
    }
}

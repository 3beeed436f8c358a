/*
 * Tilts a view by adding device rotation, read from the game rotation vector sensor, to finger
 * drags on a separate touch area, and writes the result straight into the view's rotationX and
 * rotationY. Sensor samples add angle changes into roll and pitch, drags set offsets, and
 * applyRotation combines the two. When the finger lifts, or when the device has held still past a
 * deadline, release zeroes every offset and starts two springs back to 0 degrees. Sensor input
 * stays paused until both springs end. start registers the sensor and obtains a VelocityTracker,
 * and stop undoes both.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import app.launcher.TouchUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot

class AppComponent(context: Context, targetView: View, private val touchArea: ViewGroup) : SensorEventListener, DynamicAnimation.OnAnimationEndListener {

    private val sensorManager: SensorManager
    private val gravitySensor: Sensor?
    private val rotationMatrix: FloatArray = FloatArray(9)
    private val angleChange: FloatArray
    private val previousMatrix: FloatArray
    private var registered: Boolean = false
    private var lastTimestamp: Long = 0                // 마지막 기울임 변화 time

    private var pitch = 0f
    private var roll = 0f

    private val targetView: View

    /**
     * Holds -1 while disarmed; otherwise it is a sensor timestamp in nanoseconds after which
     * stillness triggers a return to center.
     */
    private var idleDeadline: Long = -1                // 기울임 변화가 없는 time
    /**
     * Set true while the springs run, so sensor samples cannot fight the animation.
     */
    private var sensorPaused: Boolean = false

    /**
     * Cleared while a finger is down, so stillness cannot snap the view back mid-drag.
     */
    private var returnToCenter: Boolean = true          // 진정 모드인지 여부
    private var velocityTracker: VelocityTracker

    private val pitchSpring: SpringAnimation;
    private val rollSpring: SpringAnimation;

    //touch
    private var dragPitch = 0f
    private var dragYaw = 0f
    private var maxFlingVelocity: Float = 0.0f

    init {
        this.targetView = targetView

        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        angleChange = FloatArray(3)
        previousMatrix = FloatArray(9)

        velocityTracker = VelocityTracker.obtain()

        val springConfig = SpringForce(0f)
        springConfig.setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY)
        springConfig.setStiffness(SpringForce.STIFFNESS_LOW)

        pitchSpring = SpringAnimation(targetView, DynamicAnimation.ROTATION_X)
        pitchSpring.setSpring(springConfig)
        pitchSpring.addEndListener(this)
        pitchSpring.setMinValue(-25f).setMaxValue(25f)

        rollSpring = SpringAnimation(targetView, DynamicAnimation.ROTATION_Y)
        rollSpring.setSpring(springConfig)
        rollSpring.addEndListener(this)
        rollSpring.setMinValue(-25f).setMaxValue(25f)

        var lastX = 0f
        var lastY = 0f
        var startRoll = 0f
        var startPitch = 0f

        val sensitivity = TouchUtils.getTouchSensitivity(context)
        maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
        touchArea.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                velocityTracker.addMovement(event)
                when (event.getAction()) {
                    // Records the drag origin and cancels the springs. Cancelling fires
                    // onAnimationEnd, which resumes sensor input.
                    MotionEvent.ACTION_DOWN -> {
                        lastX = event.getX()
                        lastY = event.getY()
                        startRoll = dragPitch
                        startPitch = dragYaw
                        pitchSpring.cancel()
                        rollSpring.cancel()
                        returnToCenter = false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Velocity is in pixels per second, capped at the platform fling maximum.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)
                        val xVel = velocityTracker.getXVelocity()
                        val yVel = velocityTracker.getYVelocity()
                        val velSensitivity = 5f
                        // The factor 0.0025 times 5 gives 0.0125, so a 1000 px/s horizontal fling
                        // starts rollSpring at -12.5 degrees per second.
                        release(xVel * -0.0025f * velSensitivity, yVel * 0.0025f * velSensitivity)
                        returnToCenter = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A 100 px downward drag at sensitivity 1 gives 0.25, so dragPitch becomes
                        // 0.25 and, with roll at 0, rotationX is sin(0.5) times 18, about 8.6
                        // degrees.
                        val rollChange = (event.getX() - lastX) * -0.0025f
                        val pitchChange = (event.getY() - lastY) * 0.0025f
                        dragPitch = startRoll + pitchChange / sensitivity
                        dragYaw = startPitch + rollChange / sensitivity
                        applyRotation()
                    }
                }
                return true
            }
        })
    }

    private fun applyRotation() {
        // Clamping the sum to plus or minus pi/4 keeps the doubled angle within plus or minus
        // pi/2, so sin stays monotonic and the tilt never exceeds 18 degrees.
        targetView.rotationX = (Math.sin(2.0 * (roll + dragPitch).coerceIn(-PI.toFloat() / 4, PI.toFloat() / 4)) * 0.1 * 180).toFloat()
        targetView.rotationY = (Math.sin(2.0 * (pitch + dragYaw).coerceIn(-PI.toFloat() / 4, PI.toFloat() / 4)) * 0.1 * 180).toFloat()
    }

    /**
     * Clears the drag and sensor offsets so that later tilt builds up from zero, then lets the
     * springs carry the view's current angles back to 0.
     */
    private fun release(yawVelocity: Float, pitchVelocity: Float) {
        dragPitch = 0f
        dragYaw = 0f

        roll = 0f
        pitch = 0f

        previousMatrix.fill(0f);
        pitchSpring.setStartVelocity(pitchVelocity)
        rollSpring.setStartVelocity(yawVelocity)

        pitchSpring.start()
        rollSpring.start()

        sensorPaused = true
        // Disarms the idle check until the sensor reports new motion.
        idleDeadline = -1;
    }

    fun start() {
        if (registered) {
            return
        }

        registered = true
        if (gravitySensor != null) {
            // 50 ms sampling period
            sensorManager.registerListener(this, gravitySensor, 50000)
        }
        velocityTracker = VelocityTracker.obtain()
    }

    fun stop() {
        if (!registered) {
            return
        }
        registered = false

        sensorManager.unregisterListener(this)
        velocityTracker.recycle()
    }

    override fun onAnimationEnd(animation: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
        // Both springs share this listener. Resuming only when neither is running keeps the first
        // spring to finish from unpausing the sensor while the other still moves.
        if (rollSpring.isRunning() || pitchSpring.isRunning()) {
            return
        }
        sensorPaused = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (sensorPaused || event == null) {
            return
        }

        if (event.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getAngleChange(angleChange, rotationMatrix, previousMatrix)
            // Keeps this matrix so that the next sample measures its change from this one.
            rotationMatrix.copyInto(previousMatrix)

            // Angle in radians over elapsed nanoseconds. The result is used only after the
            // first-sample check below.
            val yawVelocity = (hypot(angleChange[1].toDouble(), angleChange[2].toDouble()) / abs(event.timestamp - lastTimestamp))

            // The first sample only records its timestamp, because there is no earlier time to
            // divide by.
            if (lastTimestamp == 0L) {
                if (angleChange[0] == 0f && angleChange[1] == 0f) {
                    return
                }
                lastTimestamp = event.timestamp
                return
            }

            lastTimestamp = event.timestamp

            // 2e-10 rad/ns is 0.2 rad/s, so a 50 ms sample must move more than 0.01 rad to count
            // as motion.
            if (yawVelocity < 2 * 1e-10) { // 속도에 따른 deadzone
                if (idleDeadline != -1L && idleDeadline < lastTimestamp && returnToCenter) {
                    release(0f, 0f)
                }
                return
            }

            // Each moving sample pushes the deadline 100 ms past itself, and still samples after
            // that release the view.
            idleDeadline = event.timestamp + DECAY_TIME

            // Subtracting accumulates the device's turn as the opposite tilt of the view.
            roll -= angleChange[1]
            pitch -= angleChange[2]
            applyRotation()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        /**
         * Nanoseconds, matching sensor event timestamps, so this is 100 ms.
         */
        private const val DECAY_TIME = 100000000
    }
}

/** The pro card's tilt by the device's rotation and by drags, as the unlocked page names it. */
typealias SensorTiltController = AppComponent

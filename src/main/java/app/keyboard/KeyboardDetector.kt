/*
 * Detects whether the soft keyboard is showing by watching the anchor view's global layout passes
 * and comparing the screen height from CurrentScreen with the bottom of the window's visible
 * frame. startDetecting must run first, because it sets the lateinit anchor view and listener and
 * registers the layout listener, and every height lookup goes through isLandscape, which reads the
 * anchor view. A pass that finds a gap above the threshold saves that gap per orientation in
 * SettingsStore, and getStoredKeyboardHeight reads it back. The listener is called only when the
 * open state flips.
 */
package app.keyboard

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import app.keyboard.log.Logger
import app.storage.SettingsStore

/**
 * 鍵盤偵測器
 */
class KeyboardDetector {
    companion object {
        /**
         * Returns the height saved for the current orientation, or the estimate when the saved
         * value is 0 or less; the default of 0 means nothing has been saved yet. Example: in
         * portrait with nothing stored on a 1080x2400 screen, this yields 2400 / 2 = 1200.
         */
        fun getStoredKeyboardHeight(keyboardDetector: KeyboardDetector): Int {
            return if (keyboardDetector.isLandscape()) {
                val settingsStore = SettingsStore()
                val stored = settingsStore.get(settingsStore.landscapeKey, 0) as Int
                if (stored > 0) {
                    stored
                } else {
                    keyboardDetector.estimateKeyboardHeight()
                }
            } else {
                val settingsStore = SettingsStore()
                val stored = settingsStore.get(settingsStore.portraitKey, 0) as Int
                if (stored > 0) {
                    stored
                } else {
                    keyboardDetector.estimateKeyboardHeight()
                }
            }
        }
    }

    lateinit var anchorView: View
    /**
     * Reused buffer for getLocationInWindow; index 1 holds the anchor's window y coordinate, which
     * is passed to the listener.
     */
    val anchorLocation = IntArray(2)
    lateinit var keyboardListener: KeyboardVisibilityListener
    var keyboardOpen: Boolean = false
    var layoutPassCount: Int = 0
    /**
     * startDetecting sets this to the real size, but each layout pass replaces it with the visible
     * size; while it is null, estimateKeyboardHeight uses fixed defaults.
     */
    var screenSize: Point? = null
    val log: Logger = Logger.getLogger("KeyboardDetector")

    val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                ++layoutPassCount

                screenSize = CurrentScreen.getInstance().visibleSize

                val visibleFrameRect: Rect = Rect()
                anchorView.getWindowVisibleDisplayFrame(visibleFrameRect)

                // Example: a visible height of 2400 and a frame bottom of 1500 give a gap of 900,
                // which counts as open and is saved under the portrait key when in portrait.
                val keyboardHeight: Int = screenSize!!.y - visibleFrameRect.bottom
                val isKeyboardOpen: Boolean
                if (keyboardHeight > 300) { // a gap above 300px below the visible frame means the keyboard is shown
                    val settingsStore = SettingsStore()
                    if (isLandscape()) {
                        settingsStore.put(settingsStore.landscapeKey, keyboardHeight)
                    } else {
                        settingsStore.put(settingsStore.portraitKey, keyboardHeight)
                    }
                    isKeyboardOpen = true
                } else {
                    isKeyboardOpen = false
                }
                log.log(
                    "KeyBoardDetector KeyboardHeight=%s,landscape=%s, open=%s",
                    getStoredKeyboardHeight(this@KeyboardDetector),
                    isLandscape(),
                    isKeyboardOpen
                )

                if (keyboardOpen != isKeyboardOpen) { // If stored state is not the same as detected state
                    keyboardOpen = isKeyboardOpen

                    // Obtain the anchor view's location in its window
                    anchorView.getLocationInWindow(anchorLocation)
                    val currentScreen = CurrentScreen.getInstance()
                    val listener = keyboardListener
                    // The keyboard's top edge in screen pixels; in the example above this is 2400
                    // − 900 = 1500.
                    val keyboardTop = currentScreen.visibleSize.y - getStoredKeyboardHeight(this@KeyboardDetector)
                    val sdkInt = Build.VERSION.SDK_INT
                    // System bar heights come from the platform dimension resources, 0 when unavailable
                    val statusBarId = if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) currentScreen.context.resources.getIdentifier("status_bar_height", "dimen", "android") else 0
                    val statusBarHeight = if (statusBarId > 0) currentScreen.context.resources.getDimensionPixelSize(statusBarId) else 0
                    val navigationBarId = if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) currentScreen.context.resources.getIdentifier("navigation_bar_height", "dimen", "android") else 0
                    val navigationBarHeight = if (navigationBarId > 0) currentScreen.context.resources.getDimensionPixelSize(navigationBarId) else 0
                    listener.onKeyboardVisibilityChanged(
                        isKeyboardOpen,
                        keyboardTop,
                        statusBarHeight,
                        navigationBarHeight,
                        anchorLocation[1]
                    )
                }

                // Declare actual keyboardOpen state
                keyboardOpen = isKeyboardOpen
            }
        }

    /**
     * Must be called before any other method, since the lateinit anchorView and keyboardListener
     * are only set here and reading either one earlier throws.
     */
    fun startDetecting(anchorView: View, onKeyBoardVisibilityChangeListener: KeyboardVisibilityListener) {
        this.anchorView = anchorView

        // Anchor view's location in its window
        anchorView.getLocationInWindow(anchorLocation)

        this.keyboardListener = onKeyBoardVisibilityChangeListener
        this.screenSize = CurrentScreen.getInstance().realSize

        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener)
    }

    /**
     * Takes half of one screen side: the smaller side in landscape and the larger side in
     * portrait. Example: 2400x1080 in landscape gives 1080 / 2 = 540. Without a screen size, it
     * returns 480 in landscape and 640 in portrait.
     */
    fun estimateKeyboardHeight(): Int {
        if (screenSize != null) {
            return (if (isLandscape()) {
                if (screenSize!!.x >= screenSize!!.y) {
                    screenSize!!.y
                } else {
                    screenSize!!.x
                }
            } else {
                if (screenSize!!.x <= screenSize!!.y) {
                    screenSize!!.y
                } else {
                    screenSize!!.x
                }
            }) / 2
        } else {
            return if (isLandscape()) {
                480
            } else {
                640
            }
        }
    }

    fun isLandscape(): Boolean {
        return (anchorView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    interface KeyboardVisibilityListener {
        /**
         * keyboardTop is in the same pixels as the screen size, the bar heights come from platform
         * dimension resources or are 0, and anchorY is the anchor's window y when the change was
         * seen.
         */
        fun onKeyboardVisibilityChanged(isOpen: Boolean, keyboardTop: Int, statusBarHeight: Int, navigationBarHeight: Int, anchorY: Int)
    }
}

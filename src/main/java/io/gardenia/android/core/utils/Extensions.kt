/*
 * Kotlin extension helpers for Android views, text spans, unit conversion, keyboard handling,
 * window insets and visibility animations, each working on its receiver alone. The animation
 * helpers start a delayed transition on the view's parent and then change visibility, so the
 * transition records the before and after states. None of the helpers share state, except that
 * each throttled click listener keeps its own last-click time.
 */
package io.gardenia.android.core.utils

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.transition.AutoTransition
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.viewbinding.ViewBinding
import java.math.BigDecimal
import kotlin.ranges.IntRange

const val UNAUTHORIZED_EXCEPTION_CATEGORY = 0b0000_0100

const val DEFAULT_CLICK_DELAY = 1000L

/**
 * Each call captures its own lastClickedTime, so separate views never throttle each other. The
 * time is recorded after the listener returns, so the delay runs from the end of the handled
 * click. With delay 1000, clicks at 5000 ms and 5600 ms leave only the first handled, and a click
 * at 6100 ms is handled again.
 */
fun <T : View> T.setThrottledClickListener(
    delay: Long = DEFAULT_CLICK_DELAY,
    clickListener: () -> Unit,
) {
    var lastClickedTime = 0L

    setOnClickListener {
        if (SystemClock.elapsedRealtime() - lastClickedTime < delay) return@setOnClickListener
        clickListener.invoke()
        lastClickedTime = SystemClock.elapsedRealtime()
    }
}

/**
 * Writes visibility only when it differs, so a view already in that state is left untouched.
 */
fun View.visible() {
    if (visibility != View.VISIBLE) visibility = View.VISIBLE
}

fun getScreenWidth() = Resources.getSystem().displayMetrics.widthPixels

fun getScreenHeight() = Resources.getSystem().displayMetrics.heightPixels

fun View.invisible() {
    if (visibility != View.INVISIBLE) visibility = View.INVISIBLE
}

fun View.gone() {
    if (visibility != View.GONE) visibility = View.GONE
}

/**
 * Uses the system display metrics, not a per-activity configuration, and toInt truncates: 10.dp at
 * density 2.75 gives 27.5, which becomes 27.
 */
val Int.dp: Int
    get() {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            Resources.getSystem().displayMetrics,
        ).toInt()
    }

/**
 * Same as dp, but COMPLEX_UNIT_SP also applies the user's font scale.
 */
val Int.sp: Int
    get() {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            this.toFloat(),
            Resources.getSystem().displayMetrics,
        ).toInt()
    }

val Float.dp: Float
    get() {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this,
            Resources.getSystem().displayMetrics,
        )
    }

val Float.sp: Float
    get() {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            this,
            Resources.getSystem().displayMetrics,
        )
    }

/**
 * Divides by density and adds 0.5 before truncating, rounding positive values to the nearest whole
 * number: 100.px at density 2.0 gives 50.5, which becomes 50.
 */
val Int.px: Int
    get() {
        return (this / Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

val Float.px: Float
    get() {
        // No truncation here, so the added 0.5 stays in the result: 100f at density 2.0 gives
        // 50.5f.
        return (this / Resources.getSystem().displayMetrics.density + 0.5f)
    }

/**
 * Passes this group as the parent so the layout's root gets layout params from it, while
 * attachToParent defaults to false and leaves adding the view to the caller.
 */
inline fun <T : ViewBinding> ViewGroup.inflateBinding(
    crossinline bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> T,
    attachToParent: Boolean = false,
): T {

    val inflater = LayoutInflater.from(context)
    return bindingInflater.invoke(inflater, this, attachToParent)
}

fun Context.showKeyboard(view: View) {
    // Focus is requested first because the input method only shows for a focused view.
    view.requestFocus()
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun Context.hideKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Hiding goes through the view's window token, and focus is cleared afterwards so the field no
    // longer holds the cursor.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
    view.clearFocus()
}

fun <T> SpannableStringBuilder.addClickWithData(
    data: T,
    range: IntRange,
    color: Int,
    needUnderline: Boolean,
    needBold: Boolean,
    onClickListener: (T) -> Unit
): SpannableStringBuilder {
    // A range outside 0..length returns the builder unchanged. Otherwise the steps run in order:
    // color, then the optional bold, then the click span.
    return if (range.first >= 0 && range.last <= length) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                onClickListener.invoke(data)
            }

            // Only the underline is set and the ClickableSpan default is not called, so the link
            // color is not applied and the ForegroundColorSpan color remains.
            override fun updateDrawState(tp: TextPaint) {
                tp.isUnderlineText = needUnderline
            }
        }
        val spanExtra = StyleSpan(Typeface.BOLD)

        color(color, range)
        if (needBold) setSpanExclusive(spanExtra, range)
        setSpanExclusive(clickableSpan, range)
        this
    } else {
        this
    }
}

fun SpannableStringBuilder.color(color: Int, range: IntRange): SpannableStringBuilder {
    // The span runs from range.first up to range.last, which is the exclusive end, so 0..5 colors
    // characters 0 to 4. Flags of 0 leave the default span behavior.
    if (range.first >= 0 && range.last <= length) {
        setSpan(ForegroundColorSpan(color), range.first, range.last, 0)
    }
    return this
}

fun SpannableStringBuilder.setSpanExclusive(what: Any, range: IntRange) {
    setSpan(what, range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun View.setMargins(start: Int? = null, top: Int? = null, end: Int? = null, bottom: Int? = null) {
    // A view whose params are not MarginLayoutParams is left unchanged, and a null argument keeps
    // that side's current margin.
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val p = layoutParams as ViewGroup.MarginLayoutParams
        p.marginStart = start ?: p.marginStart
        p.topMargin = top ?: p.topMargin
        p.marginEnd = end ?: p.marginEnd
        p.bottomMargin = bottom ?: p.bottomMargin
        // Assigning the params back makes the view request a new layout, so the margins take
        // effect.
        layoutParams = p
    }
}

fun View.applySystemBarInsetsAsPadding() {
    // Padding is captured once, when the method is called, so repeated inset dispatches add to the
    // original padding instead of piling up. With a top padding of 16 and a status bar of 24, the
    // padding is 40 on every dispatch.
    val initialPading =
        (this.paddingLeft to this.paddingTop) to (this.paddingRight to this.paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v: View, insets: WindowInsetsCompat ->
        val systemBars =
            insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())

        v.setPadding(
            initialPading.first.first + systemBars.left,
            initialPading.first.second + systemBars.top,
            initialPading.second.first + systemBars.right,
            initialPading.second.second + systemBars.bottom,
        )

        // Consuming the insets stops them from reaching child views.
        WindowInsetsCompat.CONSUMED
    }

    // Asks for a fresh dispatch so the listener also runs when the view is already attached.
    ViewCompat.requestApplyInsets(this)
}

fun Double.toPlainString(): String {
    // BigDecimal.valueOf works from the Double's shortest decimal form, and toPlainString avoids
    // exponents: 2.50 gives "2.5" and 100.0 gives "100".
    return BigDecimal.valueOf(this)
        .stripTrailingZeros()
        .toPlainString()
}

fun View.slideAndFadeIn(duration: Int = 150) {
    if (visibility != View.VISIBLE) {
        val slide = Slide(Gravity.START).apply {
            mode = Slide.MODE_IN
            this.duration = duration.toLong()
            interpolator = DecelerateInterpolator()
        }
        val fade = TransitionSet().apply {
            addTransition(slide)
            addTransition(Fade(Fade.IN))
            this.duration = duration.toLong()
            interpolator = DecelerateInterpolator()
        }

        // The view must have a ViewGroup parent, or the cast throws. The transition must begin
        // before visibility changes so it can capture the starting state.
        TransitionManager.beginDelayedTransition(this.parent as ViewGroup, fade)
        visibility = View.VISIBLE
    }
}

fun View.slideAndFadeOutToLeftToInvisible(duration: Int = 150) {
    // Only a VISIBLE view animates. It ends INVISIBLE, so its layout space is kept.
    if (visibility == View.VISIBLE) {
        val slide = Slide(Gravity.START).apply { mode = Slide.MODE_OUT }
        slide.duration = duration.toLong()
        slide.interpolator = DecelerateInterpolator()
        val fade = Fade(Fade.OUT)
        fade.duration = duration.toLong()
        fade.interpolator = DecelerateInterpolator()
        val transitionSet = TransitionSet().apply {
            addTransition(slide)
            addTransition(fade)
        }
        TransitionManager.beginDelayedTransition(this.parent as ViewGroup, transitionSet)
        visibility = View.INVISIBLE
    }
}

fun View.visibleAnimation(duration: Int = 150) {
    if (visibility != View.VISIBLE) {
        // AutoTransition fades the view and also animates sibling bounds that shift because of the
        // change.
        val autoTransition = AutoTransition()
        autoTransition.duration = duration.toLong()
        autoTransition.interpolator = DecelerateInterpolator()
        TransitionManager.beginDelayedTransition(
            this.parent as ViewGroup,
            autoTransition,
        )
        visible()
    }
}

fun View.invisibleAnimation(duration: Int = 150) {
    if (visibility != View.INVISIBLE) {
        val autoTransition = AutoTransition()
        autoTransition.duration = duration.toLong()
        autoTransition.interpolator = DecelerateInterpolator()
        TransitionManager.beginDelayedTransition(
            this.parent as ViewGroup,
            autoTransition,
        )
        invisible()
    }
}

fun View.goneAnimation(duration: Int = 150) {
    if (visibility != View.GONE) {
        val autoTransition = AutoTransition()
        autoTransition.duration = duration.toLong()
        autoTransition.interpolator = DecelerateInterpolator()
        TransitionManager.beginDelayedTransition(
            this.parent as ViewGroup,
            autoTransition,
        )
        gone()
    }
}

/**
 * Animates the top margin of a view to a target value.
 *
 * This function uses a ValueAnimator to smoothly interpolate between the current top margin
 * and the target value. The margin is applied during each animation step of the ValueAnimator.
 *
 * @param toMargin The target top margin for the view.
 * @param [duration] The duration of the animation in milliseconds (optional, default is 300ms).
 */
fun View.animateMarginTop(toMargin: Int, duration: Long = 300L) {
    // The same params object is changed on each frame and assigned back so every step triggers a
    // relayout. The view needs MarginLayoutParams, or the cast throws.
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    val startMargin = layoutParams.topMargin
    // When the view is already at the target margin, no animator is created.
    if (startMargin == toMargin) return
    ValueAnimator.ofInt(startMargin, toMargin).apply {
        this.duration = duration
        interpolator = DecelerateInterpolator()
        addUpdateListener { animator ->
            layoutParams.topMargin = animator.animatedValue as Int
            this@animateMarginTop.layoutParams = layoutParams
        }
    }.start()
}

fun Context.restartApp(activity: Class<*>) {
    // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the existing
    // task so the given activity becomes its only root.
    this.startActivity(
        Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
}

/**
 * Null or empty input returns false before the pattern matcher runs.
 */
fun CharSequence?.isValidEmail() =
    !isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/*
 * Shows an editable program text with a line-number gutter, stop-mark dots, a current-line band,
 * search and delimiter highlights, and syntax colours applied only around the viewport. External
 * values come in through setProgramValue, wait until the view is laid out, and are then applied in
 * one of three ways: setText, a prefix/suffix splice, or a hidden load on a later post for large
 * texts. User edits travel back through the TextWatcher into changeListener. lineStarts keeps the
 * document offset of every logical line in step with each edit, and numbering, line lookup and
 * scrolling all binary-search it. Touch is handled by its own drag, fling and fast-scroll-thumb
 * logic, and read-only mode turns taps into line selection or stop-mark toggles.
 */
package com.torrotix.android.editor

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Editable
import android.text.Layout
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.KeyListener
import android.text.method.MovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.OverScroller
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.ui.text.input.TextFieldValue

class LegacyNativeCncEditor @JvmOverloads constructor(
    context: Context,
) : AppCompatEditText(context) {
    /**
     * Receives the full text plus the selection start and end, each clamped to at least 0, after
     * every user edit. It also fires on selection changes, except in read-only mode and while an
     * external value is being applied.
     */
    var changeListener: ((String, Int, Int) -> Unit)? = null

    /**
     * setEditorAppearance rebuilds this map so that every syntax kind has an entry, and
     * applySyntax depends on that through getValue.
     */
    private var activeSyntaxColors: Map<EditorSyntaxKind, Int> = EditorSyntaxPalette.defaultArgb
    /**
     * One-based logical line numbers; onDraw paints a red dot in the gutter for each one.
     */
    private var stopMarkedLines = emptySet<Int>()
    private var searchMatchRanges = emptyList<IntRange>()
    private var activeSearchMatch: IntRange? = null
    /**
     * Offset of the first character of each logical line. Index 0 stays 0, and the size is the
     * newline count plus one, so "G0\nG1" gives [0, 3].
     */
    private var lineStarts = intArrayOf(0)
    /**
     * Character range that refreshVisibleSyntax last coloured. Null forces the next refresh to
     * recolour.
     */
    private var visibleSyntaxRange: IntRange? = null
    /**
     * Keeps syntaxRefreshRunnable from being queued more than once at a time.
     */
    private var syntaxRefreshPosted = false
    private val syntaxRefreshRunnable = object : Runnable {
        override fun run() {
            // While a finger is tracked or a fling runs, the runnable reposts itself every 100 ms.
            // syntaxRefreshPosted stays true during that time, so scheduleVisibleSyntaxRefresh
            // adds no duplicates.
            if (velocityTracker != null || !flingScroller.isFinished) {
                postDelayed(this, 100L)
                return
            }
            syntaxRefreshPosted = false
            refreshVisibleSyntax()
        }
    }
    /**
     * Only the newest value received before layout is kept; an earlier pending value is
     * overwritten.
     */
    private var pendingProgramValue: TextFieldValue? = null
    private var pendingProgramValuePosted = false
    private val pendingProgramValueRunnable = object : Runnable {
        override fun run() {
            pendingProgramValuePosted = false
            // Without a laid-out width there are no valid line breaks or offsets, so the runnable
            // retries on the next animation frame.
            if (!isLaidOut || width <= 0) {
                schedulePendingProgramValue()
                return
            }
            val value = pendingProgramValue ?: return
            pendingProgramValue = null
            applyProgramValue(value)
        }
    }
    /**
     * appliedText is what the view last received, from an external value or a user edit, and is
     * compared with incoming values to detect real changes. publishedText is what goes to
     * changeListener and can run ahead of the view while a value is pending.
     */
    private var appliedText = ""
    private var publishedText = ""
    /**
     * While true, the TextWatcher ignores changes and onSelectionChanged reports nothing, so
     * programmatic updates are not echoed back as user edits.
     */
    private var applyingExternalValue = false
    private var readOnlyMode = false
    private var systemKeyboardEnabled = false
    /**
     * Int.MIN_VALUE is a sentinel that makes the next reportFirstVisibleLine notify whatever line
     * is visible.
     */
    private var lastReportedFirstVisibleLine = Int.MIN_VALUE
    /**
     * These two fields remember the last restore and centre requests so that repeats are ignored.
     * They are cleared by new text or a manual scroll so the same line can be requested again.
     */
    private var lastViewportRestoreLine: Int? = null
    private var lastViewportCenterLine: Int? = null
    /**
     * The last selection asked for by an external value, with Int.MIN_VALUE meaning none. It lets
     * an unchanged selection be skipped and lets requestEditorFocus restore a caret.
     */
    private var lastRequestedSelectionStart = Int.MIN_VALUE
    private var lastRequestedSelectionEnd = Int.MIN_VALUE
    private var highlightedLogicalLine: Int? = null
    /**
     * Non-null while a large text waits for progressiveProgramRunnable to call setText.
     */
    private var progressiveProgramText: String? = null
    private var progressiveSelectionStart = 0
    private var progressiveSelectionEnd = 0
    /**
     * Texts of 262,144 characters or more skip a direct setText: a splice is tried first, then a
     * progressive load.
     */
    private val progressiveProgramThreshold = 256 * 1024
    /**
     * A splice is allowed only when both the removed span and the inserted span are at most 65,536
     * characters.
     */
    private val localizedProgramUpdateLimit = 64 * 1024
    private val progressiveProgramRunnable = object : Runnable {
        override fun run() {
            // The string instance read here is the one passed to finishProgressiveProgramLoad. Its
            // identity check makes the call a no-op if the field was cleared or replaced in the
            // meantime.
            val text = progressiveProgramText ?: return
            // The flag keeps the TextWatcher from rebuilding lineStarts, which
            // beginProgressiveProgramLoad already built; the finally resets it even if setText
            // throws.
            applyingExternalValue = true
            try {
                setText(text)
            } finally {
                applyingExternalValue = false
            }
            finishProgressiveProgramLoad(text)
        }
    }
    /**
     * updateGutterMetrics replaces this width. The left padding is kept at gutterWidth + 10dp so
     * text starts to the right of the gutter.
     */
    private var gutterWidth = dp(52)
    private val gutterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(100, 116, 139)
        textSize = 12f.sp()
        textAlign = Paint.Align.RIGHT
        typeface = Typeface.MONOSPACE
    }
    private val gutterBackground = Paint().apply { color = Color.rgb(242, 242, 247) }
    private val currentLinePaint = Paint().apply { color = Color.argb(20, 20, 108, 148) }
    private val stopMarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(220, 38, 38) }
    private val fastScrollTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(36, 100, 116, 139) }
    private val fastScrollThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(166, 100, 116, 139) }
    /**
     * A DOWN within this strip at the right edge can start a thumb drag.
     */
    private val fastScrollTouchWidth = dp(36)
    private val fastScrollTrackInset = dp(4)
    private val fastScrollMinimumThumbHeight = dp(44)
    /**
     * Movement of at most touchSlop counts as a tap; anything beyond it becomes a scroll.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minimumFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maximumFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private val flingScroller = OverScroller(context)
    /**
     * Captured in init so setPresentationMode can null them for read-only mode and put them back
     * afterwards.
     */
    private var editableKeyListener: KeyListener? = null
    private var editableMovementMethod: MovementMethod? = null
    private var velocityTracker: VelocityTracker? = null
    private var fastScrollDragging = false
    /**
     * Thumb position from 0 to 1 set by the last drag. It stays non-null through the two-frame
     * settle after release, and bringPointIntoView refuses to scroll for that whole time.
     */
    private var fastScrollTargetFraction: Float? = null
    /**
     * Distance from the thumb top to the pointer, so the grabbed point of the thumb stays under
     * the finger.
     */
    private var fastScrollDragOffsetY = 0f
    /**
     * True when a DOWN arrived while the view lacked focus. The framework then never sees that
     * gesture, and a tap is handled by finishEditorTap.
     */
    private var touchStartedWithoutFocus = false

    var firstVisibleLineListener: ((Int) -> Unit)? = null
    var contentReadyListener: (() -> Unit)? = null
    var editorTapListener: (() -> Unit)? = null
    var pasteCompletedListener: ((Boolean) -> Unit)? = null
    var logicalLineSelectedListener: ((Int) -> Unit)? = null
    var stopMarkToggleListener: ((Int) -> Unit)? = null
    var manualScrollListener: (() -> Unit)? = null
    private var manualScrollReported = false
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchDownScrollY = 0
    private var lastTouchY = 0f

    init {
        // The soft keyboard stays off until setSystemKeyboardEnabled(true). With horizontal
        // scrolling off, long lines wrap, so one logical line can cover several layout lines; that
        // is why lineStarts is kept apart from layout lines.
        isEmojiCompatEnabled = false
        typeface = Typeface.MONOSPACE
        textSize = 16f
        gravity = Gravity.TOP or Gravity.START
        setTextColor(Color.rgb(17, 17, 17))
        setBackgroundColor(Color.WHITE)
        setPadding(gutterWidth + dp(10), dp(8), dp(18), 0)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        showSoftInputOnFocus = false
        setHorizontallyScrolling(false)
        breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Saved before any read-only switch can null them.
        editableKeyListener = keyListener
        editableMovementMethod = movementMethod

        addTextChangedListener(object : TextWatcher {
            // These fields carry the edit's position, removed count, added count and newline flag
            // from beforeTextChanged to afterTextChanged.
            private var editedStart = 0
            private var removedCount = 0
            private var addedCount = 0
            private var lineStructureChanged = false

            override fun beforeTextChanged(source: CharSequence?, start: Int, count: Int, after: Int) {
                if (applyingExternalValue) return
                editedStart = start
                removedCount = count
                // The removed text is checked for a newline before it disappears, because deleting
                // a line break also changes the line structure.
                lineStructureChanged = source?.subSequence(start, (start + count).coerceAtMost(source.length))
                    ?.contains('\n') == true
            }

            override fun onTextChanged(source: CharSequence?, start: Int, before: Int, count: Int) {
                if (applyingExternalValue) return
                // An inserted newline also marks the line structure as changed.
                editedStart = start
                addedCount = count
                source?.subSequence(start, (start + count).coerceAtMost(source.length))
                    ?.let { insertedText ->
                        if (insertedText.contains('\n')) {
                            lineStructureChanged = true
                        }
                    }
            }

            override fun afterTextChanged(source: Editable?) {
                if (source == null || applyingExternalValue) return
                // Net length change. For example, replacing 3 characters with 5 gives +2.
                val delta = addedCount - removedCount
                // When a newline was added or removed, lineStarts is rebuilt from scratch.
                // Otherwise only the starts after the edit move, so typing one character at offset
                // 10 adds 1 to every start greater than 10.
                if (lineStructureChanged) {
                    rebuildLineStarts(source)
                } else if (delta != 0) {
                    shiftLineStartsAfter(editedStart, delta)
                }
                // Only the logical line holding the edit start is recoloured here. If lines were
                // added or removed, visibleSyntaxRange becomes null, so the next
                // refreshVisibleSyntax recolours the whole window.
                applySyntax(source, affectedLineRange(source, editedStart))
                visibleSyntaxRange = adjustedVisibleSyntaxRange(
                    current = visibleSyntaxRange,
                    editStart = editedStart,
                    delta = delta,
                    lineStructureChanged = lineStructureChanged,
                    textLength = source.length,
                )
                // Both copies are updated so that a later setProgramValue carrying this same text
                // is seen as no change.
                publishedText = source.toString()
                appliedText = publishedText
                changeListener?.invoke(
                    publishedText,
                    selectionStart.coerceAtLeast(0),
                    selectionEnd.coerceAtLeast(0),
                )
                invalidate()
            }
        })
        // Every scroll, whether from a drag, a fling or scrollTo, queues a recolour and reports
        // the first visible line.
        setOnScrollChangeListener { _, _, _, _, _ ->
            scheduleVisibleSyntaxRefresh()
            reportFirstVisibleLine()
        }
    }

    /**
     * Content height is the larger of the layout height and one lineHeight per logical line, so
     * there is an estimate even without a layout. For example, 1000 lines at 40 px with 8 px top
     * padding in an 800 px view gives 40008 - 800 = 39208.
     */
    private fun maximumVerticalScroll(): Int {
        val contentHeight = maxOf(layout?.height ?: 0, lineStarts.size * lineHeight) +
            totalPaddingTop + totalPaddingBottom
        return (contentHeight - height).coerceAtLeast(0)
    }

    /**
     * Returns null when nothing can scroll or the view is too short for the track. The thumb
     * height is proportional to the visible share of the content, with a 44dp floor. For example,
     * a 1000 px view with a 4 px inset has a 992 px track. With maxScroll 9000 the raw thumb is
     * 99.2 px, raised to the floor, and at half scroll the thumb top sits half the remaining
     * travel below the track top.
     */
    private fun fastScrollMetrics(): NativeFastScrollMetrics? {
        val maximumScrollY = maximumVerticalScroll()
        if (maximumScrollY <= 0 || height <= fastScrollTrackInset * 2) {
            return null
        }
        val trackTop = fastScrollTrackInset.toFloat()
        val trackBottom = (height - fastScrollTrackInset).toFloat()
        val trackHeight = (trackBottom - trackTop).coerceAtLeast(1f)
        val minimumHeight = fastScrollMinimumThumbHeight.toFloat().coerceAtMost(trackHeight)
        val contentHeight = (height + maximumScrollY).toFloat()
        val thumbHeight = (trackHeight * height / contentHeight).coerceIn(minimumHeight, trackHeight)
        val travel = (trackHeight - thumbHeight).coerceAtLeast(0f)
        val progress = (scrollY.toFloat() / maximumScrollY).coerceIn(0f, 1f)
        return NativeFastScrollMetrics(
            maximumScrollY = maximumScrollY,
            trackTop = trackTop,
            trackBottom = trackBottom,
            thumbTop = trackTop + travel * progress,
            thumbHeight = thumbHeight,
        )
    }

    /**
     * Starts only when the content scrolls and the DOWN lands in the right-hand strip. Grabbing
     * the thumb keeps the grip offset, while pressing the track centres the thumb on the finger.
     * Any fling is stopped and the parent may not intercept.
     */
    private fun beginFastScroll(event: MotionEvent): Boolean {
        val metrics = fastScrollMetrics() ?: return false
        if (event.x < width - fastScrollTouchWidth) {
            return false
        }
        cancelVelocityTracking()
        finishFling()
        fastScrollDragging = true
        fastScrollDragOffsetY = if (event.y in metrics.thumbTop..(metrics.thumbTop + metrics.thumbHeight)) {
            event.y - metrics.thumbTop
        } else {
            metrics.thumbHeight / 2f
        }
        parent?.requestDisallowInterceptTouchEvent(true)
        updateFastScroll(event.y)
        return true
    }

    /**
     * Converts the pointer into a fraction of thumb travel, clamped to 0..1. fastScrollTargetY
     * then turns that fraction into a scroll position by logical line rather than by pixel.
     */
    private fun updateFastScroll(pointerY: Float) {
        val metrics = fastScrollMetrics() ?: return
        val travel = (metrics.trackBottom - metrics.trackTop - metrics.thumbHeight)
            .coerceAtLeast(0f)
        val thumbTop = (pointerY - fastScrollDragOffsetY - metrics.trackTop)
            .coerceIn(0f, travel)
        val fraction = if (travel <= 0f) 0f else thumbTop / travel
        fastScrollTargetFraction = fraction
        val targetY = fastScrollTargetY(fraction, metrics.maximumScrollY)
        if (targetY != scrollY) {
            scrollTo(scrollX, targetY)
            reportFirstVisibleLine()
            scheduleVisibleSyntaxRefresh()
            invalidate()
        }
    }

    /**
     * After release, the final fraction is applied again on each of the next two animation frames
     * so the position follows any change in layout height. Only after the second one is the
     * fraction cleared, which lets caret scrolling resume.
     */
    private fun endFastScroll() {
        fastScrollDragging = false
        parent?.requestDisallowInterceptTouchEvent(false)
        val targetFraction = fastScrollTargetFraction
        if (targetFraction == null) {
            scheduleVisibleSyntaxRefresh()
        } else {
            postOnAnimation {
                settleFastScroll(targetFraction)
                postOnAnimation {
                    settleFastScroll(targetFraction)
                    fastScrollTargetFraction = null
                    scheduleVisibleSyntaxRefresh()
                }
            }
        }
        invalidate()
    }

    /**
     * Maps the fraction to a logical line index in proportion to the line count, then scrolls to
     * the top of that line's first layout line. For example, with a lastIndex of 200, a fraction
     * of 0.5 picks index 100. At 0.999 or more it jumps to the bottom, because the last line's top
     * can sit above the maximum scroll. Without a layout it falls back to pixel proportion.
     */
    private fun fastScrollTargetY(fraction: Float, maximumScrollY: Int): Int {
        if (fraction >= 0.999f) {
            return maximumScrollY
        }
        val currentLayout = layout ?: return (maximumScrollY * fraction).toInt()
        val lineIndex = (lineStarts.lastIndex * fraction).toInt().coerceIn(0, lineStarts.lastIndex)
        val documentOffset = lineStarts[lineIndex].coerceIn(0, text?.length ?: 0)
        return currentLayout.getLineTop(currentLayout.getLineForOffset(documentOffset))
            .coerceIn(0, maximumScrollY)
    }

    /**
     * Applies one settle frame at the given fraction and reports the first visible line.
     */
    private fun settleFastScroll(fraction: Float) {
        val metrics = fastScrollMetrics() ?: return
        val targetY = fastScrollTargetY(fraction, metrics.maximumScrollY)
        scrollTo(scrollX, targetY)
        reportFirstVisibleLine()
        invalidate()
    }

    /**
     * A new touch stops any running fling and starts a fresh tracker seeded with the DOWN event.
     */
    private fun beginVelocityTracking(event: MotionEvent) {
        removeCallbacks(flingFrame)
        flingScroller.forceFinished(true)
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain().also { tracker ->
            tracker.addMovement(event)
        }
    }

    private fun trackVelocity(event: MotionEvent) {
        velocityTracker?.addMovement(event)
    }

    /**
     * Takes the larger magnitude of two values: the tracker's velocity, and the average velocity
     * from DOWN to UP. For example, 600 px in 200 ms is 3000 px/s, capped at the maximum. The sign
     * is negated because moving the finger up scrolls down. The tracker is recycled whether or not
     * a fling starts.
     */
    private fun finishVelocityTracking(event: MotionEvent, shouldFling: Boolean) {
        val tracker = velocityTracker ?: return
        tracker.addMovement(event)
        if (shouldFling) {
            tracker.computeCurrentVelocity(1000, maximumFlingVelocity.toFloat())
            val trackerVelocity = tracker.yVelocity
            val duration = (event.eventTime - event.downTime).coerceAtLeast(1L)
            val movementVelocity = ((event.y - touchDownY) * 1000f / duration)
                .coerceIn(-maximumFlingVelocity.toFloat(), maximumFlingVelocity.toFloat())
            val velocity = if (kotlin.math.abs(movementVelocity) > kotlin.math.abs(trackerVelocity)) {
                movementVelocity
            } else {
                trackerVelocity
            }
            val maximumScrollY = maximumVerticalScroll()
            if (kotlin.math.abs(velocity) >= minimumFlingVelocity && maximumScrollY > 0) {
                // Horizontal position is pinned to the current scrollX, and vertical travel is
                // bounded to 0..maximumScrollY.
                flingScroller.fling(
                    scrollX,
                    scrollY,
                    0,
                    -velocity.toInt(),
                    scrollX,
                    scrollX,
                    0,
                    maximumScrollY,
                )
                postOnAnimation(flingFrame)
            }
        }
        tracker.recycle()
        velocityTracker = null
    }

    private fun cancelVelocityTracking() {
        removeCallbacks(flingFrame)
        flingScroller.forceFinished(true)
        velocityTracker?.recycle()
        velocityTracker = null
    }

    private fun finishFling() {
        removeCallbacks(flingFrame)
        flingScroller.forceFinished(true)
    }

    // The framework scroller runs only while editable and while no own touch tracking or fling is active.
    override fun computeScroll() {
        if (!readOnlyMode && velocityTracker == null && flingScroller.isFinished) {
            super.computeScroll()
        }
    }

    /**
     * Before layout, the value is stored and its text published at once, so selection reports
     * carry the new text while the apply waits for layout.
     */
    fun setProgramValue(value: TextFieldValue) {
        if (!isLaidOut || width <= 0) {
            pendingProgramValue = value
            publishedText = value.text
            schedulePendingProgramValue()
            return
        }
        pendingProgramValue = null
        applyProgramValue(value)
    }

    private fun schedulePendingProgramValue() {
        if (!pendingProgramValuePosted && pendingProgramValue != null) {
            pendingProgramValuePosted = true
            postOnAnimation(pendingProgramValueRunnable)
        }
    }

    /**
     * While a progressive load is running, the same text only updates the selection to apply at
     * the end, and a different text cancels the load. Short texts are set directly, and large ones
     * are spliced or loaded progressively. The selection is applied only when the text or the
     * requested selection changed and the actual selection differs, so resending the same value
     * does not undo caret moves.
     */
    private fun applyProgramValue(value: TextFieldValue) {
        if (progressiveProgramText != null) {
            if (progressiveProgramText == value.text) {
                progressiveSelectionStart = value.selection.start
                progressiveSelectionEnd = value.selection.end
                publishedText = value.text
                return
            }
            cancelProgressiveProgramLoad()
        }
        val textChanged = appliedText != value.text
        if (textChanged) {
            if (value.text.length >= progressiveProgramThreshold) {
                if (!applyLocalizedProgramUpdate(value.text)) {
                    beginProgressiveProgramLoad(value)
                    return
                }
            } else {
                // Direct path: the watcher is muted, lineStarts is rebuilt, and the viewport
                // bookkeeping is reset. visibleSyntaxRange is nulled so the queued refresh colours
                // the new text.
                applyingExternalValue = true
                setText(value.text)
                appliedText = value.text
                rebuildLineStarts(text ?: "")
                visibleSyntaxRange = null
                lastReportedFirstVisibleLine = Int.MIN_VALUE
                lastViewportRestoreLine = null
                lastViewportCenterLine = null
                applyingExternalValue = false
                scheduleVisibleSyntaxRefresh()
            }
        }
        publishedText = value.text

        if (!readOnlyMode) {
            val safeLength = text?.length ?: 0
            val desiredStart = value.selection.start.coerceIn(0, safeLength)
            val desiredEnd = value.selection.end.coerceIn(0, safeLength)
            val selectionChanged = lastRequestedSelectionStart != desiredStart ||
                lastRequestedSelectionEnd != desiredEnd
            lastRequestedSelectionStart = desiredStart
            lastRequestedSelectionEnd = desiredEnd
            if ((textChanged || selectionChanged) &&
                (selectionStart != desiredStart || selectionEnd != desiredEnd)
            ) {
                setSelection(desiredStart, desiredEnd)
            }
        }
        updateDelimiterHighlight()
        contentReadyListener?.invoke()
    }

    /**
     * Finds the common prefix and common suffix and replaces only the middle, in place. The suffix
     * scan stops at the prefix so the two never overlap. For example, going from "G1 X10\nG1 Y5"
     * to "G1 X12\nG1 Y5" gives a prefix of 5 and suffix ends of 6, so [5,6) becomes "2" with delta
     * 0. Returns false when there is no text or a span exceeds the limit.
     */
    private fun applyLocalizedProgramUpdate(target: String): Boolean {
        val current = text ?: return false
        val currentLength = current.length
        val targetLength = target.length
        var prefixLength = 0
        val prefixLimit = minOf(currentLength, targetLength)
        while (prefixLength < prefixLimit && current[prefixLength] == target[prefixLength]) {
            prefixLength++
        }

        var currentSuffix = currentLength
        var targetSuffix = targetLength
        while (
            currentSuffix > prefixLength &&
            targetSuffix > prefixLength &&
            current[currentSuffix - 1] == target[targetSuffix - 1]
        ) {
            currentSuffix--
            targetSuffix--
        }

        val replacedCount = currentSuffix - prefixLength
        val insertedCount = targetSuffix - prefixLength
        if (maxOf(replacedCount, insertedCount) > localizedProgramUpdateLimit) {
            return false
        }

        // A newline in either the old middle or the new middle changes line numbering and forces a
        // full rebuild.
        val lineStructureChanged =
            current.containsLineBreak(prefixLength, currentSuffix) ||
                target.containsLineBreak(prefixLength, targetSuffix)
        val delta = insertedCount - replacedCount
        applyingExternalValue = true
        try {
            current.replace(prefixLength, currentSuffix, target, prefixLength, targetSuffix)
        } finally {
            applyingExternalValue = false
        }
        // Only the logical line where the change begins is recoloured here.
        applySyntax(current, affectedLineRange(current, prefixLength))
        appliedText = target
        publishedText = target
        if (lineStructureChanged) {
            rebuildLineStarts(target)
        } else if (delta != 0) {
            shiftLineStartsAfter(prefixLength, delta)
        }
        visibleSyntaxRange = adjustedVisibleSyntaxRange(
            current = visibleSyntaxRange,
            editStart = prefixLength,
            delta = delta,
            lineStructureChanged = lineStructureChanged,
            textLength = target.length,
        )
        scheduleVisibleSyntaxRefresh()
        invalidate()
        return true
    }

    /**
     * Checks the half-open range [start, end) for a newline.
     */
    private fun CharSequence.containsLineBreak(start: Int, end: Int): Boolean {
        for (index in start until end) {
            if (this[index] == '\n') return true
        }
        return false
    }

    /**
     * Hides the view, builds lineStarts, resets viewport state and records the text as applied and
     * published. setText itself then runs in the posted runnable.
     */
    private fun beginProgressiveProgramLoad(value: TextFieldValue) {
        removeCallbacks(progressiveProgramRunnable)
        visibility = View.INVISIBLE
        progressiveProgramText = value.text
        progressiveSelectionStart = value.selection.start
        progressiveSelectionEnd = value.selection.end
        rebuildLineStarts(value.text)
        visibleSyntaxRange = null
        lastReportedFirstVisibleLine = Int.MIN_VALUE
        lastViewportRestoreLine = null
        lastViewportCenterLine = null
        appliedText = value.text
        publishedText = value.text
        post(progressiveProgramRunnable)
    }

    /**
     * The identity check means only the load that is still current completes. It then restores the
     * clamped selection, shows the view and signals that content is ready.
     */
    private fun finishProgressiveProgramLoad(source: String) {
        if (progressiveProgramText !== source) return
        progressiveProgramText = null
        val safeLength = text?.length ?: 0
        val desiredStart = progressiveSelectionStart.coerceIn(0, safeLength)
        val desiredEnd = progressiveSelectionEnd.coerceIn(0, safeLength)
        lastRequestedSelectionStart = desiredStart
        lastRequestedSelectionEnd = desiredEnd
        if (!readOnlyMode && (selectionStart != desiredStart || selectionEnd != desiredEnd)) {
            setSelection(desiredStart, desiredEnd)
        }
        scheduleVisibleSyntaxRefresh()
        updateDelimiterHighlight()
        visibility = View.VISIBLE
        invalidate()
        contentReadyListener?.invoke()
    }

    /**
     * beginProgressiveProgramLoad had already set appliedText and lineStarts for a text that never
     * reached the view, so both are re-derived from the text the view actually holds.
     */
    private fun cancelProgressiveProgramLoad() {
        removeCallbacks(progressiveProgramRunnable)
        progressiveProgramText = null
        applyingExternalValue = false
        appliedText = text?.toString() ?: ""
        rebuildLineStarts(text ?: "")
        visibility = View.VISIBLE
    }

    /**
     * Replaces the clamped selection, where end is at least start, with the inserted string and
     * puts the caret after it. The TextWatcher then reports the edit. Empty input and read-only
     * mode do nothing.
     */
    fun replaceSelectionFromKeyboard(inserted: String) {
        if (readOnlyMode || inserted.isEmpty()) return
        val editable = text ?: return
        val start = selectionStart.coerceAtLeast(0).coerceAtMost(editable.length)
        val end = selectionEnd.coerceAtLeast(start).coerceAtMost(editable.length)
        beginBatchEdit()
        editable.replace(start, end, inserted)
        setSelection(start + inserted.length)
        endBatchEdit()
    }

    /**
     * Deletes the selection if there is one, otherwise the single char before the caret. At offset
     * 0 with no selection, nothing happens.
     */
    fun deleteBackwardFromKeyboard() {
        if (readOnlyMode) return
        val editable = text ?: return
        val start = selectionStart.coerceAtLeast(0).coerceAtMost(editable.length)
        val end = selectionEnd.coerceAtLeast(start).coerceAtMost(editable.length)
        val deleteStart: Int
        val deleteEnd: Int
        if (start != end) {
            deleteStart = start
            deleteEnd = end
        } else {
            deleteStart = (start - 1).coerceAtLeast(0)
            deleteEnd = start
        }
        if (deleteStart == deleteEnd) return
        beginBatchEdit()
        editable.delete(deleteStart, deleteEnd)
        setSelection(deleteStart)
        endBatchEdit()
    }

    /**
     * Line numbers are one-based. The scroll is posted so it runs against the current layout, and
     * a repeated request for the same line is ignored until the remembered line is cleared.
     */
    fun restoreFirstVisibleLine(line: Int) {
        val target = line.coerceAtLeast(1)
        if (lastViewportRestoreLine != target) {
            lastViewportRestoreLine = target
            post { scrollToLogicalLine(target) }
        }
    }

    fun centerLogicalLine(line: Int) {
        val target = line.coerceAtLeast(1)
        if (lastViewportCenterLine != target) {
            lastViewportCenterLine = target
            post { scrollToLogicalLineCentered(target) }
        }
    }

    fun centerCurrentSelection() {
        centerTextOffset(selectionStart.coerceAtLeast(0))
    }

    fun centerTextOffset(offset: Int) {
        val safeOffset = offset.coerceIn(0, text?.length ?: 0)
        post {
            val lineIndex = lineStarts.binarySearch(safeOffset).let { index ->
                if (index >= 0) index else (-index - 2).coerceAtLeast(0)
            }
            scrollToLogicalLineCentered(lineIndex + 1)
        }
    }

    /**
     * Returning null leaves no IME connected, so while the system keyboard is disabled, edits come
     * only through methods such as replaceSelectionFromKeyboard.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        return if (systemKeyboardEnabled) {
            super.onCreateInputConnection(outAttrs)
        } else {
            null
        }
    }

    /**
     * restartInput makes a focused view's IME query onCreateInputConnection again under the new
     * flag.
     */
    fun setSystemKeyboardEnabled(enabled: Boolean) {
        if (systemKeyboardEnabled == enabled) return
        systemKeyboardEnabled = enabled
        showSoftInputOnFocus = enabled
        val methodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hasFocus()) {
            methodManager.restartInput(this)
        }
        if (enabled) {
            requestEditorFocus()
        } else {
            methodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * If there is no selection, the last requested one is restored, clamped to the text, or offset
     * 0 is used. The keyboard is shown in a later post, which checks the flag and focus again.
     */
    fun requestEditorFocus() {
        isFocusable = true
        isFocusableInTouchMode = true
        if (selectionStart < 0 || selectionEnd < 0) {
            val textLength = text?.length ?: 0
            val start = lastRequestedSelectionStart.takeIf { it != Int.MIN_VALUE }?.coerceIn(0, textLength) ?: 0
            val end = lastRequestedSelectionEnd.takeIf { it != Int.MIN_VALUE }?.coerceIn(start, textLength) ?: start
            setSelection(start, end)
        }
        requestFocus()
        isCursorVisible = true
        if (systemKeyboardEnabled) {
            post {
                val methodManager =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (systemKeyboardEnabled && hasFocus()) {
                    methodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    fun clearEditorFocus() {
        if (hasFocus()) {
            clearFocus()
        }
        isCursorVisible = false
        invalidate()
    }

    /**
     * Font size is clamped to 12..30 sp and compared with the current size in sp. Kinds missing
     * from colors fall back to the default palette. After a size change, the first visible logical
     * line is kept by scrolling back to it in a post, once reflow is done.
     */
    fun setEditorAppearance(
        fontSizeSp: Int,
        colors: Map<EditorSyntaxKind, Int>,
    ) {
        val targetSizeSp = fontSizeSp.coerceIn(12, 30).toFloat()
        val colorsChanged = activeSyntaxColors != colors
        val currentSizeSp = textSize / resources.displayMetrics.scaledDensity
        val sizeChanged = currentSizeSp != targetSizeSp
        if (!colorsChanged && !sizeChanged) return
        val anchorLine = currentFirstVisibleLine()
        activeSyntaxColors = EditorSyntaxKind.entries.associateWith { kind ->
            colors[kind] ?: EditorSyntaxPalette.defaultArgb.getValue(kind)
        }
        if (colorsChanged) {
            setTextColor(activeSyntaxColors.getValue(EditorSyntaxKind.PLAIN))
        }
        if (sizeChanged) {
            textSize = targetSizeSp
        }
        updateGutterMetrics()
        visibleSyntaxRange = null
        scheduleVisibleSyntaxRefresh()
        if (sizeChanged) {
            post { scrollToLogicalLine(anchorLine) }
        }
    }

    /**
     * Read-only mode removes the key listener and movement method but keeps the view focusable and
     * clickable, so touches still arrive. When the highlighted line changes in read-only mode, the
     * scroll offset from before the change is restored in a post, provided read-only mode still
     * holds.
     */
    fun setPresentationMode(
        readOnly: Boolean,
        highlightedLine: Int?,
        markedLines: Set<Int>,
    ) {
        if (readOnlyMode != readOnly) {
            readOnlyMode = readOnly
            keyListener = if (readOnly) null else editableKeyListener
            movementMethod = if (readOnly) null else editableMovementMethod
            isCursorVisible = !readOnly
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            visibleSyntaxRange = null
            scheduleVisibleSyntaxRefresh()
        }
        if (readOnly) {
            showSoftInputOnFocus = false
        }
        if (highlightedLogicalLine != highlightedLine) {
            val previousScrollY = scrollY.takeIf { readOnly }
            highlightedLogicalLine = highlightedLine
            invalidate()
            previousScrollY?.let { restoredScrollY ->
                post {
                    if (readOnlyMode) {
                        scrollTo(scrollX, restoredScrollY)
                    }
                }
            }
        }
        if (stopMarkedLines != markedLines) {
            stopMarkedLines = markedLines
            invalidate()
        }
    }

    /**
     * The new state is stored before the text is checked. Old search spans are removed, then one
     * span is added per match. IntRange is inclusive, so the end becomes last + 1, clamped to the
     * length. Empty matches and matches starting outside the text are skipped, and the active
     * match gets a stronger colour.
     */
    fun setSearchPresentation(
        matches: List<IntRange>,
        active: IntRange?,
    ) {
        if (searchMatchRanges == matches && activeSearchMatch == active) return
        searchMatchRanges = matches
        activeSearchMatch = active
        val editable = text ?: return
        editable.getSpans(0, editable.length, EditorSearchMatchSpan::class.java)
            .forEach(editable::removeSpan)
        matches.forEach { match ->
            if (match.isEmpty() || match.first !in editable.indices) return@forEach
            val exclusiveEnd = (match.last + 1).coerceIn(match.first + 1, editable.length)
            val backgroundColor = if (match == active) {
                Color.argb(120, 255, 149, 0)
            } else {
                Color.argb(72, 255, 204, 0)
            }
            editable.setSpan(
                EditorSearchMatchSpan(backgroundColor),
                match.first,
                exclusiveEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        invalidate()
    }

    /**
     * Order of precedence: an active thumb drag takes every event, then a DOWN in the thumb strip
     * starts a drag, then read-only mode gets its own handling, and the editable path comes last.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (fastScrollDragging) {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> updateFastScroll(event.y)
                MotionEvent.ACTION_UP -> {
                    updateFastScroll(event.y)
                    endFastScroll()
                }

                MotionEvent.ACTION_CANCEL -> endFastScroll()
            }
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN && beginFastScroll(event)) {
            return true
        }
        // Read-only scrolling moves step by step from lastTouchY. A tap moves the caret through no
        // framework handling and is instead mapped to a logical line number.
        if (readOnlyMode) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    beginVelocityTracking(event)
                    touchDownX = event.x
                    touchDownY = event.y
                    lastTouchY = event.y
                    manualScrollReported = false
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    trackVelocity(event)
                    if (!manualScrollReported && kotlin.math.abs(event.y - touchDownY) > touchSlop) {
                        manualScrollReported = true
                        lastViewportCenterLine = null
                        manualScrollListener?.invoke()
                    }
                    if (manualScrollReported) {
                        val maximumScrollY = maximumVerticalScroll()
                        val targetY = (scrollY + lastTouchY - event.y)
                            .toInt()
                            .coerceIn(0, maximumScrollY)
                        if (targetY != scrollY) {
                            scrollTo(scrollX, targetY)
                        }
                    }
                    lastTouchY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    finishVelocityTracking(event, shouldFling = manualScrollReported)
                    // Only a layout line that begins a logical line has an exact match in
                    // lineStarts. A tap on a wrapped continuation line therefore selects nothing.
                    val lineNumber = if (!manualScrollReported) {
                        val tappedLine = layout?.getLineForVertical(
                            (event.y + scrollY - totalPaddingTop)
                                .toInt()
                                .coerceAtLeast(0),
                        )
                        tappedLine?.let { line ->
                            layout?.getLineStart(line)
                        }?.let { documentOffset ->
                            lineStarts.binarySearch(documentOffset).let { index ->
                                if (index >= 0) index + 1 else null
                            }
                        }
                    } else {
                        null
                    }
                    if (lineNumber != null) {
                        performClick()
                        // A tap inside the gutter toggles a stop mark, and a tap elsewhere selects
                        // the line.
                        if (event.x <= gutterWidth) {
                            stopMarkToggleListener?.invoke(lineNumber)
                        } else {
                            logicalLineSelectedListener?.invoke(lineNumber)
                        }
                    }
                    manualScrollReported = false
                }
                MotionEvent.ACTION_CANCEL -> {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    cancelVelocityTracking()
                    manualScrollReported = false
                }
            }
            return true
        }
        // Editable path. Scrolling here is absolute from the DOWN position, not step by step.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                beginVelocityTracking(event)
                touchDownX = event.x
                touchDownY = event.y
                touchDownScrollY = scrollY
                lastTouchY = event.y
                manualScrollReported = false
                touchStartedWithoutFocus = !hasFocus()
                parent?.requestDisallowInterceptTouchEvent(true)
                if (touchStartedWithoutFocus) {
                    // Withhold the touch from the framework until it turns out to be a tap or a scroll.
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                trackVelocity(event)
                if (!manualScrollReported && kotlin.math.abs(event.y - touchDownY) > touchSlop) {
                    if (!touchStartedWithoutFocus) {
                        // Cancel the framework's gesture handling once this touch becomes a scroll.
                        val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                        try {
                            super.onTouchEvent(cancel)
                        } finally {
                            cancel.recycle()
                        }
                    }
                    manualScrollReported = true
                    lastViewportCenterLine = null
                    manualScrollListener?.invoke()
                }
                if (manualScrollReported) {
                    val maximumScrollY = maximumVerticalScroll()
                    // For example, with scroll 300 at DOWN and the finger going from y 500 to 350,
                    // the target becomes 450, clamped to the scroll range.
                    val targetY = (touchDownScrollY + touchDownY - event.y)
                        .toInt()
                        .coerceIn(0, maximumScrollY)
                    if (targetY != scrollY) {
                        scrollTo(scrollX, targetY)
                    }
                    lastTouchY = event.y
                    return true
                }
                lastTouchY = event.y
            }
            // On UP, a scroll is finalised and may fling, and an unfocused tap goes to
            // finishEditorTap. Anything else falls through to the framework.
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (manualScrollReported) {
                    val maximumScrollY = maximumVerticalScroll()
                    val targetY = (touchDownScrollY + touchDownY - event.y)
                        .toInt()
                        .coerceIn(0, maximumScrollY)
                    if (targetY != scrollY) {
                        scrollTo(scrollX, targetY)
                    }
                    finishVelocityTracking(event, shouldFling = true)
                    manualScrollReported = false
                    touchStartedWithoutFocus = false
                    return true
                }
                if (touchStartedWithoutFocus) {
                    finishVelocityTracking(event, shouldFling = false)
                    touchStartedWithoutFocus = false
                    finishEditorTap(event)
                    return true
                }
                finishVelocityTracking(event, shouldFling = false)
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // The framework gets the CANCEL only if it saw this gesture and has not already
                // been sent a synthetic cancel.
                if (!manualScrollReported && !touchStartedWithoutFocus) {
                    super.onTouchEvent(event)
                }
                cancelVelocityTracking()
                manualScrollReported = false
                touchStartedWithoutFocus = false
                return true
            }
        }
        // After the framework handles UP, a move within the slop counts as a tap. A collapsed
        // caret is repositioned by finishEditorTap, while an existing range selection is kept and
        // only reported.
        val handled = super.onTouchEvent(event)
        if (!readOnlyMode &&
            event.actionMasked == MotionEvent.ACTION_UP &&
            kotlin.math.abs(event.x - touchDownX) <= touchSlop &&
            kotlin.math.abs(event.y - touchDownY) <= touchSlop
        ) {
            if (selectionStart == selectionEnd) {
                finishEditorTap(event)
            } else {
                editorTapListener?.invoke()
            }
        }
        return handled
    }

    /**
     * Queued syntax and pending-value work is dropped, and a value still waiting for layout is
     * discarded.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(syntaxRefreshRunnable)
        removeCallbacks(pendingProgramValueRunnable)
        syntaxRefreshPosted = false
        pendingProgramValuePosted = false
        pendingProgramValue = null
        cancelVelocityTracking()
        finishFling()
        super.onDetachedFromWindow()
    }

    /**
     * The tap's y is converted into layout coordinates and clamped to the layout height minus 1,
     * and x is taken relative to the left padding. Together they give a character offset for the
     * caret. A post then re-asserts focus and the cursor.
     */
    private fun finishEditorTap(event: MotionEvent) {
        if (readOnlyMode) return
        if (!hasFocus()) {
            requestFocus()
        }
        isCursorVisible = true
        layout?.let { currentLayout ->
            val layoutY = (event.y + scrollY - totalPaddingTop)
                .toInt()
                .coerceAtLeast(0)
                .coerceAtMost(currentLayout.height.coerceAtLeast(1) - 1)
            val offset = currentLayout.getOffsetForHorizontal(
                currentLayout.getLineForVertical(layoutY),
                event.x + scrollX - totalPaddingLeft,
            ).coerceIn(0, text?.length ?: 0)
            if (selectionStart != offset || selectionEnd != offset) {
                setSelection(offset)
            }
        }
        editorTapListener?.invoke()
        post {
            if (!readOnlyMode) {
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
                isCursorVisible = true
            }
        }
    }

    /**
     * Always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Paste replaces the clamped selection with the normalised clipboard text as one batch edit
     * and reports whether normalisation changed it. Returns false if the clipboard has no text
     * item.
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        if (!readOnlyMode && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText)) {
            val clipText = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .primaryClip
                ?.getItemAt(0)
                ?.coerceToText(context)
                ?.toString()
                ?: return false
            val normalized = EditorTextOperations.normalizePastedText(clipText)
            val editable = text ?: return false
            val start = selectionStart.coerceAtLeast(0).coerceAtMost(editable.length)
            val end = selectionEnd.coerceAtLeast(start).coerceAtMost(editable.length)
            beginBatchEdit()
            editable.replace(start, end, normalized.text)
            setSelection(start + normalized.text.length)
            endBatchEdit()
            pasteCompletedListener?.invoke(normalized.didChange)
            return true
        }
        return super.onTextContextMenuItem(id)
    }

    /**
     * The delimiter highlight is refreshed on every move. The report carries publishedText, so it
     * matches the text last given to changeListener.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        updateDelimiterHighlight()
        if (!readOnlyMode && !applyingExternalValue && selStart >= 0 && selEnd >= 0) {
            changeListener?.invoke(publishedText, selStart, selEnd)
        }
        invalidate()
    }

    /**
     * The band covers every layout line of the highlighted logical line, up to its newline at next
     * start - 1. If there is none, it covers the caret's layout line when the view is focused and
     * editable. It is drawn before super.onDraw so text paints over it, and it starts right of the
     * gutter.
     */
    override fun onDraw(canvas: Canvas) {
        layout?.let { currentLayout ->
            text?.takeIf { it.isNotEmpty() }?.let { displayedText ->
                val highlightedIndex = highlightedLogicalLine
                    ?.minus(1)
                    ?.takeIf { it in lineStarts.indices }
                val caretOffset = if (!readOnlyMode && hasFocus() && selectionStart >= 0) {
                    selectionStart
                } else {
                    null
                }
                val logicalLineStart = highlightedIndex?.let { line -> lineStarts[line] }
                val lineRangeStart = logicalLineStart ?: caretOffset
                if (lineRangeStart != null) {
                    val lineRangeEnd = highlightedIndex?.let { index ->
                        (lineStarts.getOrNull(index + 1) ?: displayedText.length)
                            .minus(1)
                            .coerceAtLeast(lineRangeStart)
                    } ?: lineRangeStart
                    val startLine = currentLayout.getLineForOffset(lineRangeStart.coerceIn(0, displayedText.length))
                    val endLine = currentLayout.getLineForOffset(lineRangeEnd.coerceIn(0, displayedText.length))
                    val top = currentLayout.getLineTop(startLine) + totalPaddingTop
                    val bottom = currentLayout.getLineBottom(endLine) + totalPaddingTop
                    val saveCount = canvas.save()
                    canvas.clipRect(scrollX, scrollY, scrollX + width, scrollY + height)
                    canvas.drawRect(
                        (scrollX + gutterWidth).toFloat(),
                        top.toFloat(),
                        (scrollX + width).toFloat(),
                        bottom.toFloat(),
                        currentLinePaint,
                    )
                    canvas.restoreToCount(saveCount)
                }
            }
        }
        super.onDraw(canvas)
        // The canvas is shifted by the scroll so the gutter stays fixed while text scrolls.
        // Numbers are drawn only on layout lines that start a logical line.
        val gutterSaveCount = canvas.save()
        canvas.translate(scrollX.toFloat(), scrollY.toFloat())
        canvas.clipRect(0, 0, width, height)
        canvas.drawRect(0f, 0f, gutterWidth.toFloat(), height.toFloat(), gutterBackground)
        layout?.let { currentLayout ->
            val firstLine = currentLayout.getLineForVertical(scrollY.coerceAtLeast(0))
            val lastLine = currentLayout.getLineForVertical((scrollY + height).coerceAtMost(currentLayout.height))
            for (line in firstLine..lastLine) {
                val logicalIndex = lineStarts.binarySearch(currentLayout.getLineStart(line))
                if (logicalIndex >= 0) {
                    // The ascent difference lines up the tops of the gutter digits and the text
                    // glyphs even though the two use different font sizes.
                    val baseline = currentLayout.getLineBaseline(line) + totalPaddingTop - scrollY +
                        paint.fontMetrics.ascent -
                        gutterPaint.fontMetrics.ascent
                    val logicalLineNumber = logicalIndex + 1
                    if (logicalLineNumber in stopMarkedLines) {
                        canvas.drawCircle(dp(8).toFloat(), baseline - gutterPaint.textSize * 0.35f, dp(4).toFloat(), stopMarkPaint)
                    }
                    canvas.drawText(formatEditorLineNumber(logicalLineNumber), (gutterWidth - dp(10)).toFloat(), baseline, gutterPaint)
                }
            }
        }
        canvas.restoreToCount(gutterSaveCount)

        // The fast-scroll track is 2dp wide and the thumb 6dp wide, both drawn at the right edge
        // in view coordinates.
        fastScrollMetrics()?.let { metrics ->
            val saveCount = canvas.save()
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            canvas.clipRect(0, 0, width, height)
            val trackLeft = (width - dp(6)).toFloat()
            val trackRight = (width - dp(4)).toFloat()
            canvas.drawRoundRect(
                trackLeft,
                metrics.trackTop,
                trackRight,
                metrics.trackBottom,
                dp(1).toFloat(),
                dp(1).toFloat(),
                fastScrollTrackPaint,
            )
            canvas.drawRoundRect(
                (width - dp(9)).toFloat(),
                metrics.thumbTop,
                (width - dp(3)).toFloat(),
                metrics.thumbTop + metrics.thumbHeight,
                dp(3).toFloat(),
                dp(3).toFloat(),
                fastScrollThumbPaint,
            )
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * Each layout retries a pending value and queues a syntax refresh.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        schedulePendingProgramValue()
        scheduleVisibleSyntaxRefresh()
    }

    /**
     * Returning false leaves the scroll where the thumb put it.
     */
    override fun bringPointIntoView(offset: Int): Boolean {
        // Caret-driven scrolling is suppressed while a fast-scroll drag is active or settling.
        if (fastScrollDragging || fastScrollTargetFraction != null) {
            return false
        }
        return super.bringPointIntoView(offset)
    }

    private fun scheduleVisibleSyntaxRefresh() {
        if (syntaxRefreshPosted) return
        syntaxRefreshPosted = true
        postOnAnimation(syntaxRefreshRunnable)
    }

    /**
     * Returns early when the exact visible span already lies inside the coloured range. Otherwise
     * it removes every colour span in the text, then colours only the window, so only one window
     * is coloured at a time. Scroll position is restored right away and again after a post, unless
     * a touch or fling is running.
     */
    private fun refreshVisibleSyntax() {
        val currentLayout = layout ?: return
        val editable = text ?: return
        if (editable.isEmpty() || currentLayout.lineCount == 0) return

        val firstLine = currentLayout.getLineForVertical(scrollY.coerceAtLeast(0))
        val lastLine = currentLayout.getLineForVertical((scrollY + height).coerceAtMost(currentLayout.height))
        val exactVisibleStart = currentLayout.getLineStart(firstLine).coerceIn(0, editable.length)
        val exactVisibleEnd = currentLayout.getLineEnd(lastLine).coerceIn(exactVisibleStart, editable.length)
        val currentRange = visibleSyntaxRange
        if (
            currentRange != null &&
            exactVisibleStart >= currentRange.first &&
            exactVisibleEnd <= currentRange.last + 1
        ) {
            return
        }

        // Colour only the visible lines plus an overscan margin, widened to whole logical lines.
        val overscanLines = if (readOnlyMode) 96 else 32
        val firstLoadedLine = (firstLine - overscanLines).coerceAtLeast(0)
        val lastLoadedLine = (lastLine + overscanLines).coerceAtMost(currentLayout.lineCount - 1)
        var syntaxStart = currentLayout.getLineStart(firstLoadedLine).coerceIn(0, editable.length)
        var syntaxEnd = currentLayout.getLineEnd(lastLoadedLine).coerceIn(syntaxStart, editable.length)
        // Both ends are widened to whole logical lines so the tokenizer always gets complete
        // lines.
        while (syntaxStart > 0 && editable[syntaxStart - 1] != '\n') {
            syntaxStart--
        }
        while (syntaxEnd < editable.length && editable[syntaxEnd] != '\n') {
            syntaxEnd++
        }

        val preparedRange = syntaxStart until syntaxEnd
        if (preparedRange == visibleSyntaxRange) return
        val preservedScrollY = scrollY

        // In read-only mode the caret is moved to the first visible char.
        if (readOnlyMode && (selectionStart != exactVisibleStart || selectionEnd != exactVisibleStart)) {
            setSelection(exactVisibleStart)
        }

        editable.getSpans(0, editable.length, ForegroundColorSpan::class.java)
            .forEach(editable::removeSpan)
        applySyntax(editable, preparedRange)
        visibleSyntaxRange = preparedRange
        if (scrollY != preservedScrollY) {
            scrollTo(scrollX, preservedScrollY)
        }
        post {
            if (!manualScrollReported &&
                velocityTracker == null &&
                flingScroller.isFinished &&
                scrollY != preservedScrollY
            ) {
                scrollTo(scrollX, preservedScrollY)
            }
        }
        invalidate()
    }

    /**
     * Notifies only when the first visible logical line differs from the last one reported.
     */
    private fun reportFirstVisibleLine() {
        val visibleLine = currentFirstVisibleLine()
        if (visibleLine != lastReportedFirstVisibleLine) {
            lastReportedFirstVisibleLine = visibleLine
            firstVisibleLineListener?.invoke(visibleLine)
        }
    }

    /**
     * Returns a one-based line, or 1 without a layout. A wrapped continuation line at the top
     * resolves to the logical line it belongs to.
     */
    private fun currentFirstVisibleLine(): Int {
        val currentLayout = layout ?: return 1
        if (currentLayout.lineCount == 0) return 1
        val layoutLine = currentLayout.getLineForVertical(scrollY.coerceAtLeast(0))
        val editorOffset = currentLayout.getLineStart(layoutLine)
        val logicalIndex = lineStarts.binarySearch(editorOffset).let { index ->
            if (index >= 0) index else (-index - 2).coerceAtLeast(0)
        }
        return logicalIndex + 1
    }

    /**
     * Line numbers outside 1..lineCount are clamped to the first or last line.
     */
    private fun scrollToLogicalLine(line: Int) {
        val currentLayout = layout ?: return
        val safeLength = text?.length ?: 0
        val lineIndex = (line - 1).coerceIn(0, lineStarts.lastIndex)
        val editorOffset = lineStarts[lineIndex].coerceIn(0, safeLength)
        val layoutLine = currentLayout.getLineForOffset(editorOffset)
        scrollTo(scrollX, currentLayout.getLineTop(layoutLine).coerceAtLeast(0))
        reportFirstVisibleLine()
    }

    /**
     * EditorTextOperations.centeredScrollOffset receives the line's top and bottom, the viewport
     * height without padding, and the layout height. In read-only mode the caret also moves to the
     * start of the line.
     */
    private fun scrollToLogicalLineCentered(line: Int) {
        val currentLayout = layout ?: return
        val safeLength = text?.length ?: 0
        val lineIndex = (line - 1).coerceIn(0, lineStarts.lastIndex)
        val editorOffset = lineStarts[lineIndex].coerceIn(0, safeLength)
        if (readOnlyMode && (selectionStart != editorOffset || selectionEnd != editorOffset)) {
            setSelection(editorOffset)
        }
        val layoutLine = currentLayout.getLineForOffset(editorOffset)
        val viewportHeight = (height - totalPaddingTop - totalPaddingBottom).coerceAtLeast(1)
        val targetY = EditorTextOperations.centeredScrollOffset(
            currentLayout.getLineTop(layoutLine),
            currentLayout.getLineBottom(layoutLine),
            viewportHeight,
            currentLayout.height,
        )
        scrollTo(scrollX, targetY)
        reportFirstVisibleLine()
    }

    /**
     * Old delimiter spans are always removed. New ones are added only when the view is editable
     * and the caret is collapsed, one on each of the two delimiter offsets returned.
     */
    private fun updateDelimiterHighlight() {
        val editable = text ?: return
        editable.getSpans(0, editable.length, EditorDelimiterSpan::class.java).forEach(editable::removeSpan)
        if (readOnlyMode) return
        if (selectionStart < 0 || selectionStart != selectionEnd) return
        val matchingPair = EditorDelimiterMatcher.matchingPair(editable, selectionStart) ?: return
        val color = Color.argb(72, 14, 165, 233)
        editable.setSpan(EditorDelimiterSpan(color), matchingPair.first, matchingPair.first + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        editable.setSpan(EditorDelimiterSpan(color), matchingPair.last, matchingPair.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Two passes: the first counts newlines, the second fills in starts. For example, "G0\nG1\n"
     * gives [0,3,6], so a trailing newline adds an empty last line. The gutter is re-measured
     * because the digit count can change.
     */
    private fun rebuildLineStarts(source: CharSequence) {
        var count = 1
        for (i in source.indices) {
            if (source[i] == '\n') count++
        }
        lineStarts = IntArray(count)
        var line = 1
        for (i in source.indices) {
            if (source[i] == '\n') {
                lineStarts[line] = i + 1
                line++
            }
        }
        updateGutterMetrics()
    }

    // Shift the start offsets of all lines after the edit by delta, in place.
    private fun shiftLineStartsAfter(editStart: Int, delta: Int) {
        if (delta == 0) return
        for (index in lineStarts.indices) {
            val offset = lineStarts[index]
            // A start equal to editStart does not move. For example, [0,5,12] with 2 characters
            // inserted at 5 becomes [0,5,14].
            if (offset > editStart) {
                lineStarts[index] = offset + delta
            }
        }
    }

    /**
     * Returns null when there is no range or when lines were added or removed. An edit at or
     * before the end shifts the end by delta, and an edit before the start shifts the start too.
     * For example, 100..199 with 3 characters inserted at 150 becomes 100..202, clamped to the
     * text length.
     */
    private fun adjustedVisibleSyntaxRange(
        current: IntRange?,
        editStart: Int,
        delta: Int,
        lineStructureChanged: Boolean,
        textLength: Int,
    ): IntRange? {
        if (current == null || lineStructureChanged) return null
        val first = current.first
        val oldEndExclusive = current.last + 1
        val newEndExclusive = if (editStart <= oldEndExclusive) {
            oldEndExclusive + delta
        } else {
            oldEndExclusive
        }
        val newFirst = if (editStart < first) first + delta else first
        return newFirst.coerceIn(0, textLength)..<newEndExclusive.coerceIn(newFirst.coerceIn(0, textLength), textLength)
    }

    /**
     * Digit size comes from programLineNumberSizeSp of the text size in sp. The width fits at
     * least four digits, measured as "8" repeated, plus 26dp, with a 42dp minimum, so 12,345 lines
     * use five digits. Padding changes only when the width changes.
     */
    private fun updateGutterMetrics() {
        val sizeSp = programLineNumberSizeSp(textSize / resources.displayMetrics.scaledDensity)
        gutterPaint.textSize = sizeSp * resources.displayMetrics.scaledDensity
        val digits = maxOf(4, lineStarts.size.coerceAtLeast(1).toString().length)
        val measuredGutterWidth = (gutterPaint.measureText("8".repeat(digits)) + dp(26)).toInt().coerceAtLeast(dp(42))
        if (measuredGutterWidth != gutterWidth) {
            gutterWidth = measuredGutterWidth
            setPadding(measuredGutterWidth + dp(10), paddingTop, paddingRight, paddingBottom)
        }
    }

    /**
     * Returns the logical line around the edit, without its newline. For example, in "G0\nG1
     * X5\n", offset 5 gives 3 until 8.
     */
    private fun affectedLineRange(source: CharSequence, edit: Int): IntRange {
        var start = edit.coerceIn(0, source.length)
        while (start > 0 && source[start - 1] != '\n') start--
        var end = edit.coerceIn(0, source.length)
        while (end < source.length && source[end] != '\n') end++
        return start until end
    }

    /**
     * Colour spans overlapping the range are removed first, then the range is tokenized as one
     * string. Token offsets are relative to that chunk, so range.first is added back.
     */
    private fun applySyntax(source: Editable, range: IntRange) {
        if (range.isEmpty()) return
        val oldSpans = source.getSpans(range.first, range.last + 1, ForegroundColorSpan::class.java)
        oldSpans.forEach(source::removeSpan)
        val chunk = source.subSequence(range.first, range.last + 1).toString()
        EditorSyntaxTokenizer.tokens(chunk).forEach { token ->
            source.setSpan(
                ForegroundColorSpan(activeSyntaxColors.getValue(token.kind)),
                range.first + token.start,
                range.first + token.endExclusive,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    /**
     * Converts dp to px and truncates, so fractional pixels are dropped.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun Float.sp(): Float = this * resources.displayMetrics.scaledDensity

    /**
     * Each frame advances the scroller and applies its Y, which triggers the scroll listener. When
     * the fling ends, one syntax refresh is queued and the loop stops.
     */
    private val flingFrame = object : Runnable {
        override fun run() {
            if (!flingScroller.computeScrollOffset()) {
                scheduleVisibleSyntaxRefresh()
                return
            }
            scrollTo(scrollX, flingScroller.currY)
            postOnAnimation(this)
        }
    }
}

/*
 * Hosts a legacy editor view and, once an editable program of at least 100000 characters arrives,
 * adds a WebView editor on top and hides the legacy one; nothing in this class switches back.
 * Listener properties are stored on the legacy editor, and the JavaScript bridge invokes those
 * same properties, so one assignment serves both modes. Each command goes either to the legacy
 * editor or to a script on window.bench. Scripts issued before the page finishes loading are
 * dropped, and onPageFinished replays the stored program, text size, keyboard, read-only and focus
 * state. A lock-guarded mirror tracks the web text so that change lists from the bridge can be
 * applied incrementally.
 */
package com.torrotix.android.editor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.ui.text.input.TextFieldValue
import org.json.JSONObject

/**
 * Editor facade. Uses the legacy editor and switches to a WebView editor once an editable
 * program reaches 100000 characters.
 */
@SuppressLint("ViewConstructor")
class NativeCncEditor(context: Context) : FrameLayout(context) {
    /**
     * Added in init and kept as a child after the switch, only hidden.
     */
    private val legacy = LegacyNativeCncEditor(context)
    private var web: WebView? = null
    private var webMode = false
    /**
     * Set in onPageFinished. Until then evaluate does nothing, which also makes every forwarding
     * call a no-op in legacy mode.
     */
    private var webReady = false
    /**
     * Remembers a focus request made before the page loaded, so onPageFinished can apply it.
     */
    private var pendingFocus = false
    /**
     * Latest value given in web mode, sent once the page has finished loading.
     */
    private var pendingValue: TextFieldValue? = null
    private val mirrorLock = Any()
    /**
     * Copy of the web editor's text: replaced wholesale by setProgramValue and patched in place by
     * onUpdate.
     */
    private var mirror = StringBuilder()
    private var requestedTextSize = 16
    /**
     * Last text known to match the web editor; comparing against it avoids resending identical
     * text.
     */
    private var appliedText = ""
    private var selectionStart = 0
    private var selectionEnd = 0
    private var systemKeyboardEnabled = false
    private var readOnly = false

    init { addView(legacy, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    /**
     * These delegate to the legacy editor's fields, and the bridge reads them back through these
     * getters.
     */
    var changeListener: ((String, Int, Int) -> Unit)? get() = legacy.changeListener; set(v) { legacy.changeListener = v }
    var firstVisibleLineListener: ((Int) -> Unit)? get() = legacy.firstVisibleLineListener; set(v) { legacy.firstVisibleLineListener = v }
    var contentReadyListener: (() -> Unit)? get() = legacy.contentReadyListener; set(v) { legacy.contentReadyListener = v }
    var editorTapListener: (() -> Unit)? get() = legacy.editorTapListener; set(v) { legacy.editorTapListener = v }
    var pasteCompletedListener: ((Boolean) -> Unit)? get() = legacy.pasteCompletedListener; set(v) { legacy.pasteCompletedListener = v }
    var manualScrollListener: (() -> Unit)? get() = legacy.manualScrollListener; set(v) { legacy.manualScrollListener = v }
    var logicalLineSelectedListener: ((Int) -> Unit)? get() = legacy.logicalLineSelectedListener; set(v) { legacy.logicalLineSelectedListener = v }
    var stopMarkToggleListener: ((Int) -> Unit)? get() = legacy.stopMarkToggleListener; set(v) { legacy.stopMarkToggleListener = v }

    fun setProgramValue(value: TextFieldValue) {
        // A 100000-character text switches only while editable, so read-only presentation never
        // switches. After the switch, shorter texts stay in the web editor.
        if (!webMode && !readOnly && value.text.length >= 100_000) activateWeb()
        if (!webMode) {
            legacy.setProgramValue(value)
            return
        }
        pendingValue = value
        // appliedText is also set by onUpdate, so text that already matches the web editor only
        // gets a selection update and is not sent again.
        // Replaced under the lock because bridge calls edit the mirror off the UI thread.
        val (textChanged, selectionChanged) = synchronized(mirrorLock) {
            val textDiffers = value.text != appliedText
            val selectionDiffers = value.selection.start != selectionStart || value.selection.end != selectionEnd
            if (textDiffers) { mirror = StringBuilder(value.text); appliedText = value.text }
            selectionStart = value.selection.start; selectionEnd = value.selection.end
            textDiffers to selectionDiffers
        }
        // Before the page is ready, changed text is not sent here; onPageFinished sends
        // pendingValue instead. When the text is sent, the selection travels with setProgram.
        if (textChanged) {
            if (webReady) sendProgram(value)
        } else if (selectionChanged) {
            evaluate("window.bench.setSelection(${value.selection.start},${value.selection.end})")
        }
    }

    /**
     * Forwarded to both editors without checking the mode, because evaluate is a no-op until the
     * web page is ready.
     */
    fun setEditorAppearance(textSize: Int, colors: Map<EditorSyntaxKind, Int>) {
        requestedTextSize = textSize
        legacy.setEditorAppearance(textSize, colors)
        evaluate("window.bench.setAppearance($textSize)")
    }

    fun setSystemKeyboardEnabled(enabled: Boolean) {
        systemKeyboardEnabled = enabled
        legacy.setSystemKeyboardEnabled(enabled)
        evaluate("window.bench.setSystemKeyboardEnabled($enabled)")
    }

    fun setPresentationMode(readOnly: Boolean, highlightedLine: Int?, stopMarks: Set<Int>) {
        this.readOnly = readOnly
        legacy.setPresentationMode(readOnly, highlightedLine, stopMarks)
        evaluate("window.bench.setReadOnly($readOnly)")
    }

    fun setSearchPresentation(matches: List<IntRange>, activeMatch: IntRange?) {
        legacy.setSearchPresentation(matches, activeMatch)
        if (!webMode) return
        // Inclusive IntRanges become end-exclusive pairs, so 3..5 is sent as [3,6]. A missing
        // active match is sent as -1,-1.
        val matchJson = matches.joinToString(prefix = "[", postfix = "]") { "[${it.first},${it.last + 1}]" }
        evaluate("window.bench.setSearchPresentation($matchJson,${activeMatch?.first ?: -1},${activeMatch?.last?.plus(1) ?: -1})")
    }

    fun restoreFirstVisibleLine(line: Int) {
        if (webMode) {
            evaluate("window.bench.restoreLine($line)")
        } else {
            legacy.restoreFirstVisibleLine(line)
        }
    }

    fun centerLogicalLine(line: Int) {
        if (webMode) {
            evaluate("window.bench.centerLine($line)")
        } else {
            legacy.centerLogicalLine(line)
        }
    }

    fun centerCurrentSelection() {
        if (webMode) {
            evaluate("window.bench.centerSelection()")
        } else {
            legacy.centerCurrentSelection()
        }
    }

    fun centerTextOffset(offset: Int) {
        if (webMode) {
            evaluate("window.bench.centerOffset($offset)")
        } else {
            legacy.centerTextOffset(offset)
        }
    }

    fun replaceSelectionFromKeyboard(text: String) {
        if (webMode) {
            // JSONObject.quote yields a quoted, escaped string literal that is valid inside the
            // script.
            evaluate("window.bench.replaceSelection(${JSONObject.quote(text)})")
        } else {
            legacy.replaceSelectionFromKeyboard(text)
        }
    }

    fun deleteBackwardFromKeyboard() {
        if (webMode) {
            evaluate("window.bench.deleteBackward()")
        } else {
            legacy.deleteBackwardFromKeyboard()
        }
    }

    fun requestEditorFocus() {
        if (webMode) {
            // Kept so that focus is reapplied if the page has not loaded yet.
            pendingFocus = true
            web?.requestFocus()
            evaluate("window.bench.view.focus()")
        } else {
            legacy.requestEditorFocus()
        }
    }

    fun clearEditorFocus() {
        if (webMode) {
            // Blurs the DOM, drops view focus and hides the soft keyboard, so the IME does not
            // stay attached to the WebView.
            pendingFocus = false
            evaluate("window.bench.view.contentDOM.blur()")
            web?.clearFocus()
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        } else {
            legacy.clearEditorFocus()
        }
    }

    private fun activateWeb() {
        webMode = true
        // Network loads and content and file-URL access are disabled, and the bundled asset page
        // is the only thing loaded.
        val view = CncWebView(context).apply {
            setBackgroundColor(Color.WHITE)
            isVerticalScrollBarEnabled = false
            settings.javaScriptEnabled = true
            settings.blockNetworkLoads = true
            settings.allowContentAccess = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            addJavascriptInterface(EditorBridge(), "AndroidEditorBridge")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    webReady = true
                    // Replays everything that evaluate dropped while the page was loading, program
                    // first.
                    pendingValue?.let(::sendProgram)
                    evaluate("window.bench.setAppearance($requestedTextSize)")
                    evaluate("window.bench.setSystemKeyboardEnabled($systemKeyboardEnabled)")
                    evaluate("window.bench.setReadOnly($readOnly)")
                    if (pendingFocus) evaluate("window.bench.view.focus()")
                }
                // Returning true cancels every navigation away from the loaded asset page.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            }
            loadUrl("file:///android_asset/editor-probe/index.html")
        }
        web = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        legacy.visibility = android.view.View.GONE
    }

    private fun sendProgram(value: TextFieldValue) {
        web?.evaluateJavascript(
            "window.bench.setProgram(${JSONObject.quote(value.text)},${value.selection.start},${value.selection.end})",
            { this@NativeCncEditor.contentReadyListener?.invoke() },
        )
    }
    private fun evaluate(script: String) {
        if (webReady) web?.evaluateJavascript(script, null)
    }

    /**
     * Returns no input connection while the system keyboard is disabled, so the soft keyboard
     * cannot attach to the page.
     */
    private inner class CncWebView(context: Context) : WebView(context) {
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
            if (systemKeyboardEnabled) super.onCreateInputConnection(outAttrs) else null
    }

    private inner class EditorBridge {
        @JavascriptInterface
        fun onUpdate(payload: String) {
            // The payload holds a changes array of from/to/insert objects, plus anchor, head and
            // the selected line.
            val json = JSONObject(payload)
            val changes = json.getJSONArray("changes")
            val anchor = json.getInt("anchor")
            val head = json.getInt("head")
            val line = json.getInt("line")
            // Bridge calls arrive off the UI thread: apply the changes to the mirror here, in
            // reverse order so earlier offsets stay valid, and notify listeners on the UI thread.
            val text = synchronized(mirrorLock) {
                // Offsets refer to the pre-change text. For example, with changes insert "ab" at
                // 0..0 and delete 5..6, the delete runs first on the old offsets, then the insert
                // at 0, which leaves the first offsets valid.
                for (index in changes.length() - 1 downTo 0) {
                    val change = changes.getJSONObject(index)
                    mirror.replace(change.getInt("from"), change.getInt("to"), change.getString("insert"))
                }
                // An empty change list is a selection-only update, so the known text is kept as
                // is.
                val result = if (changes.length() > 0) mirror.toString() else appliedText
                appliedText = result
                selectionStart = anchor
                selectionEnd = head
                result
            }
            // Listeners expect the UI thread, and bridge methods run on a WebView background
            // thread.
            post {
                changeListener?.invoke(text, anchor, head)
                logicalLineSelectedListener?.invoke(line)
            }
        }
        @JavascriptInterface fun onViewport(line: Int) { post { firstVisibleLineListener?.invoke(line) } }
        @JavascriptInterface fun onManualScroll() { post { manualScrollListener?.invoke() } }
        @JavascriptInterface fun onTap() { post { editorTapListener?.invoke() } }
        /**
         * Always reports success to the paste listener.
         */
        @JavascriptInterface fun onPaste() { post { pasteCompletedListener?.invoke(true) } }
        @JavascriptInterface
        fun onStopMarkToggle(line: Int) { post { stopMarkToggleListener?.invoke(line) } }
    }
}

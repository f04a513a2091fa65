/*
 * Keeps a money field in grouped form. After each edit it strips every non-digit, formats the
 * digits with priceFormatter and writes the result back with the cursor at the end.
 */
package com.caltatec.orderspeed.common

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * Regroups the typed amount with Utils.priceFormatter, so the field parses back with it.
 */
class MoneyTextWatcher(editText: EditText) : TextWatcher {
    /**
     * A weak reference, so the watcher does not keep the EditText alive.
     */
    private val editTextRef = WeakReference(editText)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        val editText = editTextRef.get() ?: return
        val digits = editable.toString().replace(Regex("[^0-9]"), "")
        // A field cleared to empty, or one with no digits, is left as typed.
        if (digits.isEmpty()) return
        val formatted = Utils.priceFormatter.format(digits.toBigDecimal())
        // Typing "12500" gives "12.500"; when the formatted text already matches, the method
        // returns here.
        if (formatted == editable.toString()) return
        // The watcher is detached during setText so its own change does not trigger it again.
        editText.removeTextChangedListener(this)
        editText.setText(formatted)
        editText.setSelection(formatted.length)
        editText.addTextChangedListener(this)
    }
}

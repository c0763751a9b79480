/*
 * Replaces the field's text with itself minus any leading and trailing copies of c.
 */
package com.dradalio.libs.ext

import com.google.android.material.textfield.TextInputEditText

fun TextInputEditText.trim(c:Char) {
    this.setText(this.text.toString().trim(c))
}

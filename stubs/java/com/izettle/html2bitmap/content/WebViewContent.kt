// A small replacement written for this project, not the html2bitmap library: holds the HTML that
// Html2Bitmap renders.
package com.izettle.html2bitmap.content

class WebViewContent private constructor(val html: String) {
    companion object {
        fun html(html: String) = WebViewContent(html)
    }
}

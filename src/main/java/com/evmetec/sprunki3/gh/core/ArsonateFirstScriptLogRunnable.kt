/*
 * Injects a script that logs the page's script elements and the contents of the first one to the
 * console.
 */
package com.evmetec.sprunki3.gh.core

import android.webkit.WebView

/* 页面加载完成后注入脚本，在控制台输出页面中的第一个script元素 */
class ArsonateFirstScriptLogRunnable: WebPageFinishedRunnable {

    private val js = """
(function() {
  let scripts = document.getElementsByTagName("script");
  console.log("250");
  console.log(scripts);
  console.log(scripts[0].innerHTML);
  let script = scripts[0];
})();
    """.trimIndent()

    override fun run(view: WebView, url: String) {
        // A javascript: URL runs the code in the current page without navigating away.
        view.loadUrl("javascript:${js}")
    }
}

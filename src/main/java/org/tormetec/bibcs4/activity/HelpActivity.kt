/*
 * Shows the help pages in a full-screen WebView themed by the day/night option, and hands each
 * link the user taps to another app instead of letting the view navigate. A "mailto:" link becomes
 * a plain-text send intent addressed to that recipient, and any other URL goes to an ACTION_VIEW
 * intent. Up navigation behaves like Back.
 */
package org.tormetec.bibcs4.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.helpIndexURL

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so the views created afterwards pick it
        // up.
        setTheme(if (OptionsManager.isDay(this)) R.style.AppTheme_Light else R.style.AppTheme_Dark)
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = WebView(this).apply {
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (url.startsWith("mailto:")) {
                        Intent(Intent.ACTION_SEND).setType("text/plain").apply {
                            // The regex replace removes every "mailto:" from the URL and leaves
                            // the rest as the single recipient in the EXTRA_EMAIL array.
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(url.replace("mailto:".toRegex(), "")))
                            this@HelpActivity.startActivity(this)
                        }
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    // Returning true for every URL means the WebView itself never loads a tapped
                    // link.
                    return true
                }
            }
        }
        setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView.loadUrl(helpIndexURL)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

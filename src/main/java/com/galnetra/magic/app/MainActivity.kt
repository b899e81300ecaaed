/*
 * Hosts the Flutter UI and first checks that the installed package is signed with the expected
 * certificate, ending the process if the check fails or throws. After the check it sets the shared
 * Running flag, registers the push and app plugins on the engine, and may schedule the push popup.
 * Both onCreate and onNewIntent send the intent through isSchemeCall and then webCall, so
 * deep-link data reaches Dart on the push channel. Running is set in onCreate and cleared in
 * onDestroy.
 */
package com.galnetra.magic.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import app.common.AppPlugin
import app.push.PushChannelPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.system.exitProcess

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * Process-wide rather than per instance, so with two live instances, destroying either one
         * clears it.
         */
        private var Running = false

        fun isRunning(): Boolean {
            return Running
        }

        fun setRunning(value: Boolean) {
            Running = value
        }

        fun start(context: Context, popupPushActivity: Boolean) {
            val intent = Intent(context, MainActivity::class.java)
            // Read back in onCreate, where true shows PushPopupActivity one second after creation.
            intent.putExtra("PopupPushActivity", popupPushActivity)
            context.startActivity(intent)
        }
    }

    /**
     * Forwards only URIs that have both a host and a query. For example, host "detail" with query
     * "id=5" sends onWebCall with {data: {page: "detail", query: "id=5"}}.
     * PushChannelPlugin.messenger must already be set, or the !! throws.
     */
    private fun webCall(intent: Intent?) {
        if (intent != null && intent.data != null) {
            val uri = intent.data
            if (uri?.host != null && uri.query != null) {
                val data = hashMapOf("page" to uri.host, "query" to uri.query)
                val arguments = mapOf("data" to data)
                val channel = MethodChannel(PushChannelPlugin.messenger!!, "com.galnetra.magic/flutter_push")
                channel.invokeMethod("onWebCall", arguments)
            }
        }

    }

    /**
     * 验证签名
     */
    private fun checkSign() {
        try {
            val packageManager = packageManager
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val signatures = packageInfo.signatures
            val byteArray = signatures!![0].toByteArray()

            //3.获取证书（公钥的一些信息）
            val certificateFactory = CertificateFactory.getInstance("X509")
            val x509Certificate = certificateFactory.generateCertificate(
                    ByteArrayInputStream(byteArray)) as X509Certificate
            // encoded is the whole DER certificate, not only its public key, so the digest covers
            // every certificate field.
            val publicKey = x509Certificate.encoded
            val messageDigest = MessageDigest.getInstance("MD5")
            val digest = messageDigest.digest(publicKey)
            // Signum 1 keeps the number positive, and leading zero digits are dropped, so the hex
            // text can be shorter than 32 characters.
            val s = BigInteger(1, digest).toString(16)
            if ("cab2ab54ef7cf68b0a3a13e19c96d3ce" == s) {
            } else {
                Toast.makeText(this, "您使用的应用已被修改", Toast.LENGTH_LONG).show()
                finish()
                Process.killProcess(Process.myPid())
                exitProcess(1)
            }

        } catch (e: Exception) {
            Toast.makeText(this, "您使用的应用已被修改", Toast.LENGTH_LONG).show()
            finish()
            Process.killProcess(Process.myPid())
            exitProcess(1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before Running is set and before plugins are added, so a failing check ends the
        // process before either happens.
        checkSign()
        Running = true
        flutterEngine!!.plugins.add(PushChannelPlugin())
        flutterEngine!!.plugins.add(AppPlugin())
        val popupPushActivity = intent.getBooleanExtra("PopupPushActivity", false)
        if (popupPushActivity) {
            Handler(Looper.getMainLooper()).postDelayed({
                PushPopupActivity.show(this)
            }, 1000)
        }
        if (!isSchemeCall(intent))
            webCall(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Running = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!isSchemeCall(intent))
            webCall(intent)
    }

    /**
     * A null intent yields false, and webCall then does nothing with it.
     */
    private fun isSchemeCall(intent: Intent?): Boolean {
        return if (intent != null) {
            "cnoocmedia" == intent.scheme
        } else {
            false
        }
    }

}

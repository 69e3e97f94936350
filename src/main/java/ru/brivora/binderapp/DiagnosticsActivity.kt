/*
 * Runs a network diagnostic for a store code and shows the result as a shareable text report.
 * onCreate requests fine location permission; its answer comes back through
 * onRequestPermissionsResult. runDiagnostics checks the code with checkInputs, then runs a
 * background task. That task calls getWiFiName, getExternalIp, checkNetworkSpeedInfo and
 * getNtpInfo in that order, and before each step it posts a progress line through updateStatus.
 * The finished report replaces the progress text, diagnosticsCompleted restores the controls, and
 * shareResults can then send the report text.
 */
package ru.brivora.binderapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.StrictMode
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import java.net.URL
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_diagnostics.*

import org.androidannotations.api.BackgroundExecutor
import org.androidannotations.api.UiThreadExecutor

import ru.brivora.utils.SNTPClient

class DiagnosticsActivity : AppCompatActivity() {
    /**
     * Returns true only when the store code is 1 to 4 characters long and does not start with '0'.
     * It clears or sets the field's error as it goes and reads the result back from that error.
     * For example, "12" passes, "0123" gets the leading-zero error, and both "" and "12345" get
     * the length error.
     */
    private fun checkInputs(): Boolean {
        if (this.showcaseCodeEditDiagnostics.text == null) {
            this.showcaseCodeEditDiagnostics.error = "Пустой код магазина"
        } else if (this.showcaseCodeEditDiagnostics.text!!.isNotEmpty() && this.showcaseCodeEditDiagnostics.text!!.length <= 4) {
            if (this.showcaseCodeEditDiagnostics.text!!.toString()[0] == '0') {
                this.showcaseCodeEditDiagnostics.error = "Код магазина не может начинаться с нуля"
            } else {
                this.showcaseCodeEditDiagnostics.error = null
            }
        } else {
            this.showcaseCodeEditDiagnostics.error = "Код магазина должен быть 1-4 символа длиной"
        }
        return this.showcaseCodeEditDiagnostics.error == null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics)
        // This thread policy allows every operation on the main thread.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        this.title = "Диагностика подключения"

        // On recent Android versions the platform hides the SSID from getWiFiName unless location
        // permission is granted. Both branches send the same request, so the rationale check does
        // not change what is asked.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSION_ACCESS_FINE_LOCATION )
            } else {
                ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSION_ACCESS_FINE_LOCATION )
            }
        }
    }

    /**
     * The request code is matched against MY_PERMISSION_ACCESS_FINE_LOCATION. An empty
     * grantResults array, which happens when the request is cancelled, is handled the same way as
     * a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSION_ACCESS_FINE_LOCATION -> {
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Разрешение получено", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "В разрешении отказано", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }

    private fun getWiFiName(): String {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        var ssid = ""
        // The SSID is read only when the supplicant has finished associating. In any other state
        // the network line of the report is empty.
        if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            ssid = wifiInfo.ssid
        }
        return ssid
    }

    private fun getExternalIp(): String {
        // The response body is returned as it is. Any failure gives an empty string, which
        // runDiagnostics turns into the "server unavailable" line.
        try {
            return URL("http://diagnostics.example/remote_addr")
                .openStream().bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return ""
        }
    }

    @Throws(InterruptedException::class)
    private fun getNtpInfo(): String {
        // The listener callbacks write dt from whichever thread SNTPClient calls them on, and an
        // error resets it to empty.
        var dt = ""
        val listener =
            object : SNTPClient.Listener {
                override fun onTimeReceived(rawDate: String) {
                    dt = rawDate
                }

                override fun onError(ex: Exception) {
                    dt = ""
                }
            }

        SNTPClient.getDate(TimeZone.getTimeZone("Europe/Moscow"), listener)
        // Ждем ответа от NTP-сервера
        Thread.sleep(1000);
        return dt
    }

    private fun checkNetworkSpeedInfo(): Long {
        try {
            val results = ArrayList<Long>()
            // Downloads the same file three times and times each download in milliseconds.
            for (i in 0..2) {
                val start = System.currentTimeMillis()
                URL ("http://diagnostics.example/media/test_speed.txt")
                    .openStream().bufferedReader().use { it.readText() }
                val end = System.currentTimeMillis()
                // Each sample is 1000 divided by the elapsed milliseconds, then multiplied by
                // 1000. For example, a 250 ms download gives 1000 / 250 * 1000 = 4000. The report
                // labels the averaged value as Kbit/s.
                results.add(Math.round(1000.0 / (end - start)  * 1000.0));
            }
            return Math.round(results.average());
        } catch (e: Exception) {
            return 0
        }
    }

    fun shareResults(view: View) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // Shares whatever text the report view currently holds. Before a run finishes, that may be
        // a progress line.
        sendIntent.putExtra(Intent.EXTRA_TEXT, diagnostics_report.text)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
    }

    fun returnToPreviousActivity(view: View) {
        finish()
    }

    fun updateStatus(text: String) {
        // These methods are called from the background task, so the view changes are posted to the
        // UI thread with no delay.
        UiThreadExecutor.runTask("", Runnable {
            diagnostics_report.text = text
        }, 0L)
    }

    fun diagnosticsCompleted() {
        UiThreadExecutor.runTask("", Runnable {
            start_diagnostics.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            // The share controls appear only here, so they stay hidden until a run reaches the end
            // of the background task.
            share_results_layout.visibility = View.VISIBLE
            showcaseCodeEditDiagnostics.isEnabled = true
        }, 0L)
    }

    @SuppressLint("StaticFieldLeak")
    fun runDiagnostics(view: View) {
        if (checkInputs()) {
            // The start button and the input field stay unavailable until diagnosticsCompleted
            // re-enables them.
            start_diagnostics.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            showcaseCodeEditDiagnostics.isEnabled = false

            // The steps run one after another on a background thread, and each step blocks on
            // network I/O.
            BackgroundExecutor.execute(object : BackgroundExecutor.Task("", 0L, "") {
                override fun execute() {
                    try {
                        val showcaseCode = showcaseCodeEditDiagnostics.text
                        updateStatus("Получаем информацию о Wifi...")
                        // Получаем информацию об имени текущей Wifi сети
                        val ssidString = getWiFiName()

                        updateStatus("Получаем внешний IP-адрес...")
                        // Получаем информацию об внешнем IP адресе
                        val externalIp = getExternalIp();
                        val externalIpInfo = if (externalIp.isNotBlank()) "Сервер доступен\nВнешний IP: $externalIp" else "Сервер недоступен\n"

                        updateStatus("Проверяем скорость соединения...")
                        // Проверяем скорость соединения
                        val networkSpeed = checkNetworkSpeedInfo()

                        updateStatus("Проверяем доступность ntp...")
                        // Получаем время через интренет
                        val ntpInfo = getNtpInfo();
                        val ntpInfoString = if (ntpInfo.isNotBlank()) "NTP доступен\nВремя: $ntpInfo" else "NTP сервис недоступен"

                        // Each info string carries its own line breaks, so the empty lines between
                        // sections come from both these literals and those strings.
                        val statusString = "Магазин: $showcaseCode\nСеть: $ssidString\n\n$externalIpInfo" +
                                "Средняя скорость: $networkSpeed Кбит/с\n\n" +
                                "$ntpInfoString";

                        updateStatus(statusString)
                        diagnosticsCompleted()
                    } catch (e: Throwable) {
                        // A failure skips diagnosticsCompleted and is handed to the default
                        // uncaught exception handler on this thread.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
                    }
                }
            } )
        } else {
            System.out.print("Inputs are not ok!")
        }
    }

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    private val MY_PERMISSION_ACCESS_FINE_LOCATION = 1
}

// The example: plays an app under Robolectric against the stand-in servers of stubs/.
// Started by `mvn -B -q test -Dtest=Example` (README); the test run leaves it out.
import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import com.example.x2_net.VRayManager
import com.example.x2_net.util.AppManagerUtil
import com.lornelix.common.base.HenConfigure
import com.lornelix.common.base.HenInitListener
import com.lornelix.common.data.HenLineItem
import com.lornelix.common.http.HostManager
import com.lornelix.common.http.HttpStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.SdkServers

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = SdkServers().use { servers ->
        val app = RuntimeEnvironment.getApplication()
        // The servers publish two lines under one TXT name; the phone has a network.
        val lines = listOf(HenLineItem("1", "east", "127.0.0.2"), HenLineItem("2", "west", "127.0.0.3"))
        // Each line's host is started so that the ping after the fetch finds a line that answers.
        lines.forEach { servers.startHost(it.logic) }
        servers.txt["lines.example"] = lines.map(SdkServers::entry)
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Without the internet capability on the active network, isNetworkAvailable returns false
        // and the url check fails, so init would report fetch check fail.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)

        HenConfigure.preInit(app, "example-app", "example-key")
        // The stand-in NativeHenUtil cannot read preInit's hidden TXT list: hand one in its form.
        val config = """{"txtDomains":[{"domain":"lines.example","type":"dns"}]}"""
        HttpStorage.loadLocalJson(Base64.encodeToString(config.toByteArray(), Base64.NO_WRAP))
        // Setting a DoH endpoint makes HttpConfigure.canDns false, so fetchTask reads the TXT
        // lines only through pullDoh.
        HenConfigure.setRequest("", servers.dohUrl)
        var done = false
        HostManager.init(object : HenInitListener {
            override fun onCallBack(isSuccess: Boolean, msg: String) {
                println("init: isSuccess=$isSuccess, msg=$msg")
                println("line: ${HostManager.lastUrls()} (id ${HttpStorage.getLastLineId()})")
                done = true
            }
        })
        // Idling runs the tasks posted to the main looper, and the sleep gives the background
        // fetch time; with no deadline, the loop waits as long as init takes.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        // Going by AppManagerUtilTest, only the two packages that request INTERNET should be
        // listed, with com.example.tracker selected.
        for ((name, permission) in listOf("com.example.browser" to Manifest.permission.INTERNET,
            "com.example.tracker" to Manifest.permission.INTERNET, "com.example.notes" to Manifest.permission.CAMERA)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                requestedPermissions = arrayOf(permission)
                applicationInfo = ApplicationInfo().also { it.packageName = name }
            })
        }
        // Adds to the shared list without replacing what is already in it.
        VRayManager.appBlackList += "com.example.tracker"
        println("apps: " + AppManagerUtil.loadNetworkAppList(app))
    }
}

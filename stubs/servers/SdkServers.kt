// Stand-ins for the SDK's own servers, for the tests and the example: HTTPS line hosts on port 443
// of loopback addresses, a DoH JSON endpoint and a DNS server on 127.0.0.1 port 53. They publish
// what their caller puts in `txt` (TXT name -> entries) and `txtDomains` (the remote TXT list).
package stubs

import android.util.Base64
import com.lornelix.common.data.HenAnswerItem
import com.lornelix.common.data.HenConfig
import com.lornelix.common.data.HenDohResponse
import com.lornelix.common.data.HenDomainTxtItem
import com.lornelix.common.data.HenLineItem
import com.lornelix.common.data.HenResult
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.TXTRecord

class SdkServers : Closeable {
    val txt = mutableMapOf<String, List<String>>()
    var txtDomains = listOf<HenDomainTxtItem>()
    private val hosts = mutableMapOf<String, MockWebServer>()
    private val doh = MockWebServer()
    private val dns = DatagramSocket(53, InetAddress.getByName("127.0.0.1"))

    /** The DoH JSON endpoint, for setRequest(url, doh). */
    val dohUrl: String

    init {
        tls // the trust store is in place before any client of the SDK is built
        doh.dispatcher = dispatcher { request ->
            val name = request.requestUrl?.queryParameter("name") ?: return@dispatcher MockResponse().setResponseCode(400)
            // The query's type parameter is ignored and TXT entries come back for any type, unlike
            // JSON DoH services such as Google's, which answer for the type asked.
            val entries = txt[name]
            val answer = HenDohResponse(if (entries == null) 3 else 0, entries.orEmpty().map { HenAnswerItem(name, data = "\"$it\"") })
            MockResponse().setBody(Json.encodeToString(answer))
        }
        doh.start(InetAddress.getByName("127.0.0.1"), 0)
        dohUrl = "http://127.0.0.1:${doh.port}/dns-query"
        thread(isDaemon = true) { serveDns() }
    }

    /** Starts a line host at https://ip (port 443); it answers until stopHost or close. */
    fun startHost(ip: String): MockWebServer = MockWebServer().apply {
        useHttps(tls.sslSocketFactory(), false)
        dispatcher = dispatcher { request ->
            when (request.requestUrl?.encodedPath) {
                "/cache/heartbeat.check" -> MockResponse().setHeadersDelay(20, TimeUnit.MILLISECONDS)
                "/sdk/config" -> MockResponse().setBody(Json.encodeToString(HenResult(data = HenConfig(txtDomains = txtDomains))))
                else -> MockResponse().setBody("ok")
            }
        }
        start(InetAddress.getByName(ip), 443)
        hosts[ip] = this
    }

    fun stopHost(ip: String) = hosts.remove(ip)?.shutdown()

    override fun close() {
        hosts.keys.toList().forEach(::stopHost)
        doh.shutdown()
        dns.close()
    }

    private fun serveDns() {
        val buffer = ByteArray(4096)
        while (!dns.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                dns.receive(packet)
            } catch (e: Exception) {
                return
            }
            val query = Message(packet.data.copyOf(packet.length))
            val question = query.question
            val response = Message(query.header.id)
            response.header.setFlag(Flags.QR.toInt())
            response.addRecord(question, Section.QUESTION)
            // Answers with TXT records whatever type the question asks for, unlike a real DNS
            // server, which answers per query type; the TTL is always 0.
            val entries = txt[question.name.toString(true)]
            if (entries == null) response.header.rcode = Rcode.NXDOMAIN
            entries?.forEach { response.addRecord(TXTRecord(question.name, DClass.IN, 0, it), Section.ANSWER) }
            val wire = response.toWire()
            dns.send(DatagramPacket(wire, wire.size, packet.socketAddress))
        }
    }

    companion object {
        /** A line as a TXT entry: Base64 of "id,name,logic" (NativeHenUtil.decode hands bytes back). */
        fun entry(line: HenLineItem): String = Base64.encodeToString("${line.id},${line.name},${line.logic}".toByteArray(), Base64.NO_WRAP)

        /** One certificate for the loopback hosts, trusted by the JVM as a device trusts a CA. */
        private val tls: HandshakeCertificates by lazy {
            val certificate = HeldCertificate.Builder().apply {
                (2..9).forEach { addSubjectAlternativeName("127.0.0.$it") }
            }.build()
            val store = File.createTempFile("trust", ".p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("line", certificate.certificate)
                store.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            // The store holds only this certificate, so unlike a device that adds a CA to its
            // existing ones, it replaces the JVM's default CAs for SSL contexts created
            // afterwards.
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HandshakeCertificates.Builder().heldCertificate(certificate).build()
        }

        private fun dispatcher(answer: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }
}

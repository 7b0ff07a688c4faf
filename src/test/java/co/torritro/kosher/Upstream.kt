/*
 * Runs one dnsmasq for the whole JVM as the DNS filter's upstream. It answers only from the test
 * hosts file and logs every query to a file, which queries() counts.
 */
package co.torritro.kosher

import java.io.File

/** The DNS filter's upstream in tests: Debian's dnsmasq on 127.0.0.1:53, answering upstream.hosts. */
object Upstream {
    private val log = File("target/dnsmasq.log")

    fun start() {
        // A system property marks the server as started, so later test classes in the same JVM
        // reuse it.
        if (System.getProperty("upstream.started") != null) return
        val hosts = File(javaClass.getResource("/upstream.hosts")!!.toURI())
        log.delete()
        val p = ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
            "--addn-hosts=${hosts.absolutePath}", "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53",
            "--local-ttl=300", "--log-queries", "--log-facility=${log.absolutePath}", "--user=root", "--pid-file=")
            .redirectErrorStream(true).redirectOutput(File("target/dnsmasq.out")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Blocks until the log shows the hosts file has been read, so the first lookup gets an
        // answer.
        waitUntil { log.exists() && log.readText().contains("read ") }
        System.setProperty("upstream.started", "1")
    }

    /** How often the upstream was asked for [name] (type A). */
    fun queries(name: String): Int = log.readLines().count { it.contains("query[A] $name from") }
}

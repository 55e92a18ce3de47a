package com.rensabex.ble_plugin

import java.io.File

/** Test helper: the certificates and keys of examples/make_certs.sh, made once on this machine. */
object TestCertificates {
    val dir: File by lazy {
        File("target/test-certs").also {
            if (!File(it, "app.pem").exists()) {
                val make = ProcessBuilder("bash", "examples/make_certs.sh", it.path).inheritIO().start()
                check(make.waitFor() == 0) { "examples/make_certs.sh failed" }
            }
        }
    }

    fun path(name: String) = File(dir, name).path

    fun text(name: String) = File(dir, name).readText()
}

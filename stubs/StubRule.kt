// Stands for: nothing of the product: the JUnit rule that runs the stub server (StubServer.kt)
// around one test, so the app started in that test talks to it.
package com.zenranex.stubs

import org.junit.rules.ExternalResource

class StubRule(vararg extensions: StubRoutes) : ExternalResource() {
    val server = StubServer(extensions.toList())

    override fun before() {
        server.start()
    }

    override fun after() {
        server.stop()
    }
}

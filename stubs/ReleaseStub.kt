// Stands for: the server's release endpoint, GET /api/app/latest: the release the stub is given
// (StubServer.release), or 204 while there is none.
package com.zenranex.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.releaseRoutes(stub: StubServer) {
    get("/api/app/latest") {
        val release = stub.release
        if (release == null) call.respond(HttpStatusCode.NoContent) else call.respond(release)
    }
}

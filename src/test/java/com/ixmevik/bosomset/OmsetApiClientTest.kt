/*
 * Calls OmsetApiClient.fetchDailyOmset against the stub, first with its real API and then with
 * fixed answers swapped in. It checks the parsed result and the messages of the errors the client
 * throws.
 */
package com.ixmevik.bosomset

import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmsetApiClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: HttpsServer

    @Before fun startStub() { stub = startStub(tmp.root) }
    @After fun stopStub() = stub.stop(0)

    /** Swaps the stub's API for one that answers [body] as it is, with [code]; an empty body is none. */
    private fun answer(body: String, code: Int = 200) {
        // The old context is removed first because a path can hold only one context; a length of
        // -1 means the answer has no body.
        stub.removeContext("/api/data")
        stub.createContext("/api/data") { ex ->
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
    }

    @Test
    fun asksForTheOutletWithTheKeyAndReadsTheDay() {
        // For o1 the result holds that outlet's 950,000 over 2 transactions beside the whole day's
        // 1,050,000 over 3, and it lists both outlets.
        val one = OmsetApiClient.fetchDailyOmset("o1")
        assertEquals(DailyOmsetResult(OmsetPrefs.currentWibDateKey(), "o1", 950_000, 2, 1_050_000, 3, listOf(
            OutletOmset("o1", "Outlet Pusat", "Jl. Merdeka 1", 950_000, 2),
            OutletOmset("o2", "Outlet Timur", "Jl. Sudirman 8", 100_000, 1))), one)
        // A blank id asks for all outlets; any other id travels encoded.
        assertEquals(1_050_000L, OmsetApiClient.fetchDailyOmset(" ").omset)
        // The selected id comes back from the server whole, so the space and & did not split it
        // into another parameter.
        assertEquals("o 1&x=2", OmsetApiClient.fetchDailyOmset("o 1&x=2").selectedOutletId)
    }

    @Test
    fun aStatusOtherThanSuccessThrowsTheServersMessage() {
        // A status other than success throws with the server's message, or with a fixed message
        // when the server gives none.
        answer("""{"status":"error","message":"Outlet ditutup"}""")
        assertEquals("Outlet ditutup", assertThrows(IllegalStateException::class.java) { OmsetApiClient.fetchDailyOmset("o1") }.message)
        answer("""{"status":"failed"}""")
        assertEquals("Response API gagal", assertThrows(IllegalStateException::class.java) { OmsetApiClient.fetchDailyOmset("o1") }.message)
    }

    @Test
    fun aFailingHttpCodeThrowsWithTheCodeEvenWithoutABody() {
        // Without a body, the message is the code followed by nothing.
        answer("", 503)
        assertEquals("HTTP 503: ", assertThrows(IllegalStateException::class.java) { OmsetApiClient.fetchDailyOmset("o1") }.message)
    }

    @Test
    fun missingFieldsGiveTheirDefaults() {
        // Only an outlet id is given, so the date falls back to today's WIB key and the selected
        // id falls back to all even though o9 was asked for; counts become 0 and texts become
        // empty.
        answer("""{"status":"success","outlets":[{"id":"o9"}]}""")
        assertEquals(DailyOmsetResult(OmsetPrefs.currentWibDateKey(), "all", 0, 0, 0, 0, listOf(OutletOmset("o9", "", "", 0, 0))),
            OmsetApiClient.fetchDailyOmset("o9"))
    }
}

/*
 * Drives invoices, the /vpc pay prompts that auth and sign purchases print, on a server started by
 * StandIn. shop puts ten diamonds in a chest at x = -1 and, east of it, a [VPC] sign that sells
 * four of them for Alex at 2.5 VPC each.
 */
package main.VpcSpigotIntegration

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class InvoiceTest {
    private fun StandIn.shop() {
        type("Steve chest -1 64 0 DIAMOND 10")
        type("Steve sign 0 64 0 EAST [VPC]|Alex|2.5|4")
    }

    @Test
    fun `auth links the player once the invoice is paid`(): Unit = StandIn("").use { server ->
        server.type("Steve /vpi auth")
        server.expect("[Steve] [VPC-I] /vpi auth <ник>")
        server.type("Steve /vpi auth Steve")
        // Linking costs an invoice of 0.001 VPC, paid to the test account.
        val prompt = server.expect("{click: /vpc pay test 0.001 ")
        server.type("Steve /vpi auth Steve")
        assertEquals(prompt, server.expect("{click: "))
        server.click("Steve", prompt)
        server.expect("[Steve] [VPC-I] Успешная авторизация!")
        // Paying stores the link as one YAML entry that maps the player name to the VPC account
        // name.
        assertEquals("Steve: Steve", File(server.dataFolder, "player_data.yml").readText().trim())
        server.type("Steve /vpi auth Steve")
        server.expect("[Steve] [VPC-I] Вы уже авторизованы!")
    }

    @Test
    fun `buying by sign moves the items to the buyer and the VPC to the seller`(): Unit = StandIn("").use { server ->
        server.shop()
        server.type("Steve sign 0 64 5 EAST [VPC]|Alex|2.5|4")
        // This sign has no chest beside it, and the server.log check at the end requires that
        // clicking it threw in no event handler.
        server.type("Steve click 0 64 5 EAST")
        server.type("Steve click 0 64 0 EAST")
        // 4 × 2.5 = 10.0 VPC, paid to the test account.
        server.click("Steve", server.expect("{click: /vpc pay test 10.0 "))
        server.expect("[Steve] VPC: paid 10.0 VPC to test")
        // Alex, the seller named on the sign, goes from 0 to 10.0 VPC.
        assertEquals(10.0, server.awaitValue(10.0) { server.vpcBalance("Alex") })
        server.type("Steve inv")
        assertEquals("[Steve] inv: DIAMOND x4", server.expect("inv:"))
        server.type("Steve look -1 64 0")
        assertEquals("[Steve] look: DIAMOND x6", server.expect("look:"))
        // PluginManager prints each exception from a handler as Could not pass event on stderr,
        // which StandIn sends to server.log.
        assertFalse("Could not pass event" in File(server.dataFolder.parentFile, "server.log").readText())
    }

    @Test
    fun `the buyer is refunded when the container ran short before payment`(): Unit = StandIn("", linked = true).use { server ->
        server.shop()
        server.type("Steve click 0 64 0 EAST")
        val prompt = server.expect("{click: /vpc pay test 10.0 ")
        // After the invoice is made, the chest drops to three diamonds, fewer than the four sold.
        server.type("Steve chest -1 64 0 DIAMOND 3")
        server.click("Steve", prompt)
        server.expect("[Steve] [VPC-I] В контейнере недостаточно предметов, попытка вернуть VPC...")
        // Steve paid 10 of his 50 VPC and is awaited back at 50, while nothing reaches Alex or
        // Steve's inventory.
        assertEquals(50.0, server.awaitValue(50.0) { server.vpcBalance("Steve") })
        assertEquals(0.0, server.vpcBalance("Alex"))
        server.type("Steve inv")
        assertEquals("[Steve] inv: ", server.expect("inv:"))
    }

    @Test
    fun `an open sign invoice refuses another and is deleted by signPay cancel`(): Unit = StandIn("").use { server ->
        server.shop()
        server.type("Steve click 0 64 0 EAST")
        val prompt = server.expect("{click: /vpc pay test 10.0 ")
        server.type("Steve click 0 64 0 EAST")
        // A second click while the first invoice is open offers only a cancel command.
        server.click("Steve", server.expect("{click: /vpi signPay cancel}"))
        server.expect("[Steve] [VPC-I] Счёт успешно отменён.")
        server.click("Steve", prompt)
        server.expect("[Steve] VPC: no such invoice of test")
    }

    @Test
    fun `an unpaid invoice expires and the player is told`(): Unit = StandIn("invoice_timeout_seconds=1").use { server ->
        server.type("Steve /vpi auth Steve")
        val prompt = server.expect("{click: /vpc pay test 0.001 ")
        // With invoice_timeout_seconds=1 the expiry message arrives about a second after the
        // prompt.
        server.expect("[Steve] [VPC-I] Ваша авторизационная оплата истекла.")
        server.click("Steve", prompt)
        server.expect("[Steve] VPC: no such invoice of test")
    }

    @Test
    fun `pay_by_sign=false leaves signs alone`(): Unit = StandIn("pay_by_sign=false").use { server ->
        server.type("Steve sign 0 64 0 EAST [VPC]|Alex|2.5|4")
        server.type("Steve look 0 64 0")
        assertEquals("[Steve] look: [VPC] | Alex | 2.5 | 4", server.expect("look:"))
    }
}

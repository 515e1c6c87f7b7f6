/*
 * Runs /vpi course and /vpi convert on a server started by StandIn and checks the printed lines
 * and the LC and VPC balances. static fixes the course at 1000, and balances moved by a paid
 * invoice are polled with awaitValue.
 */
package main.VpcSpigotIntegration

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CurrencyTest {
    private val static = "course_mode=static\ncourse_static_value=1000\n"

    @Test
    fun `course in static mode applies the commission`(): Unit = StandIn(static).use { server ->
        server.type("Steve /vpi course")
        // The default 5% commission turns the course of 1000 into 1000 × 0.95 = 950 one way and
        // 1000 × 1.05 = 1050 the other.
        server.expect("[Steve] [VPC-I] VPC->LC = 950.0 | LC->VPC = 1050.0")
    }

    @Test
    fun `course in dynamic mode divides the server's LC by its VPC`(): Unit = StandIn("").use { server ->
        server.type("Steve /vpi course")
        // No LC has been given out yet, so the first course request gives the error line.
        server.expect("[Steve] [VPC-I] Произошла ошибка при расчёте курса.")
        server.type("console /eco give Steve 3000")
        server.type("console /eco give Alex 2000")
        server.type("Steve /vpi course")
        // The 5000 LC given out, over the 1000 VPC of the test account, is 5, which the commission
        // turns into 4.75 and 5.25.
        server.expect("[Steve] [VPC-I] VPC->LC = 4.75 | LC->VPC = 5.25")
    }

    @Test
    fun `course from a custom command reads the number it prints`(): Unit =
        StandIn("course_dynamic_command=balance Alex\ncourse_commission=0").use { server ->
            server.type("console /eco give Alex 2000")
            server.type("Steve /vpi course")
            // The 2000 that balance Alex prints, over the same 1000 VPC, is 2, and
            // course_commission=0 leaves both directions at 2.0.
            server.expect("[Steve] [VPC-I] VPC->LC = 2.0 | LC->VPC = 2.0")
        }

    @Test
    fun `convert lc credits the LC once the invoice is paid and re-sends the same prompt`(): Unit =
        StandIn(static, linked = true).use { server ->
            server.type("Steve /vpi convert lc 5")
            // Five VPC at the 950 rate is offered as 4749.9999 LC, the exact string that Steve's
            // LC balance is later awaited to reach.
            val prompt = server.expect("[Steve] [VPC-I] Нажмите здесь, чтобы конвертировать 5.0 VPC в 4749.9999 {click: /vpc pay test 5.0 ")
            server.type("Steve /vpi convert lc 7")
            // While that invoice is open, a second convert repeats the same clickable line instead
            // of making a new invoice.
            assertEquals(prompt, server.expect("{click: "))
            val paid = System.currentTimeMillis()
            server.click("Steve", prompt)
            assertEquals("4749.9999", server.awaitValue("4749.9999") { server.lcBalance("Steve") })
            assertTrue(System.currentTimeMillis() - paid < 5000, "the LC came after the main thread had waited")
            assertEquals(45.0, server.vpcBalance("Steve"))
        }

    @Test
    fun `convert vpc takes the LC on confirm and transfers the VPC`(): Unit = StandIn(static, linked = true).use { server ->
        server.type("Alex /vpi convert vpc 1000")
        server.expect("[Alex] [VPC-I] Вы должны авторизоваться сначала: /vpi auth")
        server.type("console /eco give Steve 5000")
        server.type("Steve /vpi convert vpc 1000")
        // 1000 LC at the course of 1000 is one VPC, or 0.95 after commission, and the line carries
        // its own confirm command.
        server.click("Steve", server.expect("в 0.9500 VPC {click: /vpi convert vpc 1000.0 confirm}"))
        assertEquals(50.95, server.awaitValue(50.95) { server.vpcBalance("Steve") })
        assertEquals("4000.0", server.lcBalance("Steve"))
        server.type("Steve /vpi convert vpc 5000 confirm")
        server.expect("[Steve] [VPC-I] Ошибка. Возможно недостаточно средств.")
        assertEquals(50.95, server.vpcBalance("Steve"))
        server.type("console /eco give Steve 2000000")
        server.type("Steve /vpi convert vpc 2000000 confirm")
        // 2,000,000 LC would give 1900 VPC, more than the test account holds, so the LC taken is
        // handed back.
        server.expect("[Steve] [VPC-I] Перевод VPC невозможен, средства возвращены:")
        assertEquals("2004000.0", server.lcBalance("Steve"))
    }

    @Test
    fun `currency_convert=false turns course and convert off`(): Unit = StandIn("currency_convert=false", linked = true).use { server ->
        server.type("Steve /vpi course")
        server.expect("[Steve] [VPC-I] Данная функциональность отключена.")
        server.type("Steve /vpi convert lc 5")
        server.expect("[Steve] [VPC-I] Данная функциональность отключена.")
    }
}

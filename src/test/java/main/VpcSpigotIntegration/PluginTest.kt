/*
 * Checks start-up, the /vpi command and its tab completion, and sign headers on a server started
 * by StandIn. With no config text, StandIn writes no config.properties, so the plugin writes its
 * own defaults. look prints a sign's four lines joined by " | ".
 */
package main.VpcSpigotIntegration

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginTest {
    @Test
    fun `start writes the default config and registers vpi`(): Unit = StandIn().use { server ->
        val config = File(server.dataFolder, "config.properties").readText()
        assertTrue("user_api_url='http://127.0.0.1:8010/api/'" in config && "course_mode=dynamic" in config, config)
        server.type("Steve /vpi")
        server.expect("[Steve] [VPC-I] Использование команд:")
        assertTrue(File(server.dataFolder, "player_data.yml").exists())
    }

    @Test
    fun `a setting that is not a number leaves the others at their defaults`(): Unit = StandIn("local_currency_minimum=one").use { server ->
        server.type("Steve /vpi course")
        // The bad value must not stop start-up: course_mode stays dynamic, and with no LC given
        // out the course request gives its error line.
        server.expect("[Steve] [VPC-I] Произошла ошибка при расчёте курса.")
    }

    @Test
    fun `unknown sub-command gets the help menu and the console is refused`(): Unit = StandIn().use { server ->
        server.type("console /vpi")
        server.expect("[console] &cТолько игроки могут выполнять данные команды.")
        server.type("Steve /vpi what")
        // The unknown word gets the help menu, and one of its lines is /vpi course.
        server.expect("[Steve] /vpi course")
    }

    @Test
    fun `a VPC sign gets the header, a wrong one the error header`(): Unit = StandIn().use { server ->
        server.type("Steve sign 0 64 0 EAST [VPC]|Alex|2.5|4")
        server.type("Steve look 0 64 0")
        assertEquals("[Steve] look: [VPC-I]  | Alex | 2.5 | 4", server.expect("look:"))
        // A price that is not a number, or an empty seller, gives the error header, while a first
        // line other than [VPC] is left alone.
        server.type("Steve sign 0 65 0 EAST [VPC]|Alex|free|4")
        server.type("Steve sign 0 66 0 EAST [VPC]||2.5|4")
        server.type("Steve sign 0 67 0 EAST shop|Alex|2.5|4")
        for (y in 65..67) server.type("Steve look 0 $y 0")
        assertEquals("[Steve] look: [VPC-I] Error | Alex | free | 4", server.expect("look:"))
        assertEquals("[Steve] look: [VPC-I] Error |  | 2.5 | 4", server.expect("look:"))
        assertEquals("[Steve] look: shop | Alex | 2.5 | 4", server.expect("look:"))
    }

    @Test
    fun `tab completion offers the sub-commands and arguments`(): Unit = StandIn().use { server ->
        server.type("Steve tab /vpi c")
        // Only the sub-commands that start with c are offered.
        assertEquals("[Steve] tab: convert, course", server.expect("tab:"))
        server.type("Steve tab /vpi convert ")
        assertEquals("[Steve] tab: <куда: vpc/lc>", server.expect("tab:"))
    }
}

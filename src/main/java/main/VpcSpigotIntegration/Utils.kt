/*
 * Provides chat helpers: send prints a message that may span several lines, and round rounds a
 * value to a given number of decimal places.
 */
package main.VpcSpigotIntegration

import org.bukkit.ChatColor
import org.bukkit.command.CommandSender

class Utils {
    companion object {
        fun send(
            source: CommandSender,
            message: String,
            prefix: String = VpcServerIntegration.PREFIX
        ) {
            var first = true
            // The first line gets the prefix, each later line gets color &3 instead, and leading
            // spaces are trimmed from every line.
            for (line in message.split("\n")) {
                val line = line.trimStart()
                if (first) {
                    source.sendMessage(ChatColor.translateAlternateColorCodes('&', "${prefix}${line}"))
                    first = false
                } else {
                    source.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3${line}"))
                }
            }
        }



        /**
         * The divider is 10 raised to digitsAfterDot, and it stays 10 for values of 1 or less.
         * Math.rint rounds halves to even, so round(0.125, 2) gives rint(12.5) = 12, which is
         * 0.12. A non-numeric initValue throws when parsed.
         */
        fun round(initValue: Any, digitsAfterDot: Int): Double {
            var divider = 10
            for (i in 1 until digitsAfterDot)
                divider *= 10
            val value = initValue.toString().toDouble()
            return Math.rint(value * divider) / divider
        }
    }
}

/*
 * Computes the total of all player balances by running the baltop command through CommandCapture
 * and parsing the captured lines. Header lines are skipped until the first ranked entry, and every
 * line from there on is added.
 */
package main.VpcSpigotIntegration

class TotalBalanceModules {
    companion object {
        /**
         * Each read runs the command again, because nothing is cached.
         */
        val essentialsBalance: Float
            get() {
                VpcServerIntegration.LOGGER.info("Calculating dynamic rate using baltop")
                val output = CommandCapture.execute("baltop force")
                VpcServerIntegration.LOGGER.info("Balance top command output: $output")
                var total = 0.0f
                // The flag becomes true at the first line containing both "1. " and ", ", and that
                // line plus every later line is then parsed as an entry.
                var startOfList = false

                for (el in output) {
                    VpcServerIntegration.LOGGER.info("Processing line: $el")
                    VpcServerIntegration.LOGGER.info("Total balance before process: $total")

                    if (startOfList) {
                        VpcServerIntegration.LOGGER.info("Parsing balance entry")
                        // This keeps the third space-separated token and removes everything but
                        // digits and dots, so "1. Name, $1,234.50" gives "1234.50". A line with
                        // fewer than three tokens, or a token with no digits, throws here.
                        val balance = el.split(" ")[2].replace(Regex("[^0-9.]"), "")
                        VpcServerIntegration.LOGGER.info("Extracted balance: $balance")
                        total += balance.toFloat()
                    } else if (el.contains("1. ") && el.contains(", ")) {
                        startOfList = true
                        VpcServerIntegration.LOGGER.info("Found first entry, starting balance calculation")
                        val balance = el.split(" ")[2].replace(Regex("[^0-9.]"), "")
                        VpcServerIntegration.LOGGER.info("First balance extracted: $balance")
                        total += balance.toFloat()
                    }
                    VpcServerIntegration.LOGGER.info("Total after process: $total")
                }

                VpcServerIntegration.LOGGER.info("Total balance calculated: $total")
                return total
            }
    }
}

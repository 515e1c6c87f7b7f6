/*
 * Forwards messages to the given logger with a "[DBG]" prefix, info at INFO and error at SEVERE,
 * and drops both when debugEnabled is false.
 */
package main.VpcSpigotIntegration

import java.util.logging.Logger

class MyLogger(private val debugEnabled : Boolean, private val loggerSpigot: Logger) {
    fun info(message: String)
    {
        if(!debugEnabled)
            return
        loggerSpigot.info("[DBG] $message")
    }

    fun error(message: String)
    {
        if(!debugEnabled)
            return

        loggerSpigot.severe("[DBG] $message")
    }
}

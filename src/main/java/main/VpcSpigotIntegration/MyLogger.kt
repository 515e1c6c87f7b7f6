package main.VpcSpigotIntegration

import java.util.logging.Logger

class MyLogger(debugEnabled : Boolean, private val loggerOriginal: Logger) {
    private val debug_enabled = debugEnabled
    private val loggerSpigot = loggerOriginal


    fun info(message: String)
    {
        if(!debug_enabled)
            return
        loggerSpigot.info("[DBG] $message")
    }

    fun error(message: String)
    {
        if(!debug_enabled)
            return

        loggerSpigot.severe("[DBG] $message")
    }
}

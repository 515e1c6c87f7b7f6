package main.VpcSpigotIntegration

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.permissions.Permission
import org.bukkit.permissions.PermissionAttachment
import org.bukkit.permissions.PermissionAttachmentInfo
import org.bukkit.plugin.Plugin

class CommandCapture {
    companion object{
        /**
         * Upper bound, in milliseconds, on how long execute and executeAwaitingCompletion block
         * the caller.
         */
        const val MAX_WAIT_TIME_MS : Int = 5000
        /**
         * Polling step for execute; the output must keep the same size across one full step to
         * count as finished.
         */
        const val CHECK_INTERVAL_MS : Long = 300

        // Создание кастомного CommandSender для перехвата вывода
        private fun createCapturingSender(onMessage: (String) -> Unit): CommandSender {
            // The sender reports itself as op and answers true to every hasPermission and
            // isPermissionSet check, so commands are not refused for lack of rights. Every
            // addAttachment overload returns null, and op or attachment changes are ignored.
            return object : CommandSender {
                /**
                 * Each message goes straight to the callback, so the caller decides how it is
                 * stored and whether access is locked.
                 */
                override fun sendMessage(message: String) {
                    onMessage(message)
                }

                override fun sendMessage(messages: Array<String>) {
                    // Array sends are split into one callback call per element, keeping their
                    // order.
                    for (msg in messages) onMessage(msg)
                }

                override fun getServer(): Server {
                    return Bukkit.getServer()
                }

                override fun getName(): String = "VPCIntegrationCapture"
                override fun isOp(): Boolean = true
                override fun setOp(value: Boolean) {}
                override fun hasPermission(permission: String): Boolean = true
                override fun hasPermission(permission: Permission): Boolean = true
                override fun addAttachment(plugin: Plugin): Nothing? {
                    return null
                }

                override fun addAttachment(plugin: Plugin, ticks: Int): Nothing? {
                    return null
                }

                override fun addAttachment(plugin: Plugin, name: String, value: Boolean): Nothing? {
                    return null
                }

                override fun addAttachment(
                    plugin: Plugin,
                    name: String,
                    value: Boolean,
                    ticks: Int
                ): Nothing? {
                    return null
                }

                override fun removeAttachment(attachment: PermissionAttachment) {}
                override fun recalculatePermissions() {}

                // Возвращаем пустое множество прав
                override fun getEffectivePermissions(): Set<PermissionAttachmentInfo> {
                    return emptySet()
                }

                override fun isPermissionSet(name: String): Boolean = true
                override fun isPermissionSet(perm: Permission): Boolean = true

                override fun spigot(): CommandSender.Spigot {
                    return object : CommandSender.Spigot() {}
                }
            }
        }

        fun executeOnCurrentThread(command: String): List<String> {
            // The list is filled synchronously while dispatchCommand runs, so only messages sent
            // before it returns are captured.
            val output = mutableListOf<String>()

            val customSender = createCapturingSender { message ->
                output.add(message)
            }

            // Диспатчим команду с кастомным sender'ом
            Bukkit.dispatchCommand(customSender, command)
            return output
        }

        fun execute(command: String): List<String>
        {
            val output = mutableListOf<String>()
            var isCommandFinished = false
            var lastSize = 0

            // Messages are added on the server thread while the loop below reads the size on this
            // thread, so both sides lock on output.
            val customSender = createCapturingSender { message ->
                synchronized(output) { output.add(message) }
            }
            // runTask queues the dispatch for the server's main thread on a later tick, and this
            // method keeps waiting on the caller's thread in the meantime.
            Bukkit.getScheduler().runTask(VpcServerIntegration.PLUGIN, Runnable {
                Bukkit.dispatchCommand(customSender, command)
            })

            val startTime = System.currentTimeMillis()
            while(!isCommandFinished && System.currentTimeMillis() - startTime < MAX_WAIT_TIME_MS)
            {
                try {
                    Thread.sleep(CHECK_INTERVAL_MS)
                    // Команда завершена, когда вывод перестал расти за один интервал
                    val size = synchronized(output) { output.size }
                    // Example: with 3 lines at the first check, size 3 differs from lastSize 0, so
                    // the command is not finished yet. If the second check also sees 3, the loop
                    // ends after about 600 ms. A command that prints nothing keeps size at 0 and
                    // waits the full 5000 ms.
                    if(size > 0 && size == lastSize)
                        isCommandFinished = true
                    lastSize = size
                } catch (_: InterruptedException) {
                    // An interrupt ends the wait early and returns whatever was captured so far.
                    break
                }
            }

            // A copy is returned, so messages arriving later do not change the caller's list.
            return synchronized(output) { output.toList() }
        }

        fun executeAwaitingCompletion(command: String): List<String> {
            val output = mutableListOf<String>()
            val latch = CountDownLatch(1)

            val customSender = createCapturingSender { message ->
                synchronized(output) { output.add(message) }
            }

            Bukkit.getScheduler().runTask(VpcServerIntegration.PLUGIN, Runnable {
                try {
                    Bukkit.dispatchCommand(customSender, command)
                } finally {
                    // Counting down in finally releases the waiting caller even when
                    // dispatchCommand throws; the exception itself stays on the server thread.
                    latch.countDown()
                }
            })

            // Ждём максимум 5 секунд
            latch.await(MAX_WAIT_TIME_MS.toLong(), TimeUnit.MILLISECONDS)

            // If await timed out, this returns whatever has arrived so far, with no sign that the
            // command is still pending.
            return output.toList()
        }
    }
}

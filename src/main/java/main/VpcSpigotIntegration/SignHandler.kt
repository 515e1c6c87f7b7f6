/*
 * Runs a pay-by-sign shop. onSignChange rewrites the first line of a sign containing "[VPC]" to
 * the configured prefix, or to the prefix plus an error marker when the recipient, price or amount
 * lines are invalid. onClick matches a right-clicked sign's stripped first line against that
 * prefix and finds the container behind the clicked face. It then checks that the container holds
 * enough of its first item's type and creates an invoice on an async task. The invoice is stored
 * in the shared VpcServerIntegration maps, and the player gets a clickable pay command.
 */
package main.VpcSpigotIntegration

import main.VpcSpigotIntegration.Utils.Companion.send
import main.VpcSpigotIntegration.VpcApi.Companion.create_invoice
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.ComponentBuilder
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Material
import org.bukkit.block.Container
import org.bukkit.block.Sign
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.SignChangeEvent
import org.bukkit.event.player.PlayerInteractEvent

class SignHandler : Listener {
    /**
     * Each check below returns early, so only a right click on a correctly formatted sign with a
     * stocked container behind it reaches invoice creation.
     */
    @EventHandler
    fun onClick(event: PlayerInteractEvent) {
        if (!VpcServerIntegration.PAY_BY_SIGN_FEATURE) return

        val block = event.clickedBlock ?: return
        // Only these two sign materials count, and every other clicked block is ignored.
        if (block.type != Material.SIGN_POST && block.type != Material.WALL_SIGN)
            return

        // The state cast also rejects a block whose type is a sign but whose state is not a Sign.
        val sign = block.state as? Sign ?: return

        if (event.action != Action.RIGHT_CLICK_BLOCK)
            return

        // Both sides are color-stripped and trimmed, so a sign written by onSignChange matches
        // PREFIX, while an error sign has an extra "Error" and never matches.
        val signPrefix = ChatColor.stripColor(sign.getLine(0)).trim()
        val staticPrefix = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', VpcServerIntegration.PREFIX)).trim()

        if (signPrefix != staticPrefix)
            return

        // Each player name may hold only one open invoice, and the message offers a clickable
        // cancel command instead of creating a second one.
        if (VpcServerIntegration.TO_PAY_SIGN_INVOICES.containsKey(event.player.name)) {
            val message = TextComponent(ChatColor.translateAlternateColorCodes('&', "&cУ вас уже есть открытый счёт, сначала оплатите его или &6отмените."))
            message.clickEvent = ClickEvent(ClickEvent.Action.RUN_COMMAND, "/vpi signPay cancel")
            message.hoverEvent = HoverEvent(HoverEvent.Action.SHOW_TEXT, ComponentBuilder("/vpi signPay cancel").create())
            event.player.spigot().sendMessage(message)
            return
        }

        val blockFace = event.blockFace.toString()

        VpcServerIntegration.LOGGER.info("Block face: $blockFace")

        var cordX = event.clickedBlock.location.x.toInt()
        var cordY = event.clickedBlock.location.y.toInt()
        var cordZ = event.clickedBlock.location.z.toInt()

        VpcServerIntegration.LOGGER.info("Cords: $cordX $cordY $cordZ")

        // Step from the sign to the block behind the clicked face
        when (blockFace) {
            "EAST" -> cordX--
            "WEST" -> cordX++
            "NORTH" -> cordZ++
            "SOUTH" -> cordZ--
        }

        // For example, a sign at (10, 64, 5) clicked on its EAST face looks up (9, 64, 5); any
        // other face, such as UP, leaves the coordinates unchanged.
        val containerBlock = Bukkit.getWorld(event.clickedBlock.world.uid).getBlockAt(cordX, cordY, cordZ)

        VpcServerIntegration.LOGGER.info("Container block: $cordX $cordY $cordZ")

        // If the looked-up block is not a container, the click ends silently.
        val container = containerBlock.state as? Container ?: return

        VpcServerIntegration.LOGGER.info("Content: ${container.inventory.contents}")

        // The first non-null slot decides which material is sold, and an empty container gets an
        // error message.
        val firstItem = container.inventory.contents.filterNotNull().firstOrNull()
            ?: return send(event.player, "&cВ контейнере нет предметов для покупки.")

        VpcServerIntegration.LOGGER.info("firstItem: ${firstItem.type} | amount: ${firstItem.amount}")

        val vpcUsername = sign.getLine(1)
        val costPerItem = sign.getLine(2).toDoubleOrNull()
        val amount = sign.getLine(3).toIntOrNull()

        if (vpcUsername.isNotEmpty() && costPerItem != null && amount != null) {
            VpcServerIntegration.LOGGER.info("vpcUsername: $vpcUsername")
            VpcServerIntegration.LOGGER.info("costPerItem: $costPerItem")
            VpcServerIntegration.LOGGER.info("amount: $amount")
            // Stacks of that material are summed across the whole container, so stacks of 64 and
            // 10 give 74 available.
            val availableAmount = container.inventory.all(firstItem.type).values.sumOf { it.amount }

            if (availableAmount < amount) {
                VpcServerIntegration.LOGGER.info("Not enough items: [type: ${firstItem.type}, requested: $amount, available: $availableAmount]")
                return send(event.player, "&cВ контейнере не хватает предметов для покупки.")
            }

            // create_invoice and everything after it run outside the main server thread.
            Bukkit.getScheduler().runTaskAsynchronously(VpcServerIntegration.PLUGIN) {
                // For example, a price of 2.5 with an amount of 4 gives a cost of 10.0.
                val cost = costPerItem * amount
                val invoiceId = create_invoice(cost).toString()
                VpcServerIntegration.LOGGER.info("Invoice id: $invoiceId")

                // The result is turned into a string, so a null result from create_invoice arrives
                // here as the text "null".
                if (invoiceId == "null") {
                    send(event.player, "&cПроизошла ошибка при генерации счёта. Обратитесь к администратору или повторите позже.")
                    return@runTaskAsynchronously
                }

                // All three maps are written under one lock, so the player-name entry and the two
                // invoice-id entries for an invoice are stored together.
                synchronized(VpcServerIntegration.TO_PAY_SIGN_INVOICES) {
                    VpcServerIntegration.TO_PAY_SIGN_INVOICES[event.player.name] = invoiceId
                    VpcServerIntegration.INVOICE_CREATION_TIMES[invoiceId] = System.currentTimeMillis()

                    VpcServerIntegration.SIGN_PAYMENT_INFO[invoiceId] = SignPaymentInfo(
                        amount,
                        firstItem.type,
                        container,
                        event.player,
                        cost,
                        vpcUsername
                    )
                }
                // The click runs /vpc pay with the server USERNAME, the cost and the invoice id,
                // and the hover shows the same command.
                val message = TextComponent(ChatColor.translateAlternateColorCodes('&', "${VpcServerIntegration.PREFIX}Нажмите здесь, оплатить &6${cost} VPC"))
                message.clickEvent = ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/vpc pay " + VpcServerIntegration.USERNAME + ' ' + cost + ' ' + invoiceId
                )
                message.hoverEvent = HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    ComponentBuilder("/vpc pay " + VpcServerIntegration.USERNAME + ' ' + cost + ' ' + invoiceId).create())
                event.player.spigot().sendMessage(message)
            }
        }
    }

    @EventHandler
    fun onSignChange(event: SignChangeEvent) {
        if (!VpcServerIntegration.PAY_BY_SIGN_FEATURE) return
        // Only signs whose first typed line contains "[VPC]" are rewritten.
        if (event.getLine(0).contains("[VPC]")) {
            val vpcUsername = event.getLine(1)
            val cost = event.getLine(2).toDoubleOrNull()
            val amount = event.getLine(3).toIntOrNull()
            var finalPrefix: String? = null
            // A sign is rejected for an empty recipient, unparseable numbers, a negative amount or
            // a price below 0.0001, while an amount of 0 passes.
            if (vpcUsername.isEmpty() || cost == null || amount == null || amount < 0 || cost < 0.0001) {
                finalPrefix = ChatColor.translateAlternateColorCodes(
                    '&',
                    "${VpcServerIntegration.PREFIX}&cError"
                )
            } else {
                finalPrefix = ChatColor.translateAlternateColorCodes(
                    '&',
                    VpcServerIntegration.PREFIX
                )
            }

            event.setLine(0, finalPrefix)
        }
    }
}

/*
 * Holds a pending sign invoice's item count and type, container, buyer, total cost and recipient.
 */
package main.VpcSpigotIntegration

import org.bukkit.Material
import org.bukkit.block.Container
import org.bukkit.entity.Player

class SignPaymentInfo(
    val amount: Int,
    val type: Material,
    val container: Container,
    val player: Player,
    val cost: Double,
    val dst_username: String
)

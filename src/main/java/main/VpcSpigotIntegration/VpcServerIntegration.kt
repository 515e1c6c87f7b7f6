/*
 * Runs a Bukkit plugin that exchanges the server's local currency (LC) for VPC and back through an
 * invoice API, links players to VPC usernames, and settles purchases made from signs. onEnable
 * reads config.properties into companion fields, registers /vpi and the sign listener, and starts
 * an asynchronous timer that fires every 20 ticks. Player commands run on an async task, create
 * invoices through VpcApi and store their ids in companion maps keyed by player name or invoice
 * id. The timer polls each stored invoice, pays out or links the account once its status reads
 * "true", and drops entries older than INVOICE_TIMEOUT_SECONDS.
 */
package main.VpcSpigotIntegration

import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.ComponentBuilder
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

/**
 * Main plugin class: VPC integration, currency exchange and invoice processing
 */
class VpcServerIntegration : JavaPlugin(), CommandExecutor {
    /**
     * Settings and shared state live in the companion so other classes of the plugin can reach
     * them statically. The lateinit strings stay unset until loadConfiguration runs in onEnable,
     * and reading one earlier throws UninitializedPropertyAccessException.
     */
    companion object {
        // Constants
        var DEBUG_FLAG = false
        /**
         * Name of the server's own VPC account. It is the payee in every /vpc pay prompt, and its
         * balance is the divisor of the dynamic rate.
         */
        lateinit var USERNAME: String
        lateinit var USER_TOKEN: String
        lateinit var USER_API_URL: String
        /**
         * Command template with %player% and %amount% placeholders. It credits LC when a VPC-to-LC
         * invoice is paid, and it returns LC when an LC-to-VPC transfer fails.
         */
        lateinit var COMMAND_ADD_COINS: String
        lateinit var COMMAND_REMOVE_MODE: String
        lateinit var COMMAND_REMOVE_COINS: String
        /**
         * Substring looked for in the first captured output line of the remove command; finding it
         * means the LC withdrawal failed.
         */
        lateinit var COMMAND_REMOVE_ERROR: String
        /**
         * Lower bound on the LC side of a conversion: the LC input for the vpc direction and the
         * LC output for the lc direction.
         */
        var LOCAL_CURRENCY_MINIMUM = 1.0
        /**
         * Only the exact value "static" selects the fixed rate; calculateExchangeRate treats any
         * other value as dynamic.
         */
        lateinit var COURSE_MODE: String
        var COURSE_STATIC_VALUE = 1000.0
        /**
         * The exact value "baltop force" takes the global balance from TotalBalanceModules. Any
         * other value is run as a command, and its first output line must parse as a Double.
         */
        lateinit var COURSE_DYNAMIC_COMMAND: String
        /**
         * Percentage taken off every conversion. Kotlin divides the Float by the Int 100 as a
         * Float, so 5.0f gives a factor of 0.95 or 1.05.
         */
        var COURSE_COMMISSION = 5.0f
        /**
         * Lifetime of an unpaid invoice. cleanupExpiredInvoices multiplies it by 1000 to compare
         * against millisecond timestamps.
         */
        var INVOICE_TIMEOUT_SECONDS = 300L
        var CURRENCY_CONVERT_FEATURE = true
        var PAY_BY_SIGN_FEATURE = true

        // Default configuration values
        const val DEFAULT_USERNAME = "test"
        const val DEFAULT_USER_TOKEN = "test"
        const val DEFAULT_USER_API_URL = "http://127.0.0.1:8010/api/"
        const val DEFAULT_COMMAND_ADD_COINS = "eco give %player% %amount%"
        const val DEFAULT_COMMAND_REMOVE_MODE = "console" // "console" or "player"
        const val DEFAULT_COMMAND_REMOVE_COINS = "eco take %player% %amount%"
        const val DEFAULT_COMMAND_REMOVE_ERROR = "Error:"
        /**
         * Stored as a Double, but createDefaultConfig writes it with toInt(), so the file holds
         * "1" rather than "1.0".
         */
        const val DEFAULT_LOCAL_CURRENCY_MINIMUM = 1.0
        const val DEFAULT_COURSE_MODE = "dynamic" // "static" or "dynamic"
        const val DEFAULT_COURSE_STATIC_VALUE = 1000.0
        const val DEFAULT_COURSE_DYNAMIC_COMMAND = "baltop force"
        const val DEFAULT_COURSE_COMMISSION = 5.0f
        const val DEFAULT_INVOICE_TIMEOUT_SECONDS = 300L
        const val DEFAULT_PAY_BY_SIGN_FEATURE = true // Should we enable pay by signs from containers
        const val DEFAULT_CURRENCY_CONVERT_FEATURE = true // Should we enable currency convert (VPC -> LC and vice versa)

        // System constants
        const val PREFIX = "&9[&bVPC&7-&6I&9] &3"
        /**
         * Passed to Utils.round as the number of decimal places wherever rates and amounts are
         * rounded, and matched by the %.4f formats in the chat prompts.
         */
        const val NUM_AFTER_DOT = 4  // Number of decimal places for rounding

        // Global instances
        lateinit var LOGGER: MyLogger
        lateinit var SERVER: Server
        lateinit var PLUGIN: Plugin
        /**
         * Player name to the VPC username that player typed in /vpi auth. It is written and
         * removed together with TO_AUTH_PLAYERS_INVOICES, under that map's lock.
         */
        @JvmStatic
        var TO_AUTH_PLAYERS: MutableMap<String, String> = mutableMapOf()
        /**
         * Player name to that player's pending 0.001 VPC authentication invoice id. Its monitor is
         * the lock for the whole authentication group.
         */
        @JvmStatic
        var TO_AUTH_PLAYERS_INVOICES: MutableMap<String, String> = mutableMapOf()
        /**
         * Player name to that player's pending VPC-to-LC invoice id; each player has at most one.
         * Its monitor guards INVOICES_AMOUNT and INVOICES_VPC_AMOUNT as well.
         */
        @JvmStatic
        var TO_PAY_INVOICES: MutableMap<String, String> = mutableMapOf()
        /**
         * Invoice id to the LC amount credited once the invoice is paid, already net of
         * commission.
         */
        @JvmStatic
        var INVOICES_AMOUNT: MutableMap<String, Double> = mutableMapOf()
        /**
         * Invoice id to the VPC amount the invoice asks for. handleExistingInvoice reads it to
         * show the same prompt again.
         */
        @JvmStatic
        var INVOICES_VPC_AMOUNT: MutableMap<String, Double> = mutableMapOf()
        /**
         * Player name to a pending sign-purchase invoice id. This class only reads and clears it,
         * under its own monitor, together with SIGN_PAYMENT_INFO.
         */
        @JvmStatic
        var TO_PAY_SIGN_INVOICES: MutableMap<String, String> = mutableMapOf()
        /**
         * Invoice id to the purchase details (container, item type and count, cost, buyer, payee)
         * used when a sign invoice is paid.
         */
        @JvmStatic
        var SIGN_PAYMENT_INFO: MutableMap<String, SignPaymentInfo> = mutableMapOf()
        /**
         * Invoice id to creation time in epoch milliseconds, shared by all three invoice groups.
         * It is a ConcurrentHashMap because writers hold different locks. An invoice with no entry
         * here is skipped by cleanup and never expires.
         */
        @JvmStatic
        var INVOICE_CREATION_TIMES: MutableMap<String, Long> = ConcurrentHashMap()

    }

    /**
     * Creates the data folder and a default file when needed, then reads every key with
     * Properties. Each raw value has its single quotes stripped, because the default file wraps
     * several values in quotes, for example command_add_coins='eco give %player% %amount%'. A
     * malformed number or an unreadable file lands in the catch block.
     */
    private fun loadConfiguration() {
        try {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs()
            }

            // The file is a java.util.Properties text file; lines starting with '#' are comments
            // to the parser.
            val configFile = File(dataFolder, "config.properties")

            // A default file is written only when none exists, so an existing file is never
            // overwritten here.
            if (!configFile.exists()) {
                createDefaultConfig(configFile)
            }

            val properties = Properties()

            // Load configuration file
            FileInputStream(configFile).use { input ->
                properties.load(input)
            }

            // Load configuration values with defaults and replace "'" with proper format

            // Part of debug/logging
            var value = properties.getProperty("debug", "false")
            // String.toBoolean is true only for "true" in any letter case; any other text gives
            // false.
            DEBUG_FLAG = value.replace("'", "").toBoolean()

            // Part of config UserAPI
            value = properties.getProperty("username", DEFAULT_USERNAME)
            USERNAME = value.replace("'", "")

            value = properties.getProperty("user_token", DEFAULT_USER_TOKEN)
            USER_TOKEN = value.replace("'", "")

            value = properties.getProperty("user_api_url", DEFAULT_USER_API_URL)
            USER_API_URL = value.replace("'", "")
            //end of UserAPI confiig part

            // Part of config with commands
            value = properties.getProperty("command_add_coins", DEFAULT_COMMAND_ADD_COINS)
            COMMAND_ADD_COINS = value.replace("'", "")

            value = properties.getProperty("command_remove_mode", DEFAULT_COMMAND_REMOVE_MODE)
            COMMAND_REMOVE_MODE = value.replace("'", "")

            value = properties.getProperty("command_remove_coins", DEFAULT_COMMAND_REMOVE_COINS)
            COMMAND_REMOVE_COINS = value.replace("'", "")

            value = properties.getProperty("command_remove_error", DEFAULT_COMMAND_REMOVE_ERROR)
            COMMAND_REMOVE_ERROR = value.replace("'", "")

            value = properties.getProperty("local_currency_minimum", DEFAULT_LOCAL_CURRENCY_MINIMUM.toString())
            LOCAL_CURRENCY_MINIMUM = value.replace("'", "").toDouble()
            // End of part with commands

            // Part of total balance
            value = properties.getProperty("course_mode", DEFAULT_COURSE_MODE)
            COURSE_MODE = value.replace("'", "")

            value = properties.getProperty("course_static_value", DEFAULT_COURSE_STATIC_VALUE.toString())
            COURSE_STATIC_VALUE = value.replace("'", "").toDouble()

            value = properties.getProperty("course_dynamic_command", DEFAULT_COURSE_DYNAMIC_COMMAND)
            COURSE_DYNAMIC_COMMAND = value.replace("'", "")

            value = properties.getProperty("course_commission", DEFAULT_COURSE_COMMISSION.toString())
            COURSE_COMMISSION = value.replace("'", "").toFloat()
            // End of part with balance

            value = properties.getProperty("invoice_timeout_seconds", DEFAULT_INVOICE_TIMEOUT_SECONDS.toString())
            INVOICE_TIMEOUT_SECONDS = value.replace("'", "").toLong()

            value = properties.getProperty("currency_convert", DEFAULT_CURRENCY_CONVERT_FEATURE.toString())
            CURRENCY_CONVERT_FEATURE = value.replace("'", "").toBoolean()

            value = properties.getProperty("pay_by_sign", DEFAULT_PAY_BY_SIGN_FEATURE.toString())
            PAY_BY_SIGN_FEATURE = value.replace("'", "").toBoolean()

            logger.info("Configuration loaded successfully - Username: $USERNAME, API URL: $USER_API_URL")
        } catch (e: Exception) {
            // Only the string settings are reset here. Numeric values and feature flags keep
            // whatever the assignments above had already set, or their initializers.
            logger.severe("Failed to load configuration, using defaults: ${e.message}")
            // Use defaults if there's an error
            USERNAME = DEFAULT_USERNAME
            USER_TOKEN = DEFAULT_USER_TOKEN
            USER_API_URL = DEFAULT_USER_API_URL
            COMMAND_ADD_COINS = DEFAULT_COMMAND_ADD_COINS
            COMMAND_REMOVE_MODE = DEFAULT_COMMAND_REMOVE_MODE
            COMMAND_REMOVE_COINS = DEFAULT_COMMAND_REMOVE_COINS
            COMMAND_REMOVE_ERROR = DEFAULT_COMMAND_REMOVE_ERROR
            COURSE_MODE = DEFAULT_COURSE_MODE
            COURSE_DYNAMIC_COMMAND = DEFAULT_COURSE_DYNAMIC_COMMAND
        }
    }

    /**
     * Creates a default configuration file
     */
    private fun createDefaultConfig(configFile: File) {
        // Builds the text written on first start. Values containing spaces or slashes are written
        // in single quotes, which loadConfiguration strips again. The last line uses append rather
        // than appendLine, so the file has no trailing newline.
        val defaultConfig = buildString {
            appendLine("# VPC Integration Configuration")
            appendLine("# For get extra output")
            appendLine("debug=false")
            appendLine()
            appendLine("# ---------- Part for work with UserAPI -----------")
            appendLine("# Username from your VPC wallet")
            appendLine("username=${DEFAULT_USERNAME}")
            appendLine()
            appendLine("# Token for UserAPI")
            appendLine("user_token=$DEFAULT_USER_TOKEN")
            appendLine()
            appendLine("# UserAPI URL")
            appendLine("user_api_url='${DEFAULT_USER_API_URL}'")
            appendLine("# -------------------- END ------------------------")
            appendLine()

            appendLine("# ---------- Part for work with server ------------")
            appendLine("# Which command run to add coins? (will run from console)")
            appendLine("command_add_coins='${DEFAULT_COMMAND_ADD_COINS}'")
            appendLine()
            appendLine("# From who we will run remove coins command? (player/console)")
            appendLine("command_remove_mode=$DEFAULT_COMMAND_REMOVE_MODE")
            appendLine()
            appendLine("# Which command run to remove coins?")
            appendLine("command_remove_coins='${DEFAULT_COMMAND_REMOVE_COINS}'")
            appendLine()
            appendLine("# What shouldn't be in response after executing command")
            appendLine("command_remove_error='${DEFAULT_COMMAND_REMOVE_ERROR}'")
            appendLine()
            appendLine("# What is minimum Local Currency can be?")
            appendLine("local_currency_minimum=${DEFAULT_LOCAL_CURRENCY_MINIMUM.toInt()}")
            appendLine("# -------------------- END ------------------------")
            appendLine()

            appendLine("# --------- Part with configure course ------------")
            appendLine("# Which mode use (dynamic/static, dynamic - set course based ")
            appendLine("course_mode=$DEFAULT_COURSE_MODE")
            appendLine()
            appendLine("# Course VPC to LC (Local Currency)")
            appendLine("course_static_value=$DEFAULT_COURSE_STATIC_VALUE")
            appendLine()
            appendLine("# Which command will run for getting global balance")
            appendLine("# If command not produce CLEAR Float/Int like 32.15 - do not set this")
            appendLine("# For UNCLEAR global balance we need module")
            appendLine("# Supported modules: baltop (Essentials)")
            appendLine("course_dynamic_command='${DEFAULT_COURSE_DYNAMIC_COMMAND}'")
            appendLine()
            appendLine("# For dynamic course recommended 5% and higher (avoid dupe), for static course you can set 0%")
            appendLine("course_commission=${DEFAULT_COURSE_COMMISSION}")
            appendLine("# -------------------- END ------------------------")
            appendLine()

            appendLine("# --------- Invoice timeout configuration ----------")
            // For the default of 300 seconds, this comment reads "300 seconds = 5 minutes" through
            // integer division.
            appendLine("# After how many seconds unpaid invoices will be deleted (default: ${DEFAULT_INVOICE_TIMEOUT_SECONDS} seconds = ${DEFAULT_INVOICE_TIMEOUT_SECONDS / 60} minutes)")
            appendLine("invoice_timeout_seconds=${DEFAULT_INVOICE_TIMEOUT_SECONDS}")
            appendLine("# -------------------- END ------------------------")
            appendLine()

            appendLine("# ------------------ Features ---------------------")
            appendLine("# Should we enable currency convert (VPC -> LC and vice versa)")
            appendLine("currency_convert=$DEFAULT_CURRENCY_CONVERT_FEATURE")
            appendLine()
            appendLine("# Should we enable pay by signs from containers (chest/etc.)?")
            appendLine("pay_by_sign=$DEFAULT_PAY_BY_SIGN_FEATURE")
            append("# -------------------- END ------------------------")
        }
        configFile.writeText(defaultConfig)
    }

    /**
     * Order matters here. SERVER and PLUGIN are set first, configuration is loaded next, and
     * LOGGER is built only afterwards because it needs DEBUG_FLAG from the file.
     */
    override fun onEnable() {
        SERVER = Bukkit.getServer()
        PLUGIN = this
        loadConfiguration()
        LOGGER = MyLogger(DEBUG_FLAG, logger)
        // The safe call leaves the command unregistered, without throwing, when the plugin
        // description declares no "vpi" command.
        getCommand("vpi")?.setExecutor(this)

        // Register the event listener
        server.pluginManager.registerEvents(SignHandler(), this)

        // The polling timer starts here with no initial delay, before DataManager.initialize on
        // the next line.
        startBackgroundChecks()
        DataManager.initialize(dataFolder)
        LOGGER.info("VP Server Integration plugin enabled!")
    }

    override fun onDisable() {
        LOGGER.info("VP Server Integration plugin disabled!")
    }

    /**
     * Only players are served. The rest of the work is moved onto an async task so that VpcApi
     * calls and captured commands do not run on the main server thread. The method always returns
     * true once the command name matches, so Bukkit never prints its own usage text.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (!command.name.equals("vpi", ignoreCase = true)) return false
        if (sender !is Player) {
            sender.sendMessage("&cТолько игроки могут выполнять данные команды.")
            return true
        }

        // From here on nothing runs on the main thread. Each branch replies with Utils.send, and
        // the code inside does not touch the world directly.
        Bukkit.getScheduler().runTaskAsynchronously(PLUGIN) { ->
            when {
                // Exactly two arguments start authentication; "auth" with any other count only
                // prints the usage line.
                args.size == 2 && args[0] == "auth" -> handleAuthentication(sender, args)
                args.isNotEmpty() && args[0] == "auth" -> Utils.send(sender, "/vpi auth <ник>")
                args.isNotEmpty() && args[0] == "convert" -> {
                    if (CURRENCY_CONVERT_FEATURE) {
                        // Three arguments ask for a preview. With four arguments, whatever the
                        // fourth word is, handleVpcConversion takes it as confirmation.
                        if (args.size in 3..4) {
                            handleCurrencyConversion(sender, args)
                        } else {
                            Utils.send(sender, "/vpi convert <vpc/lc> <сумма>")
                        }
                    } else {
                        Utils.send(sender, "&cДанная функциональность отключена.")
                    }
                }

                // Shows both directions of the rate after commission. For example, a rate of 1000
                // with 5% commission prints VPC->LC = 950.0 and LC->VPC = 1050.0.
                args.isNotEmpty() && args[0] == "course" -> {
                    if (CURRENCY_CONVERT_FEATURE) {
                        val course = calculateExchangeRate()
                        LOGGER.info("Exchange rate calculated: $course")

                        // An infinite rate comes from a zero VPC balance in the dynamic mode. A
                        // rate of 0.0 is what calculateExchangeRate returns when the VPC account
                        // lookup fails.
                        if (course.isInfinite() || course == 0.0) {
                            LOGGER.error(if (course.isInfinite()) "Zero global balance?" else "Infinite global balance?")
                            Utils.send(sender, "&cПроизошла ошибка при расчёте курса. Обратитесь к администратору или повторите позже.")
                            return@runTaskAsynchronously
                        }

                        val course2VPC = Utils.round(course * (1 - COURSE_COMMISSION / 100), NUM_AFTER_DOT)
                        val course2LC = Utils.round(course * (1 + COURSE_COMMISSION / 100), NUM_AFTER_DOT)

                        Utils.send(sender, "VPC->LC = &6$course2VPC&3 | LC->VPC = &6$course2LC")
                    } else {
                        Utils.send(sender, "&cДанная функциональность отключена.")
                    }
                }
                // Cancels the player's pending sign purchase: the invoice is deleted remotely,
                // then all three sign-related entries are removed under the sign group's lock so
                // the timer never sees half of them.
                args.size >= 2 && args[0] == "signPay" && args[1] == "cancel" ->{
                    val invoiceId = TO_PAY_SIGN_INVOICES[sender.name].toString()
                    VpcApi.delete_invoice(invoiceId)
                    synchronized(TO_PAY_SIGN_INVOICES) {
                        TO_PAY_SIGN_INVOICES.remove(sender.name)
                        INVOICE_CREATION_TIMES.remove(invoiceId)
                        SIGN_PAYMENT_INFO.remove(invoiceId)
                    }
                    Utils.send(sender, "Счёт успешно отменён.")
                }

                else -> showHelpMenu(sender)
            }
        }
        return true
    }

    /**
     * Handles currency conversion requests
     */
    private fun handleCurrencyConversion(sender: Player, args: Array<out String>) {
        // Checks the account link, the direction and the rate before dispatching. The amount is
        // rounded once here, and the handler receives the rounded value.
        LOGGER.info("Starting currency conversion process - Step 1")

        // Check authentication
        val vpcUsername = DataManager.getPlayerVPCUsername(sender.name)
        if (vpcUsername == null) {
            Utils.send(sender, "&cВы должны авторизоваться сначала: /vpi auth")
            return
        }
        LOGGER.info("Player is authenticated - Step 2")

        // Parse arguments
        val direction = args[1]
        // abs makes a negative amount act like its positive value, so "-5" and "5" behave the
        // same.
        val amount = abs(args[2].toDouble())

        if (direction !in listOf("vpc", "lc")) {
            Utils.send(sender, "&cНеверное направление. Используйте: vpc or lc")
            return
        }
        LOGGER.info("Valid direction provided - Step 3")

        // Calculate exchange rate
        val course = calculateExchangeRate()
        LOGGER.info("Exchange rate calculated: $course")

        if (course.isInfinite()) {
            LOGGER.error("Zero global balance?")
            Utils.send(sender, "&cПроизошла ошибка при расчёте курса. Обратитесь к администратору или повторите позже.")
            return
        }
        if (course == 0.0 ) {
            LOGGER.error("Infinite global balance?")
            Utils.send(sender, "&cПроизошла ошибка при расчёте курса. Обратитесь к администратору или повторите позже.")
            return
        }
        // The direction names the currency received. "vpc" takes LC and pays VPC; "lc" takes VPC
        // through an invoice and pays LC.
        when (direction) {
            "vpc" -> handleVpcConversion(sender, Utils.round(amount, NUM_AFTER_DOT), course, args)
            "lc" -> handleLcConversion(sender, Utils.round(amount, NUM_AFTER_DOT), course, args)
        }


    }

    /**
     * Calculates the current exchange rate
     */
    private fun calculateExchangeRate(): Double {
        // In static mode the configured rate is used as it is, without rounding. The dynamic rate
        // is rounded to NUM_AFTER_DOT places, and a result of exactly 0.0 is passed through so
        // callers can reject it.
        return when (COURSE_MODE) {
            "static" -> COURSE_STATIC_VALUE
            else -> {
                val dynamicRate = calculateDynamicRate()
                if (dynamicRate == 0.0) 0.0 else Utils.round(dynamicRate, NUM_AFTER_DOT)
            }
        }
    }

    /**
     * Calculates dynamic exchange rate
     */
    private fun calculateDynamicRate(): Double {
        // The rate is LC per VPC: the total LC on the server divided by the server account's VPC
        // balance. For example, 2,000,000 LC against 1000 VPC gives 2000. A null user lookup
        // returns 0.0, and a VPC balance of zero gives Infinity, which callers reject.
        if (COURSE_DYNAMIC_COMMAND == "baltop force") {
            val globalBalance = TotalBalanceModules.essentialsBalance
            LOGGER.info("Global balance: $globalBalance")

            val vpcUser = VpcApi.user_in_db(username = USERNAME) ?: return 0.0
            val vpcBalance = vpcUser["balance"].toString().toDouble()
            LOGGER.info("VPC balance: $vpcBalance")

            val rate = globalBalance / vpcBalance
            LOGGER.info("Calculated exchange rate: $rate")
            return rate
        }
        else {
            LOGGER.info("Calculating dynamic rate using custom command - Step 4.2")

            // Only the first captured output line is parsed, so the configured command must print
            // a plain number there.
            val globalBalance = CommandCapture.execute(COURSE_DYNAMIC_COMMAND)[0].toDouble()
            val vpcUser = VpcApi.user_in_db(username = USERNAME) ?: return 0.0
            val vpcBalance = vpcUser["balance"].toString().toDouble()

            return (globalBalance/vpcBalance)
        }

    }

    /**
     * Handles conversion from LC to VPC
     */
    private fun handleVpcConversion(sender: Player, amount: Double, course: Double, args: Array<out String>) {
        // Calculate amount to charge with commission
        val amountVPC = Utils.round(amount / course * (1 - COURSE_COMMISSION / 100), NUM_AFTER_DOT)

        // Check authentication
        val vpcUsername = DataManager.getPlayerVPCUsername(sender.name)
        // This repeats the link check from handleCurrencyConversion, because the linked VPC
        // username is needed below as the transfer target.
        if (vpcUsername == null) {
            Utils.send(sender, "&cВы должны авторизоваться сначала: /vpi auth")
            return
        }

        // Check minimum amounts
        if (amountVPC < 0.0001 || amount < LOCAL_CURRENCY_MINIMUM) {
            // Rejected when the VPC output is under 0.0001 or the LC input is under
            // LOCAL_CURRENCY_MINIMUM. For example, at a rate of 1000 and 5% commission, 0.09 LC
            // would give about 0.0000855 VPC, which is too small.
            Utils.send(sender, "&cСлишком маленькая входная или выходная сумма.")
            return
        }

        // Check if conversion is confirmed
        if (args.size == 4) {
            // Execute confirmed conversion
            LOGGER.info("Executing confirmed conversion - Step 5")

            // Confirmed path, in order: withdraw the LC with the remove command, check its output
            // for the error marker, then send VPC. If the transfer is not "OK", the same LC amount
            // is added back. For example, 500 LC at a rate of 1000 sends 0.475 VPC.
            val command = COMMAND_REMOVE_COINS
                .replace("%player%", sender.name)
                .replace("%amount%", amount.toString())

            // Only the first line of the command output is checked for COMMAND_REMOVE_ERROR.
            val result = CommandCapture.execute(command)[0]
            LOGGER.info("Command executed - Step 6")

            // Check for error
            if (result.contains(COMMAND_REMOVE_ERROR)) {
                Utils.send(sender, "&cОшибка. Возможно недостаточно средств.")
                return
            }

            // Transfer coins to VPC
            LOGGER.info("Transferring coins to VPC - Step 8")
            // The API result is compared as a string, so only the exact text "OK" counts as
            // success.
            val transferResult = VpcApi.transfer_coins(vpcUsername, amountVPC).toString()
            if (transferResult != "OK") {
                LOGGER.error("Can't transfer VPC, result: $transferResult")
                // Gives back the exact LC amount withdrawn above, using the add-coins template.
                CommandCapture.execute(COMMAND_ADD_COINS.replace("%player%", sender.name).replace("%amount%", amount.toString()))
                Utils.send(sender, "&cПеревод VPC невозможен, средства возвращены: $transferResult")
            }
        } else {
            // Show confirmation dialog
            val message = TextComponent(
                ChatColor.translateAlternateColorCodes(
                    '&',
                    "${PREFIX}Нажмите здесь, чтобы конвертировать &6$amount&3 в &6${String.format("%.4f", amountVPC)} VPC"
                )
            )
            // The clickable text runs the same command with "confirm" as the fourth argument,
            // which makes args.size equal 4 on the next call.
            message.clickEvent = ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                "/vpi convert vpc $amount confirm"
            )
            message.hoverEvent = HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                ComponentBuilder("/vpi convert vpc $amount confirm").create()
            )
            sender.spigot().sendMessage(message)
        }
    }

    /**
     * Handles conversion from VPC to LC
     */
    private fun handleLcConversion(sender: Player, amount: Double, course: Double, args: Array<out String>) {
        // Check for existing invoice
        if (TO_PAY_INVOICES.containsKey(sender.name)) {
            // A player with an unpaid VPC-to-LC invoice gets that invoice's prompt again. The new
            // amount is ignored until the old invoice is paid or expires.
            handleExistingInvoice(sender)
            return
        }
        LOGGER.info("Amount: $amount, Course: $course")
        // LC paid out for the VPC paid in, after commission. For example, 2 VPC at a rate of 1000
        // with 5% commission gives 1900.0 LC.
        val amountLC = Utils.round(amount * course * (1 - COURSE_COMMISSION / 100), NUM_AFTER_DOT)

        LOGGER.info("Converted amount: $amountLC")

        // Check minimum amounts
        if (amount < 0.0001 || amountLC < LOCAL_CURRENCY_MINIMUM) {
            Utils.send(sender, "&cСлишком маленькая входная или выходная сумма.")
            return
        }

        // Create new invoice
        val invoiceId = VpcApi.create_invoice(amount).toString()
        // create_invoice's result is turned into a string. A null result becomes the text "null",
        // and that text is how failure is detected just below.
        LOGGER.info("Invoice id: $invoiceId")

        if (invoiceId == "null") {
            Utils.send(sender, "&cПроизошла ошибка при генерации счёта. Обратитесь к администратору или повторите позже.")
            return
        }

        // Store invoice information
        synchronized(TO_PAY_INVOICES) {
            // All four entries are written under one lock, so the payment poller never sees an
            // invoice id without its amounts.
            TO_PAY_INVOICES[sender.name] = invoiceId
            INVOICES_AMOUNT[invoiceId] = amountLC
            INVOICES_VPC_AMOUNT[invoiceId] = amount
            INVOICE_CREATION_TIMES[invoiceId] = System.currentTimeMillis()
        }

        // Send payment prompt
        sendPaymentPrompt(sender, amount, amountLC, invoiceId)
    }

    /**
     * Handles existing invoice logic
     */
    private fun handleExistingInvoice(sender: Player) {
        // If either amount is missing, nothing is sent and the player gets no reply.
        val invoiceId = TO_PAY_INVOICES[sender.name]
        val amount = INVOICES_VPC_AMOUNT[invoiceId] ?: return
        val amountLC = INVOICES_AMOUNT[invoiceId] ?: return
        sendPaymentPrompt(sender, amount, amountLC, invoiceId)
    }

    /**
     * Sends payment prompt to player
     */
    private fun sendPaymentPrompt(sender: Player, amount: Double, amountLC: Double, invoiceId: String?) {
        // The prompt shows the VPC amount as stored and the LC amount with four decimals. Clicking
        // fills in /vpc pay with the configured USERNAME, the VPC amount and the invoice id. The
        // background poller then watches that invoice's status.
        val message = TextComponent(
            ChatColor.translateAlternateColorCodes(
                '&',
                "${PREFIX}Нажмите здесь, чтобы конвертировать &6$amount VPC &3в &6${String.format("%.4f", amountLC)}"
            )
        )
        message.clickEvent = ClickEvent(
            ClickEvent.Action.RUN_COMMAND,
            "/vpc pay $USERNAME $amount $invoiceId"
        )
        message.hoverEvent = HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            ComponentBuilder("/vpc pay $USERNAME $amount $invoiceId").create()
        )
        sender.spigot().sendMessage(message)
    }

    /**
     * Handles player authentication
     */
    private fun handleAuthentication(sender: Player, args: Array<out String>) {
        // Check if already authenticated
        val vpcUsername = DataManager.getPlayerVPCUsername(sender.name)
        // An already linked player is refused here, so the link can only be changed through
        // DataManager.
        if (vpcUsername != null) {
            Utils.send(sender, "&cВы уже авторизованы!")
            return
        }

        // Check for existing authentication invoice
        if (TO_AUTH_PLAYERS.containsKey(sender.name)) {
            // A pending request reuses its invoice, and the nickname given this time is ignored.
            val invoiceId = TO_AUTH_PLAYERS_INVOICES[sender.name] ?: ""
            sendAuthPrompt(sender, invoiceId)
            return
        }

        // Create new authentication invoice
        val invoiceId = VpcApi.create_invoice(0.001).toString()
        // The nickname is stored as typed, without validation. It is written to DataManager only
        // after the 0.001 VPC invoice reads as paid.
        val vpcUsernameInput = args[1]

        LOGGER.info("Invoice id: $invoiceId")

        if (invoiceId == "null") {
            Utils.send(sender, "&cПроизошла ошибка при генерации счёта. Обратитесь к администратору или повторите позже.")
            return
        }

        // Store authentication information
        LOGGER.info("Adding player to authentication lists")
        // TO_AUTH_PLAYERS_INVOICES is the monitor for the authentication group, and this is the
        // same lock the poller and cleanup take.
        synchronized(TO_AUTH_PLAYERS_INVOICES) {
            TO_AUTH_PLAYERS[sender.name] = vpcUsernameInput
            TO_AUTH_PLAYERS_INVOICES[sender.name] = invoiceId
            INVOICE_CREATION_TIMES[invoiceId] = System.currentTimeMillis()
        }
        LOGGER.info("Authentication lists updated")

        // Send authentication prompt
        sendAuthPrompt(sender, invoiceId)
    }

    /**
     * Sends authentication prompt to player
     */
    private fun sendAuthPrompt(sender: Player, invoiceId: String) {
        // The 0.001 amount in the text and in the command must match the amount passed to
        // create_invoice in handleAuthentication.
        val message = TextComponent(
            ChatColor.translateAlternateColorCodes(
                '&',
                "${PREFIX}Нажмите, чтобы перевести &60.001 VPC&3 для авторизации"
            )
        )
        message.clickEvent = ClickEvent(
            ClickEvent.Action.RUN_COMMAND,
            "/vpc pay $USERNAME 0.001 $invoiceId"
        )
        message.hoverEvent = HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            ComponentBuilder("/vpc pay $USERNAME 0.001 $invoiceId").create()
        )
        sender.spigot().sendMessage(message)
    }

    /**
     * Shows help menu to command sender
     */
    private fun showHelpMenu(sender: CommandSender) {
        // trimMargin removes everything up to and including each '|', so only the text after the
        // bars reaches chat.
        Utils.send(sender, """Использование команд:
            |			/vpi auth <ник>                     - Авторизация
            |			/vpi course                         - Текущий курс
            |			/vpi convert <куда: vpc/lc> <сумма> - Обмен VPC на локальную валюту или наоборот
            |					
            |			Почему 'VPC-I'? Потому что это интеграция на конечном сервере - 'VPC Integration'
            |					
            |			Кошелёк VPC:
            |			ТГ: https://messenger.example/sample_wallet
            |			ДС: SampleUser#0001""".trimMargin())
    }

    /**
     * Handles tab completion
     */
    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String> {
        // Suggests subcommand names for the first argument and placeholder hints for the convert
        // arguments. "signPay" is not offered.
        val completions = mutableListOf<String>()

        if (command.name.equals("vpi", ignoreCase = true)) {
            when (args.size) {
                1 -> {
                    completions.addAll(listOf("help", "convert", "auth", "course"))
                }
                2 -> {
                    if (args[0].equals("convert", ignoreCase = true)) {
                        completions.add("<куда: vpc/lc>")
                    }
                }
                3 -> {
                    if (args[0].equals("convert", ignoreCase = true)) {
                        completions.add("<сумма>")
                    }
                }
            }
        }

        // Suggestions are kept only if they start with the lowercased last argument. For example,
        // "co" keeps "convert" and "course", sorted. The bracketed placeholders survive only while
        // the argument is still empty.
        val lastArg = args.lastOrNull()?.lowercase() ?: ""
        return completions.filter { it.startsWith(lastArg) }.sorted()
    }

    /**
     * Starts background checks for invoices
     */
    private fun startBackgroundChecks() {
        // The same runnable runs every 20 ticks (about once a second at normal tick rate) on an
        // async thread. Each step locks its own map group while it calls VpcApi, so command
        // handlers that write to a group wait for that step to finish.
        object : BukkitRunnable() {
            /**
             * Payments are polled before cleanup on each tick, so an invoice found paid is settled
             * even if it has also passed its timeout.
             */
            override fun run() {
                // Process authentication invoices
                processAuthenticationInvoices()

                // Process payment invoices
                processPaymentInvoices()

                processSignInvoices()

                // Cleanup expired invoices
                cleanupExpiredInvoices()
            }
        }.runTaskTimerAsynchronously(this, 0L, 20L)
    }

    /**
     * Processes authentication invoices
     */
    private fun processAuthenticationInvoices() {
        // The lock is held during the remote status calls. Each entry is handled in its own try,
        // so one failing invoice does not stop the others.
        synchronized(TO_AUTH_PLAYERS_INVOICES) {
            if (TO_AUTH_PLAYERS_INVOICES.isEmpty()) return

            val iterator = TO_AUTH_PLAYERS_INVOICES.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                try {
                    // Only a status whose string form is exactly "true" counts as paid. Any other
                    // status leaves the entry for the next run or for cleanup.
                    val result = VpcApi.get_invoice(entry.value) as Map<*, *>?
                    if (result != null) {
                        val status = result["status"]
                        LOGGER.info("Auth invoice ${entry.value} status: $status")

                        if (status != null && status.toString() == "true") {
                            LOGGER.info("Processing successful authentication")
                            VpcApi.delete_invoice(entry.value)
                            // Links the Minecraft name to the nickname stored at request time,
                            // then deletes the remaining entries for that invoice. The online
                            // message is optional, and the link is saved either way.
                            DataManager.setPlayerVPCUsername(entry.key, TO_AUTH_PLAYERS[entry.key].toString())
                            val player = Bukkit.getPlayer(entry.key)
                            if (player != null) {
                                Utils.send(player, "&aУспешная авторизация!")
                            }

                            TO_AUTH_PLAYERS.remove(entry.key)
                            INVOICE_CREATION_TIMES.remove(entry.value) // Remove timestamp
                            iterator.remove()
                        }
                    } else {
                        logger.warning("Received null result for auth invoice ${entry.value}")
                    }
                } catch (e: Exception) {
                    LOGGER.error("Error processing auth invoice ${entry.value}: ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Processes payment invoices
     */
    private fun processPaymentInvoices() {
        // Settles paid VPC-to-LC invoices: the remote invoice is deleted, the LC credit is run on
        // the main thread, and the local entries are dropped in the same pass.
        synchronized(TO_PAY_INVOICES) {
            if (TO_PAY_INVOICES.isEmpty()) return

            val iterator = TO_PAY_INVOICES.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                try {
                    val result = VpcApi.get_invoice(entry.value) as Map<*, *>?
                    if (result != null) {
                        val status = result["status"]
                        LOGGER.info("Payment invoice ${entry.value} status: $status")

                        if (status != null && status.toString() == "true") {
                            LOGGER.info("Processing successful payment")
                            VpcApi.delete_invoice(entry.value)
                            // Uses the LC amount stored when the invoice was created, so later
                            // rate changes do not affect the payout.
                            val amountLC = INVOICES_AMOUNT[entry.value]
                            val commandToAddCoins = COMMAND_ADD_COINS
                                .replace("%player%", entry.key)
                                .replace("%amount%", amountLC.toString())
                            // Command dispatch is handed to the main thread with runTask, because
                            // this loop runs on the async timer. The entry is removed right after
                            // scheduling, without waiting for the command to run.
                            Bukkit.getScheduler().runTask(this) { ->
                                try {
                                    CommandCapture.executeOnCurrentThread(commandToAddCoins)
                                } catch (e: Exception) {
                                    LOGGER.error("Error executing coin addition command: ${e.message}")
                                    e.printStackTrace()
                                }
                            }

                            INVOICES_AMOUNT.remove(entry.value)
                            INVOICES_VPC_AMOUNT.remove(entry.value)
                            INVOICE_CREATION_TIMES.remove(entry.value) // Remove timestamp
                            iterator.remove()
                        }
                    } else {
                        logger.warning("Received null result for payment invoice ${entry.value}")
                    }
                } catch (e: Exception) {
                    LOGGER.error("Error processing payment invoice ${entry.value}: ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * Settles paid sign invoices in three ways. If the container no longer holds enough items, the
     * cost is refunded to the buyer. If it does, the cost is forwarded to the payee, and a failed
     * forward is refunded. If the forward succeeds, the items are moved on the main thread. All
     * three outcomes end by removing the invoice's entries.
     */
    private fun processSignInvoices() {
        synchronized(TO_PAY_SIGN_INVOICES) {
            if (TO_PAY_SIGN_INVOICES.isEmpty()) return

            val iterator = TO_PAY_SIGN_INVOICES.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                try {
                    // A null result skips to the next entry and keeps this one for the next run.
                    val result = VpcApi.get_invoice(entry.value) as Map<*, *>?
                    if (result == null) {
                        logger.warning("Received null result for payment invoice ${entry.value}")
                        continue
                    }
                    val status = result["status"]
                    LOGGER.info("Payment invoice ${entry.value} status: $status")

                    if (status != null && status.toString() == "true") {
                        LOGGER.info("Processing successful payment")
                        VpcApi.delete_invoice(entry.value)

                        val paymentInfo = SIGN_PAYMENT_INFO[entry.value]
                        if(paymentInfo == null){
                            LOGGER.error("No payment info found for key: ${entry.value}")
                            return
                        }
                        val item = ItemStack(paymentInfo.type, paymentInfo.amount)
                        // Counts every stack of the purchased type in the container, so items
                        // split across several stacks still add up to the required count.
                        val availableAmount = paymentInfo.container.inventory.all(paymentInfo.type).values.sumOf { it.amount }
                        if (availableAmount < paymentInfo.amount) {
                            LOGGER.error("Not enough items after pay invoice, try to return VPC...")
                            Utils.send(paymentInfo.player, "&cВ контейнере недостаточно предметов, попытка вернуть VPC...")
                            // The refund goes to the buyer's linked VPC username, which is looked
                            // up again at refund time.
                            val refundResult = VpcApi.transfer_coins(DataManager.getPlayerVPCUsername(paymentInfo.player.name).toString(), paymentInfo.cost).toString()
                            if (refundResult != "OK") {
                                LOGGER.error("Can't return VPC, result: $refundResult")
                                Utils.send(paymentInfo.player, "&cНевозможно вернуть VPC, обратитесь к администратору: $refundResult")
                            }
                        } else {
                            val transferResult = VpcApi.transfer_coins(paymentInfo.dst_username, paymentInfo.cost).toString()
                            if (transferResult != "OK") {
                                LOGGER.error("Can't transfer VPC, result: $transferResult")
                                Utils.send(paymentInfo.player, "&cПеревод адресату невозможен, отмена покупки.")
                                val refundResult = VpcApi.transfer_coins(DataManager.getPlayerVPCUsername(paymentInfo.player.name).toString(), paymentInfo.cost).toString()
                                if (refundResult != "OK") {
                                    LOGGER.error("Can't return VPC, result: $refundResult")
                                    Utils.send(paymentInfo.player, "&cНевозможно вернуть VPC, обратитесь к администратору: $refundResult")
                                }
                            } else {
                                // Inventory changes go through the scheduler because this runs on
                                // the async timer. The item is added to the buyer before it is
                                // removed from the container.
                                Bukkit.getScheduler().runTask(this) { ->
                                    paymentInfo.player.inventory.addItem(item)
                                    paymentInfo.container.inventory.removeItem(item)
                                }
                            }
                        }

                        INVOICE_CREATION_TIMES.remove(entry.value)
                        SIGN_PAYMENT_INFO.remove(entry.value)
                        iterator.remove()
                    }
                } catch (e: Exception) {
                    LOGGER.error("Error processing payment invoice ${entry.value}: ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Removes expired invoices based on timestamp
     */
    private fun cleanupExpiredInvoices() {
        // Expires each invoice group separately, under that group's lock. An invoice expires once
        // more than timeoutMillis has passed since its creation. For example, with the default 300
        // seconds, an invoice created at t expires on the first run after t + 300000 ms.
        val currentTime = System.currentTimeMillis()
        val timeoutMillis = INVOICE_TIMEOUT_SECONDS * 1000

        // Process authentication invoices
        synchronized(TO_AUTH_PLAYERS_INVOICES) {
            val authIterator = TO_AUTH_PLAYERS_INVOICES.entries.iterator()
            while (authIterator.hasNext()) {
                val entry = authIterator.next()
                val invoiceId = entry.value
                // Entries without a recorded creation time are skipped, so they never expire.
                val creationTime = INVOICE_CREATION_TIMES[invoiceId] ?: continue

                LOGGER.info("invoice ( $invoiceId ) left to live: ${timeoutMillis - (currentTime - creationTime)}")

                // The check is strictly greater than, so an invoice exactly at the limit survives
                // until the next run.
                if (currentTime - creationTime > timeoutMillis) {
                    LOGGER.info("Deleting expired auth invoice: $invoiceId")
                    try {
                        // A failed remote deletion is only logged, and the local entries are still
                        // removed.
                        VpcApi.delete_invoice(invoiceId)
                    } catch (e: Exception) {
                        LOGGER.error("Error deleting expired auth invoice $invoiceId: ${e.message}")
                    }

                    // Remove from authentication maps
                    TO_AUTH_PLAYERS.remove(entry.key)
                    // The creation time is removed through the concurrent map directly, and the
                    // iterator removes the player's entry, so the group map is never changed
                    // outside the iterator while it is being walked.
                    INVOICE_CREATION_TIMES.remove(invoiceId)
                    authIterator.remove()

                    // Notify player if online
                    val player = Bukkit.getPlayer(entry.key)
                    // The player is told only while online. Offline players get no message later.
                    if (player != null && player.isOnline) {
                        Utils.send(player, "&cВаша авторизационная оплата истекла. Пожалуйста, попробуйте снова: /vpi auth <ник>")
                    }
                }
            }
        }

        // Process payment invoices
        synchronized(TO_PAY_INVOICES) {
            // Expired VPC-to-LC invoices also lose their two amount entries, so
            // handleExistingInvoice stops showing them again.
            val paymentIterator = TO_PAY_INVOICES.entries.iterator()
            while (paymentIterator.hasNext()) {
                val entry = paymentIterator.next()
                val invoiceId = entry.value
                val creationTime = INVOICE_CREATION_TIMES[invoiceId] ?: continue

                LOGGER.info("invoice ( $invoiceId ) left to live: ${timeoutMillis - (currentTime - creationTime)}")

                if (currentTime - creationTime > timeoutMillis) {
                    LOGGER.info("Deleting expired payment invoice: $invoiceId")
                    try {
                        VpcApi.delete_invoice(invoiceId)
                    } catch (e: Exception) {
                        LOGGER.error("Error deleting expired payment invoice $invoiceId: ${e.message}")
                    }

                    // Remove from payment maps
                    INVOICES_AMOUNT.remove(invoiceId)
                    INVOICES_VPC_AMOUNT.remove(invoiceId)
                    INVOICE_CREATION_TIMES.remove(invoiceId)
                    paymentIterator.remove()

                    // Notify player if online
                    val player = Bukkit.getPlayer(entry.key)
                    if (player != null && player.isOnline) {
                        Utils.send(player, "&cВаша оплата истекла. Пожалуйста, создайте новую: /vpi convert lc <сумма>")
                    }
                }
            }
        }
        //again but for pay by sign (can't stay in payment maps)
        synchronized(TO_PAY_SIGN_INVOICES) {
            // Sign invoices keep their own maps and expiry message. An expired entry also loses
            // its SignPaymentInfo, so a later paid status cannot move items.
            val paymentIterator = TO_PAY_SIGN_INVOICES.entries.iterator()
            while (paymentIterator.hasNext()) {
                val entry = paymentIterator.next()
                val invoiceId = entry.value
                val creationTime = INVOICE_CREATION_TIMES[invoiceId] ?: continue

                LOGGER.info("invoice ( $invoiceId ) left to live: ${timeoutMillis - (currentTime - creationTime)}")

                if (currentTime - creationTime > timeoutMillis) {
                    LOGGER.info("Deleting expired payment invoice: $invoiceId")
                    try {
                        VpcApi.delete_invoice(invoiceId)
                    } catch (e: Exception) {
                        LOGGER.error("Error deleting expired payment invoice $invoiceId: ${e.message}")
                    }

                    // Remove from payment maps
                    SIGN_PAYMENT_INFO.remove(invoiceId)
                    INVOICE_CREATION_TIMES.remove(invoiceId)
                    paymentIterator.remove()

                    // Notify player if online
                    val player = Bukkit.getPlayer(entry.key)
                    if (player != null && player.isOnline) {
                        Utils.send(player, "&cВаша оплата истекла. Нажмите ещё раз на табличку.")
                    }
                }
            }
        }
    }


}

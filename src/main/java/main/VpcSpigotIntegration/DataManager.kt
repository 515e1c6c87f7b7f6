/*
 * Keeps a player-name to username map in memory and mirrors it to player_data.yml in the given
 * folder. initialize must run first: it sets the file, creates it if missing and loads it. After
 * that, every set or remove rewrites the whole file from the map.
 */
package main.VpcSpigotIntegration

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration

class DataManager(private val dataFolder: File)
{
    companion object {
        /**
         * Touching this before initialize throws UninitializedPropertyAccessException, so every
         * save and load depends on initialize.
         */
        private lateinit var dataFile: File
        private val playerData = mutableMapOf<String, String>() // playerName -> vpcUsername

        fun initialize(dataFolder: File) {
            dataFile = File(dataFolder, "player_data.yml")
            if (!dataFile.exists()) {
                dataFile.parentFile?.mkdirs()
                dataFile.createNewFile()
            }
            loadData()
        }

        fun getPlayerVPCUsername(playerName: String): String?
        {
            return playerData[playerName]
        }

        fun setPlayerVPCUsername(playerName: String, vpcUsername: String)
        {
            playerData[playerName] = vpcUsername
            saveData()
        }

        fun removePlayerVPCUsername(playerName: String)
        {
            playerData.remove(playerName)
            saveData()
        }

        fun saveData()
        {
            // Each entry becomes a top-level key; a failed save is only printed, and the in-memory
            // change is kept.
            val config = YamlConfiguration()
            for ((playerName, vpcUsername) in playerData) {
                config.set(playerName, vpcUsername)
            }
            try {
                config.save(dataFile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun loadData() {
            val config = YamlConfiguration.loadConfiguration(dataFile)
            // Clearing first makes a reload replace the map rather than merge into it.
            playerData.clear()
            for (playerName in config.getKeys(false)) {
                // Keys whose string lookup returns null are skipped.
                val vpcUsername = config.getString(playerName) ?: continue
                playerData[playerName] = vpcUsername
            }
        }
    }
}

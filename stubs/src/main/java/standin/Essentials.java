// Stand-in for Essentials' economy commands that a server has: eco give|take <player> <amount>, baltop, balance.
package standin;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;

class Essentials {
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    void onCommand(CommandSender sender, String label, String[] args) {
        switch (label) {
            case "eco" -> {
                boolean give = args.length == 3 && args[0].equals("give");
                if (args.length != 3 || !give && !args[0].equals("take")) {
                    sender.sendMessage("Usage: /eco <give|take> <player> <amount>");
                    return;
                }
                double amount = Double.parseDouble(args[2]);
                double balance = balances.getOrDefault(args[1], 0.0);
                if (!give && balance < amount) {
                    sender.sendMessage("Error: " + args[1] + " has only $" + balance);
                    return;
                }
                balances.put(args[1], balance + (give ? amount : -amount));
                sender.sendMessage("$" + amount + (give ? " given to " : " taken from ") + args[1]
                        + ", balance $" + balances.get(args[1]));
            }
            case "baltop" -> {
                sender.sendMessage("Top balances:");
                int place = 1;
                for (Map.Entry<String, Double> entry : balances.entrySet().stream()
                        .sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder())).toList()) {
                    sender.sendMessage(place++ + ". " + entry.getKey() + ", $" + entry.getValue());
                }
            }
            // Any name, even one never seen, gets 0.0 here, where Essentials replies that the
            // player is not found.
            default -> sender.sendMessage(String.valueOf(balances.getOrDefault(args.length > 0 ? args[0] : sender.getName(), 0.0)));
        }
    }
}

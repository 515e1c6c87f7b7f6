// Stand-in for the VPC UserAPI (HTTP on 127.0.0.1, state in memory) and for the VPC wallet's in-game command
// "/vpc pay <account> <amount> <invoice>", which pays an invoice from the VPC account named like the player.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.command.CommandSender;

class VpcUserApi {
    private static class Account {
        final String token;
        double balance;

        Account(String token, double balance) {
            this.token = token;
            this.balance = balance;
        }
    }

    private static class Invoice {
        final String owner;
        final double amount;
        boolean paid;

        Invoice(String owner, double amount) {
            this.owner = owner;
            this.amount = amount;
        }
    }

    private record Reply(int status, Object body) {
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Invoice> invoices = new HashMap<>();

    /** accounts: "name:token:balance" each */
    VpcUserApi(int port, Iterable<String> accountSpecs) throws IOException {
        for (String spec : accountSpecs) {
            String[] parts = spec.split(":");
            accounts.put(parts[0], new Account(parts[1], Double.parseDouble(parts[2])));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length()).replace("/", "");
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(endpoint, JsonParser.parseString(body).getAsJsonObject());
        } catch (RuntimeException e) {
            reply = error(422, "Bad request: " + e.getMessage());
        }
        byte[] bytes = new Gson().toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply answer(String endpoint, JsonObject body) {
        String username = text(body, "username");
        Account account = accounts.get(username);
        if (account == null) return error(404, "User not found");
        if (!account.token.equals(text(body, "user_token"))) return error(403, "Invalid token");
        switch (endpoint) {
            case "user_in_db": {
                JsonObject user = new JsonObject();
                user.addProperty("username", username);
                user.addProperty("balance", account.balance);
                return new Reply(200, user);
            }
            case "transfer_coins": {
                Account destination = accounts.get(text(body, "dst_username"));
                double amount = body.get("amount").getAsDouble();
                if (destination == null) return error(404, "Destination user not found");
                if (amount <= 0 || account.balance < amount) return error(400, "Insufficient balance or wrong amount");
                account.balance -= amount;
                destination.balance += amount;
                return new Reply(200, "OK");
            }
            case "create_invoice": {
                String id = UUID.randomUUID().toString();
                invoices.put(id, new Invoice(username, body.get("amount").getAsDouble()));
                return new Reply(200, id);
            }
            case "get_invoice":
            case "delete_invoice": {
                String id = text(body, "invoice_id");
                Invoice invoice = invoices.get(id);
                if (invoice == null || !invoice.owner.equals(username)) return error(404, "Invoice not found");
                if (endpoint.equals("delete_invoice")) {
                    invoices.remove(id);
                    return new Reply(200, "OK");
                }
                JsonObject found = new JsonObject();
                found.addProperty("status", invoice.paid);
                return new Reply(200, found);
            }
            default:
                return error(404, "Not found");
        }
    }

    synchronized void onCommand(CommandSender sender, String[] args) {
        if (args.length != 4 || !args[0].equals("pay")) {
            sender.sendMessage("Usage: /vpc pay <account> <amount> <invoice>");
            return;
        }
        Invoice invoice = invoices.get(args[3]);
        Account payer = accounts.get(sender.getName());
        double amount = Double.parseDouble(args[2]);
        if (invoice == null || !invoice.owner.equals(args[1])) {
            sender.sendMessage("VPC: no such invoice of " + args[1]);
        } else if (invoice.paid) {
            sender.sendMessage("VPC: the invoice is paid already");
        } else if (Math.abs(amount - invoice.amount) > 1e-9) {
            sender.sendMessage("VPC: the invoice is for " + invoice.amount + " VPC, not " + amount);
        } else if (payer == null || payer.balance < amount) {
            sender.sendMessage("VPC: not enough VPC on the account " + sender.getName());
        } else {
            payer.balance -= amount;
            accounts.get(invoice.owner).balance += amount;
            invoice.paid = true;
            sender.sendMessage("VPC: paid " + amount + " VPC to " + invoice.owner + ", balance " + payer.balance);
        }
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null ? null : value.getAsString();
    }

    private static Reply error(int status, String detail) {
        JsonObject body = new JsonObject();
        body.addProperty("detail", detail);
        return new Reply(status, body);
    }
}

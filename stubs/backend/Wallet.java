// Part of the backend stand-in for VelmeNix's server, which cannot be had: the green money wallet and bank accounts.

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Wallet {

    /** Balance by userId. */
    static final Map<String, Double> balances = new LinkedHashMap<>();
    /** Transactions by userId, oldest first: {date, type, amount, balance, orderId | bankId}. */
    static final Map<String, List<Map<String, Object>>> transactions = new LinkedHashMap<>();
    /** Bank accounts by userId: {_id, holderName, bankName, IFSC, accountNumber}. */
    static final Map<String, List<Map<String, Object>>> banks = new LinkedHashMap<>();

    static final String[] BANK_FIELDS = {"holderName", "accountNumber", "IFSC", "bankName"};

    public static void register() {
        Backend.on("GET", "/api/v1/{userId}/greenMoneyBalance", Wallet::balance);
        Backend.on("GET", "/api/v1/userBank/{userId}", r -> {
            if (!known(r)) return Backend.fail(404, "User not found");
            return Backend.ok(bankList(r.vars.get("userId")));
        });
        Backend.on("PUT", "/api/v1/addBank/{userId}", Wallet::addBank);
        Backend.on("DELETE", "/api/v1/user/{userId}/removeBank/{id}", Wallet::removeBank);
        Backend.on("POST", "/api/v1/withdrawal", Wallet::withdraw);
        Backend.on("POST", "/api/v1/{userId}/loadMoney", Wallet::load);
        Backend.on("GET", "/api/v1/{userId}/lastTenTransactions", Wallet::lastTen);
    }

    static boolean known(Backend.Request r) {
        return Backend.users.containsKey(r.vars.get("userId"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> limits() {
        Object l = Backend.data.get("walletLimits");
        return l instanceof Map ? (Map<String, Object>) l : new LinkedHashMap<>();
    }

    static double limit(String name, double dflt) {
        Object v = limits().get(name);
        return v == null ? dflt : Backend.num(v);
    }

    static Map<String, Object> bankList(String userId) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("bank", banks.computeIfAbsent(userId, k -> new ArrayList<>()));
        return out;
    }

    static Object balance(Backend.Request r) {
        if (!known(r)) return Backend.fail(404, "User not found");
        String userId = r.vars.get("userId");
        Map<String, Object> balance = new LinkedHashMap<>();
        balance.put("userId", userId);
        balance.put("balance", balances.getOrDefault(userId, 0.0));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("balance", balance);
        out.put("balanceMaintenance", limits());
        return Backend.ok(out);
    }

    @SuppressWarnings("unchecked")
    static Object addBank(Backend.Request r) {
        if (!known(r)) return Backend.fail(404, "User not found");
        Object given = r.body.get("bank");
        List<Object> list = given instanceof List ? (List<Object>) given : new ArrayList<>();
        if (given instanceof Map) list.add(given);
        if (list.isEmpty()) return Backend.fail(400, "bank missing");
        List<Map<String, Object>> adding = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof Map)) return Backend.fail(400, "Bad bank account");
            Map<String, Object> in = (Map<String, Object>) o;
            Map<String, Object> bank = new LinkedHashMap<>();
            bank.put("_id", Backend.newId());
            for (String f : BANK_FIELDS) {
                String v = Backend.str(in.get(f)).trim();
                if (v.isEmpty()) return Backend.fail(400, f + " missing");
                bank.put(f, v);
            }
            adding.add(bank);
        }
        banks.computeIfAbsent(r.vars.get("userId"), k -> new ArrayList<>()).addAll(adding);
        return Backend.ok(bankList(r.vars.get("userId")));
    }

    static Object removeBank(Backend.Request r) {
        if (!known(r)) return Backend.fail(404, "User not found");
        List<Map<String, Object>> list = banks.computeIfAbsent(r.vars.get("userId"), k -> new ArrayList<>());
        if (!list.removeIf(b -> r.vars.get("id").equals(b.get("_id")))) return Backend.fail(404, "Bank account not found");
        return Backend.ok(bankList(r.vars.get("userId")));
    }

    static void record(String userId, String type, double amount, String key, String value) {
        double balance = balances.getOrDefault(userId, 0.0) + ("Load".equals(type) || "Drive".equals(type) ? amount : -amount);
        balances.put(userId, balance);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        t.put("type", type);
        t.put("amount", amount);
        t.put("balance", balance);
        t.put(key, value);
        transactions.computeIfAbsent(userId, k -> new ArrayList<>()).add(t);
    }

    /** A ride paid: the rider's wallet pays the car owner's; refused when the rider's balance is short. */
    static boolean payRide(String riderId, String driverId, double amount, String riderTripId) {
        if (amount > balances.getOrDefault(riderId, 0.0)) return false;
        record(riderId, "Ride", amount, "riderTripId", riderTripId);
        record(driverId, "Drive", amount, "riderTripId", riderTripId);
        return true;
    }

    static Object withdraw(Backend.Request r) {
        String userId = Backend.str(r.body.get("userId"));
        if (userId.isEmpty()) userId = Backend.str(Backend.userIdOf(r));
        if (!Backend.users.containsKey(userId)) return Backend.fail(404, "User not found");
        String bankId = Backend.str(r.body.get("bankId"));
        boolean bankKnown = false;
        for (Map<String, Object> b : banks.getOrDefault(userId, List.of()))
            if (bankId.equals(b.get("_id"))) bankKnown = true;
        if (!bankKnown) return Backend.fail(404, "Bank account not found");
        double amount = Backend.num(r.body.get("amount"));
        if (!(amount > 0)) return Backend.fail(400, "Invalid amount");
        if (amount > balances.getOrDefault(userId, 0.0)) return Backend.fail(400, "Amount is more than the balance");
        record(userId, "Withdrawal", amount, "bankId", bankId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("amount", amount);
        out.put("balance", balances.get(userId));
        return Backend.ok(out);
    }

    static Object load(Backend.Request r) {
        if (!known(r)) return Backend.fail(404, "User not found");
        String userId = r.vars.get("userId");
        double amount = Backend.num(r.body.get("amount"));
        String orderId = Backend.str(r.body.get("orderId")).trim();
        if (orderId.isEmpty()) return Backend.fail(400, "orderId missing");
        if (!(amount > 0)) return Backend.fail(400, "Invalid amount");
        if (amount < limit("minLoad", 0)) return Backend.fail(400, "Less than the least load");
        if (amount > limit("maxLoad", Double.MAX_VALUE)) return Backend.fail(400, "More than the most load");
        if (balances.getOrDefault(userId, 0.0) + amount > limit("maxBalance", Double.MAX_VALUE))
            return Backend.fail(400, "The balance would pass its limit");
        for (Map<String, Object> t : transactions.getOrDefault(userId, List.of()))
            if (orderId.equals(t.get("orderId"))) return Backend.fail(409, "Order already loaded");
        record(userId, "Load", amount, "orderId", orderId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("amount", amount);
        out.put("balance", balances.get(userId));
        return Backend.ok(out);
    }

    static Object lastTen(Backend.Request r) {
        if (!known(r)) return Backend.fail(404, "User not found");
        List<Map<String, Object>> all = transactions.getOrDefault(r.vars.get("userId"), List.of());
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && out.size() < 10; i--) out.add(all.get(i));
        return Backend.ok(out);
    }
}

/*
 * Part of the stand-in servers (see StubServers): the main cashier on the LAN (/cy/*) that sub-cashiers
 * connect to. It keeps the open orders and the tables that the clients send, and hands each change
 * to the other connected clients (SynchronizeOrder / SynchronizeTable). Its tables start as the first
 * seeded merchant's tables.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static stubserver.Data.*;

@SuppressWarnings("unchecked")
final class Lan extends StubServers.Handler {
    /** PosEnumOperType.DELETE.ordinal(): ADD 0, UPDATE 1, DELETE 2. */
    private static final long DELETE = 2;

    Lan(Map<String, Object> state) {
        super(state);
        lan();
    }

    private Map<String, Object> lan() {
        Map<String, Object> lan = obj(state, "LanState");
        if (!lan.containsKey("Tables")) {
            Map<String, Object> tables = obj(lan, "Tables");
            for (Map<String, Object> t : maps(maps(state, "Tenants").get(0), "Tables")) tables.put(str(t, "Id"), copyOf(t));
        }
        return lan;
    }

    private Map<String, Object> client(String code) {
        return obj(obj(lan(), "Clients"), code);
    }

    /** Puts a change in the queue of every client but the sender, replacing an older change of the same key. */
    private void handOn(String sender, String queue, String keyField, Map<String, Object> change, Map<String, Object> data) {
        String key = str(data, keyField);
        for (Map.Entry<String, Object> e : obj(lan(), "Clients").entrySet()) {
            if (e.getKey().equals(sender)) continue;
            List<Object> q = list((Map<String, Object>) e.getValue(), queue);
            for (Iterator<Object> it = q.iterator(); it.hasNext(); ) {
                Map<String, Object> old = (Map<String, Object>) it.next();
                Map<String, Object> oldData = old.containsKey("Bill") ? obj(old, "Bill") : old;
                if (str(oldData, keyField).equals(key)) it.remove();
            }
            q.add(change);
        }
    }

    @Override
    Object handle(String path, Map<String, Object> body, Map<String, String> query) {
        String clientCode = query.containsKey("ClientCode") ? query.get("ClientCode") : str(body, "ClientCode");
        switch (path) {
            case "cy/connectserver": {
                String tenant = query.get("TenantCode"), branch = query.get("BranchCode"), device = query.get("ClientCode");
                if (tenant == null || tenant.isEmpty() || branch == null || branch.isEmpty() || device == null || device.isEmpty()) return "false";
                client(tenant + "_" + branch + "_" + device);
                return "true";
            }
            case "cy/order": {
                list(client(clientCode), "Orders").clear();
                return ok("Bills", new ArrayList<Object>(obj(lan(), "Orders").values()));
            }
            case "cy/table": {
                list(client(clientCode), "Tables").clear();
                return ok("Tables", new ArrayList<Object>(obj(lan(), "Tables").values()));
            }
            case "cy/synchronizeorder": {
                List<Object> q = list(client(clientCode), "Orders");
                List<Object> out = new ArrayList<>(q);
                q.clear();
                return ok("Bills", out);
            }
            case "cy/synchronizetable": {
                List<Object> q = list(client(clientCode), "Tables");
                List<Object> out = new ArrayList<>(q);
                q.clear();
                return ok("Tables", out);
            }
            case "cy/order/update": {
                Map<String, Object> bill = obj(body, "Data");
                if (str(bill, "BillNo").isEmpty()) return fail("单号不能为空");
                client(clientCode);
                Map<String, Object> change = map("Bill", bill, "OperType", longOf(body, "OperType"));
                if (longOf(body, "OperType") == DELETE) obj(lan(), "Orders").remove(str(bill, "BillNo"));
                else obj(lan(), "Orders").put(str(bill, "BillNo"), change);
                handOn(clientCode, "Orders", "BillNo", change, bill);
                return ok();
            }
            case "cy/table/update": {
                Map<String, Object> table = obj(body, "Data");
                if (str(table, "Id").isEmpty()) return fail("桌位不能为空");
                client(clientCode);
                obj(lan(), "Tables").put(str(table, "Id"), table);
                handOn(clientCode, "Tables", "Id", table, table);
                return ok();
            }
            default:
                return null;
        }
    }
}

/*
 * Part of the stand-in cloud server (see StubServers): the port-80 hosts. The platform host
 * (platform/api/...), the tenant host that shakehands names in HostName (api/...), the registration
 * host (api/ClientAccount/...) and the absolute-URL GETs (Register?type=1, AdminRegion) do not share
 * a path, so one listener dispatches by path alone. Answers come from the seeded and kept state.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import static stubserver.Data.*;

/**
 * Answers the cloud hosts' HTTP paths out of one shared state map: platform version, handshake,
 * registration with SMS codes, login, and every tenant-host call. A caller first calls shakehands,
 * which stores a handshake token in Sessions. Login then trades that token for a TenantKey
 * session. Every api/ path outside the first switch looks up that session by SessionKey and
 * resolves its tenant and operator into a Ctx before dispatch. Master data, members, bills,
 * returns, grants, the cashier report and feedback all read and change lists inside the tenant's
 * map, so each call sees earlier changes. Billing handles the payment and purchase paths on the
 * same state.
 */
@SuppressWarnings("unchecked")
final class Cloud extends StubServers.Handler {
    /**
     * Used only by sms, to draw the six-digit verification codes.
     */
    private final Random random = new Random();

    /**
     * Every method below reads and changes the state map given here through the inherited state
     * field, so an answer reflects all earlier calls.
     */
    Cloud(Map<String, Object> state) {
        super(state);
    }

    /** The logged-in caller of a tenant-host request: its session, tenant and operator. */
    private static final class Ctx {
        /**
         * handle fills these in order: the session from Sessions by SessionKey, then the tenant by
         * the session's TenantId, then the operator in that tenant's Operators by the session's
         * OperatorId. Handlers write into operator and session (Phone, PhoneVerified) and read
         * them back on later calls.
         */
        Map<String, Object> session, tenant, operator;
    }

    @Override
    Object handle(String path, Map<String, Object> body, Map<String, String> query) {
        // Paths that need no login come first. A path not matched there falls through to the
        // update package, then the feedback images, and finally the session-checked tenant switch.
        // A path that no branch knows gets null.
        switch (path) {
            // platform host
            case "platform/api/clientsystem/version": return version();
            case "platform/api/clientsystem/shakehands": return shakehands(body);
            case "platform/api/clientalipay/alipaycommit": return Billing.alipayCommit(state, body);
            case "platform/api/clientwxpay/wxpaycommit": return Billing.wxPayCommit(state, body);
            // absolute-URL GET hosts
            case "platform/api/clientsystem/register": return ok("HostName", str(obj(state, "Platform"), "HostName"), "IndustryList", list(state, "Industries"));
            case "platform/api/adminregion/getlistbyparentid": return regions(query.get("parentId"));
            // the WeChat user-info GET whose URL the absent WeChat sign-in callback leaves in SysParam
            // wxUrl: sign-in is not rebuilt, it only answers with the identity named in the URL
            case "sns/userinfo": return map("unionid", query.get("unionid"));
            // registration host
            case "api/clientaccount/getregistermobilephone": return registerCode(body);
            // This only checks the code; it neither consumes the code nor creates anything.
            // Register checks the same code again and removes it then.
            case "api/clientaccount/verifyregistermobilecode":
                return checkSms(str(body, "Phone"), str(body, "ValidateCode")) ? ok() : fail("验证码错误");
            case "api/clientaccount/register": return register(body);
            case "api/clientaccount/login": return login(body);
            default: break;
        }
        // the update package that the version answer names (URL), FileLength bytes
        if (str(obj(state, "Platform"), "URL").toLowerCase().endsWith("/" + path)) return new byte[intOf(obj(state, "Platform"), "FileLength", 0)];
        // Images that suggestCreate saved under names such as 1.png are served back decoded from
        // Base64. The MIME decoder also accepts Base64 broken into lines. A name not in Images
        // gives null, as an unknown path does.
        if (path.startsWith("suggest/images/")) {
            String b64 = str(obj(state, "Images"), path.substring("suggest/images/".length()));
            return b64.isEmpty() ? null : Base64.getMimeDecoder().decode(b64);
        }
        // Only api/ paths reach the session check; anything else not matched above gets null.
        if (!path.startsWith("api/")) return null;

        // tenant host: every other path needs the session that login handed out (TenantKey)
        Ctx c = new Ctx();
        c.session = (Map<String, Object>) obj(state, "Sessions").get(str(body, "SessionKey"));
        // Only a session of Kind login passes. A handshake token sent as SessionKey fails here
        // with the re-login message, just as an unknown key does.
        if (c.session == null || !"login".equals(str(c.session, "Kind"))) return fail("登录已失效，请重新登录");
        c.tenant = tenantById(state, longOf(c.session, "TenantId"));
        c.operator = find(maps(c.tenant, "Operators"), "Id", longOf(c.session, "OperatorId"));
        switch (path) {
            case "api/clientsystem/clientinfo": return clientInfo(c, body);
            case "api/clientsystem/clientsetting": return ok("Settings", list(c.tenant, "Settings"));
            case "api/clientsystem/gettenantbranch":
                // Status is 2 for a trial tenant and 1 otherwise. ValidDate is the date-only value
                // of validDate with T00:00:00 appended.
                return ok("ObjectData", map("BranchId", obj(c.tenant, "Branch").get("BranchId"),
                        "ValidDate", validDate(c.tenant) + "T00:00:00", "Status", bool(c.tenant, "IsTry") ? 2 : 1));
            case "api/clientsystem/operatorbindadd": return bindAdd(c, body);
            case "api/clientsystem/updatepass": return updatePass(c, body);
            case "api/clientsystem/cashiergrant": return cashierGrant(c, body);
            case "api/clientsystem/cashierreport": return cashierReport(c, body);

            // Every master-data list pages the same way through page, keyed by the tenant's list
            // name. Operators pass through page too, with their Binds left out of the rows.
            case "api/clientitem/payments": return page(c, "Payments", body);
            case "api/clientitem/categories": return page(c, "Categories", body);
            case "api/clientitem/items": return page(c, "Items", body);
            case "api/clientitem/flavors": return page(c, "Flavors", body);
            case "api/clientmember/membercategories": return page(c, "MemberCategories", body);
            case "api/clientitem/operators": return page(c, "Operators", body);
            case "api/clientitem/itemdetails": return page(c, "ItemDetails", body);
            case "api/clientitem/itemspecs": return page(c, "ItemSpecs", body);
            case "api/clientitem/promotionitems": return page(c, "Promotions", body);
            case "api/clientitem/tables": return page(c, "Tables", body);
            case "api/clientitem/tableareas": return page(c, "TableAreas", body);
            case "api/clientitem/ingredients": return page(c, "Ingredients", body);
            case "api/clientitem/ingredientcategies": return page(c, "IngredientCategories", body);
            case "api/clientitem/premiumitems": return page(c, "PremiumItems", body);

            case "api/clientmember/memberget": return memberGet(c, body);
            case "api/clientmember/memberupdate": return memberUpdate(c, body);
            case "api/clientmember/membersaving": return memberSaving(c, body);
            case "api/clientmember/membersavingpaycheck": return memberPayCheck(c, body);
            case "api/clientmember/memberpasswordupdate": return memberPassword(c, body);

            case "api/clientbill/commit": return billCommit(c, body);
            // Unlike query, this has no not-found failure: an unknown BillNo is still answered
            // with ok, carrying whatever find gave for no match.
            case "api/clientbill/billcheckquery": {
                Map<String, Object> bill = find(maps(c.tenant, "Bills"), "BillNo", str(body, "BillNo"));
                return ok("Bill", bill);
            }
            case "api/clientbill/querybillmasters": return billMasters(c, body);
            case "api/clientbill/query": return billQuery(c, body);
            case "api/clientlog/commitreturnitemlog": {
                // Each row of Datas is stored as received, stamped with the caller's operator
                // Code; nothing else is checked.
                for (Map<String, Object> d : maps(body, "Datas")) {
                    d.put("OperatorCode", str(c.operator, "Code"));
                    list(c.tenant, "ReturnItemLogs").add(d);
                }
                return ok();
            }

            case "api/clientoperator/sendvaildatecode": return sendBindCode(c, body);
            // This is the first step of changing the bound phone. The code sent to the current
            // phone must match, and the phone must be the operator's own. Success marks this login
            // session with PhoneVerified, which bindaccount then requires.
            case "api/clientoperator/vaildate": {
                if (!checkSms(str(body, "BindAccount"), str(body, "VaildateCode"))) return fail("验证码错误");
                if (!str(body, "BindAccount").equals(str(c.operator, "Phone"))) return fail("手机号与已绑定的手机号不一致");
                c.session.put("PhoneVerified", true);
                return ok();
            }
            case "api/clientoperator/bindaccount": {
                String phone = str(body, "BindAccount");
                // An operator with no phone yet may bind straight away. One that has a phone must
                // first have passed vaildate in this same login session.
                if (!str(c.operator, "Phone").isEmpty() && !bool(c.session, "PhoneVerified")) return fail("请先验证原绑定手机号");
                if (!checkSms(phone, str(body, "VaildateCode"))) return fail("验证码错误");
                // operatorByAccount also finds the caller, so binding the phone the operator
                // already has fails as taken.
                if (operatorByAccount(phone) != null) return fail("该手机号已被绑定");
                c.operator.put("Phone", phone);
                // The flag serves one change only; replacing the phone again needs a new vaildate.
                c.session.remove("PhoneVerified");
                return ok();
            }

            // The cloud-service purchase and order paths run in Billing against the same state,
            // given the caller's tenant where the order belongs to it.
            case "api/clientcloudservice/purchase": return Billing.purchase(state, c.tenant);
            case "api/clientcloudservice/mergeagent": return Billing.mergeAgent(state, body);
            case "api/clientcloudservice/createorder": return Billing.createOrder(state, c.tenant, body);
            case "api/clientcloudservice/querytenantorder": return Billing.queryTenantOrder(state, body);

            case "api/clientsuggest/getpagelist": return suggestPage(c);
            // An Id with no matching suggestion fails. When one is found, its Details list is
            // answered, oldest reply first, as suggestCreate appends them.
            case "api/clientsuggest/getdetailbyid": {
                Map<String, Object> s = find(maps(c.tenant, "Suggestions"), "Id", str(body, "Id"));
                return s == null ? fail("没有找到该反馈") : ok("ObjectData", list(s, "Details"));
            }
            case "api/clientsuggest/create": return suggestCreate(c, body);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- platform and login

    private Object version() {
        // FileLength is sent through str, while the download branch in handle reads it with intOf.
        // One stored value therefore gives both the advertised size and the served size.
        Map<String, Object> p = obj(state, "Platform");
        return ok("Version", str(p, "Version"), "MinVersion", str(p, "MinVersion"), "FileLength", str(p, "FileLength"),
                "URL", str(p, "URL"), "Message", str(p, "UpdateMessage"));
    }

    /** Finds the operator whose bound phone, e-mail or third-party account is this account: [tenant, operator]. */
    private List<Map<String, Object>> operatorByAccount(String account) {
        // Scans every tenant and operator in order and returns the first match, so an account
        // counts as taken anywhere in state. It serves both to log in by account (shakehands) and
        // to refuse a phone or bind already in use (registration and binding).
        for (Map<String, Object> t : maps(state, "Tenants")) {
            for (Map<String, Object> op : maps(t, "Operators")) {
                boolean bound = account.equals(str(op, "Phone")) || account.equals(str(op, "Email"));
                // |= keeps bound true once the phone, the e-mail or any one bind has matched.
                for (Map<String, Object> b : maps(op, "Binds")) bound |= account.equals(str(b, "BindAccount"));
                if (bound) return Arrays.asList(t, op);
            }
        }
        return null;
    }

    private Object shakehands(Map<String, Object> body) {
        String text = str(body, "TenantCode");
        // TenantCode carries either a tenant code and an operator code split by a tab, or a bare
        // account. For 1001<tab>A1 the tenant code is 1001 and the operator code is A1. A bare
        // phone number has no tab, so the tenant code is empty and the phone is looked up across
        // all tenants.
        int tab = text.indexOf('\t');
        String tenantCode = tab >= 0 ? text.substring(0, tab).trim() : "";
        String account = (tab >= 0 ? text.substring(tab + 1) : text).trim();
        Map<String, Object> tenant, operator;
        if (!tenantCode.isEmpty()) {
            tenant = tenantByCode(state, tenantCode);
            if (tenant == null) return fail("商户号" + tenantCode + "不存在");
            // With a tenant code given, the account is matched against operator Code only, not
            // against phone or binds.
            operator = find(maps(tenant, "Operators"), "Code", account);
            if (operator == null) return fail("操作员" + account + "不存在");
        } else {
            List<Map<String, Object>> found = operatorByAccount(account);
            if (found == null) return fail("账号" + account + "不存在或未验证");
            tenant = found.get(0);
            operator = found.get(1);
        }
        // the native library's stand-in takes the tenant code from before the tab (stubs/jni/JniUtil.c)
        String token = str(tenant, "TenantCode") + "\t" + token();
        // The token is the tenant code, a tab, then 32 random hex digits. It is kept as a
        // shakehands session naming the tenant and operator. Login accepts only this kind and
        // removes it, so one handshake serves one login.
        obj(state, "Sessions").put(token, map("Kind", "shakehands", "TenantId", tenant.get("TenantId"),
                "OperatorId", operator.get("Id"), "Account", account));
        Map<String, Object> p = obj(state, "Platform");
        Map<String, Object> mq = obj(p, "RabbitPushServer");
        // Host, user and password are joined by tabs and Base64-encoded: host h, user u and
        // password p give the Base64 of h<tab>u<tab>p.
        String push = str(mq, "Host") + "\t" + str(mq, "User") + "\t" + str(mq, "Password");
        // Flags go out as strings. HexOperatorId is the operator Id in lower-case hex (Id 26 gives
        // 1a), which login accepts back after any prefix letter other than N.
        return ok("IsNeedActivated", "false", "RegisterType", "0",
                "RabbitPushServer", Base64.getEncoder().encodeToString(push.getBytes(StandardCharsets.UTF_8)),
                "Shakehands", token, "HexOperatorId", Long.toHexString(longOf(operator, "Id")),
                "HostName", str(p, "HostName"));
    }

    private Object login(Map<String, Object> body) {
        Map<String, Object> hand = (Map<String, Object>) obj(state, "Sessions").get(str(body, "SessionKey"));
        if (hand == null || !"shakehands".equals(str(hand, "Kind"))) return fail("握手信息已失效，请重新登录");
        Map<String, Object> tenant = tenantById(state, longOf(hand, "TenantId"));
        String code = str(body, "OperatorCode");
        // The first character of OperatorCode picks the lookup: N means the rest is the operator
        // Code, and any other letter means the rest is a hex Id. So N1001 looks for Code 1001, and
        // O1a looks for Id 26.
        String kind = code.isEmpty() ? "" : code.substring(0, 1);
        String rest = code.isEmpty() ? "" : code.substring(1);
        Map<String, Object> op = "N".equals(kind) ? find(maps(tenant, "Operators"), "Code", rest)
                : find(maps(tenant, "Operators"), "Id", parseHex(rest));
        // Whatever the lookup, the operator must be the one the handshake named, so a login cannot
        // switch operator or tenant.
        if (op == null || longOf(op, "Id") != longOf(hand, "OperatorId")) return fail("操作员不存在");
        // "O": a bound WeChat/QQ identity, found by shakehands; "N"/"Y": operator code or phone with password
        if (!"O".equals(kind) && !str(body, "Password").equals(str(op, "Password"))) return fail("密码错误");
        // Status N, in either case, means a disabled operator; login is refused after the password
        // check.
        if ("N".equalsIgnoreCase(str(op, "Status"))) return fail("操作员已停用");
        // The handshake token is used up here, before the login session is made; sending it again
        // fails as an expired handshake.
        obj(state, "Sessions").remove(str(body, "SessionKey"));
        String tenantKey = token();
        // TenantKey is the key that every later tenant-host call sends as SessionKey.
        obj(state, "Sessions").put(tenantKey, map("Kind", "login", "TenantId", tenant.get("TenantId"), "OperatorId", op.get("Id")));
        Map<String, Object> branch = obj(tenant, "Branch");
        // The trial flag goes out as the text true or false under both IsTry and isTry.
        String isTry = String.valueOf(bool(tenant, "IsTry"));
        // LoginCode is a fresh random token that nothing in this class keeps or checks.
        return ok("TenantId", tenant.get("TenantId"), "TenantName", str(tenant, "TenantName"), "TenantCode", str(tenant, "TenantCode"),
                "LoginCode", token(), "TenantKey", tenantKey,
                "BranchId", branch.get("BranchId"), "BranchCode", str(branch, "BranchCode"), "BranchName", str(branch, "BranchName"),
                "TimeZone", timeZone(), "ValidDate", validDate(tenant),
                "OperatorId", op.get("Id"), "OperatorCode", str(op, "Code"), "OperatorName", str(op, "Name"),
                "IsCashier", str(op, "IsCashier"), "IsTry", isTry, "isTry", isTry,
                "PosGrant", longOf(op, "PosGrant"), "DiscountLimit", longOf(op, "DiscountLimit"), "Phone", str(op, "Phone"));
    }

    private static String token() {
        // Gives 32 lower-case hex digits: a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The validity date: ValidDate if the tenant has one, otherwise today plus ValidDays (negative: run out). */
    private static String validDate(Map<String, Object> tenant) {
        if (!str(tenant, "ValidDate").isEmpty()) return str(tenant, "ValidDate");
        // The date is computed anew on each call from this machine's clock; ValidDays 30, for
        // example, gives the date thirty days after the day of the call.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, (int) longOf(tenant, "ValidDays"));
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /** This machine's zone as "GMT+hh:mm": bill dates and times are given in it. */
    private static String timeZone() {
        // The offset, daylight saving included, is taken in minutes at the current instant. The
        // sign and the absolute hours and minutes are printed separately: 480 gives GMT+08:00, and
        // -330 gives GMT-05:30.
        int off = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60);
    }

    private Object clientInfo(Ctx c, Map<String, Object> body) {
        Map<String, Object> clients = obj(c.tenant, "Clients");
        String guid = str(body, "GUID");
        // Each device GUID gets a three-digit client code in order of first sight and keeps it
        // afterwards: the first device is 001, the second 002.
        if (!clients.containsKey(guid)) clients.put(guid, String.format("%03d", clients.size() + 1));
        String clientCode = str(clients, guid);
        // the highest serial this device used today: bill numbers are BranchCode + ClientCode + yyMMdd + serial
        String prefix = str(obj(c.tenant, "Branch"), "BranchCode") + clientCode + new SimpleDateFormat("yyMMdd").format(new Date());
        // Only today's bills from this device count. For BranchCode 01 and client 002 the prefix
        // is 01002 plus six date digits, and a bill with that prefix followed by 0007 makes the
        // answer 7. With no such bill, BillMaxNo is 0, so numbering starts over each day.
        long max = 0;
        for (Map<String, Object> b : maps(c.tenant, "Bills")) {
            String no = str(b, "BillNo");
            if (no.startsWith(prefix) && no.length() > prefix.length()) {
                try {
                    // parseLong throws for any tail that is not a decimal number or does not fit a
                    // long, and such a bill is skipped.
                    max = Math.max(max, Long.parseLong(no.substring(prefix.length())));
                } catch (NumberFormatException e) {
                    // not a serial: leave it out
                }
            }
        }
        // Date and time come from this server's clock, in its own zone, which is the one timeZone
        // reports at login.
        Date now = new Date();
        return ok("ClientCode", clientCode, "BillDate", new SimpleDateFormat("yyyy-MM-dd").format(now),
                "Time", new SimpleDateFormat("HH:mm:ss").format(now),
                "HasMemberSavingGrant", str(c.tenant, "HasMemberSavingGrant"), "BillMaxNo", String.valueOf(max));
    }

    /** One page of a master-data list: rows with Id above StartId, at most RequestCount of them. */
    private Object page(Ctx c, String key, Map<String, Object> body) {
        // Pages are keyed by Id. With Ids 5, 3 and 9, StartId 0 and RequestCount 2 give rows 3 and
        // 5. The next call with StartId 5 gives 9, and one with StartId 9 gives an empty page with
        // Count 0.
        long start = longOf(body, "StartId");
        int count = intOf(body, "RequestCount", 50);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : maps(c.tenant, key)) if (longOf(r, "Id") > start) rows.add(r);
        // Sorting makes the pages follow Id order, whatever order the rows are kept in. Filtering
        // runs first, so the sort covers only Ids above StartId.
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(longOf(a, "Id"), longOf(b, "Id"));
            }
        });
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            // A RequestCount of zero or below yields an empty page.
            if (out.size() >= count) break;
            Map<String, Object> row = copyOf(r);
            row.remove("Binds");
            // Rows kept without tenant or branch ids go out with the caller tenant's TenantId and
            // its Branch's BranchId.
            if (!row.containsKey("TenantId")) row.put("TenantId", c.tenant.get("TenantId"));
            if (!row.containsKey("BranchId")) row.put("BranchId", obj(c.tenant, "Branch").get("BranchId"));
            out.add(row);
        }
        return ok("Count", out.size(), "PartialEntityList", out);
    }

    // ---------------------------------------------------------------- SMS codes

    private void sms(String phone, String purpose) {
        // The code is zero-padded to six digits, so 42 becomes 000042. Storing by phone replaces
        // any earlier code, so only the latest code sent to a phone passes checkSms.
        String code = String.format("%06d", random.nextInt(1000000));
        obj(state, "SmsCodes").put(phone, code);
        // No message is sent anywhere: the code is logged in SmsLog and printed to the console.
        list(state, "SmsLog").add(map("Phone", phone, "Code", code, "Purpose", purpose, "Time", StubServers.now()));
        System.out.println("stand-in SMS to " + phone + ": " + code + " (" + purpose + ")");
    }

    private boolean checkSms(String phone, String code) {
        // An empty code never passes, even when nothing is stored for the phone.
        return !code.isEmpty() && code.equals(str(obj(state, "SmsCodes"), phone));
    }

    private static boolean isMobile(String phone) {
        // Eleven digits beginning with 1.
        return phone.matches("1\\d{10}");
    }

    // ---------------------------------------------------------------- registration

    private Object regions(String parentId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : maps(state, "Regions")) {
            // A missing parentId asks for the top level, the rows whose ParentId is 0. The rows
            // are answered as a bare list, not wrapped by ok.
            if (str(r, "ParentId").equals(parentId == null ? "0" : parentId)) out.add(r);
        }
        return out;
    }

    private Object registerCode(Map<String, Object> body) {
        String phone = str(body, "Phone");
        // The format is checked, and the phone must not be bound to any operator, before a code is
        // sent.
        if (!isMobile(phone)) return fail("手机号码格式不正确");
        if (operatorByAccount(phone) != null) return fail("该手机号已注册");
        sms(phone, "register");
        return ok();
    }

    private Object register(Map<String, Object> body) {
        String phone = str(body, "Phone");
        // Checks run in this order, code first, so a wrong code is reported before a taken phone
        // or an empty name or password.
        if (!checkSms(phone, str(body, "ValidateCode"))) return fail("验证码错误");
        if (operatorByAccount(phone) != null) return fail("该手机号已注册");
        if (str(body, "TenantName").isEmpty()) return fail("商户名称不能为空");
        if (str(body, "Password").isEmpty()) return fail("密码不能为空");
        List<Map<String, Object>> tenants = maps(state, "Tenants");
        // The first tenant in state is the template. Register needs at least one tenant, since
        // get(0) throws on an empty list.
        Map<String, Object> first = tenants.get(0);
        // New ids are one above the highest in use across all tenants. With TenantCodes 1001 and
        // 1002 the new tenant gets 1003, and likewise for TenantId, BranchId and operator Id.
        long tenantId = 0, tenantCode = 0, branchId = 0, operatorId = 0;
        for (Map<String, Object> t : tenants) {
            tenantId = Math.max(tenantId, longOf(t, "TenantId"));
            tenantCode = Math.max(tenantCode, longOf(t, "TenantCode"));
            branchId = Math.max(branchId, longOf(obj(t, "Branch"), "BranchId"));
            for (Map<String, Object> op : maps(t, "Operators")) operatorId = Math.max(operatorId, longOf(op, "Id"));
        }
        // The registration body is kept under Registration. The branch takes the first tenant's
        // BranchCode, so bill numbers of both tenants share that branch part.
        Map<String, Object> t = map("TenantId", tenantId + 1, "TenantCode", String.valueOf(tenantCode + 1),
                "TenantName", str(body, "TenantName"), "ValidDays", first.get("ValidDays"), "IsTry", true,
                "HasMemberSavingGrant", str(first, "HasMemberSavingGrant"),
                "Registration", copyOf(body),
                "Branch", map("BranchId", branchId + 1, "BranchCode", str(obj(first, "Branch"), "BranchCode"), "BranchName", "总店"));
        List<Object> ops = new ArrayList<>();
        // The new owner is operator 1001, a cashier with PosGrant 2147483647, which has every bit
        // of a positive int set. cashierGrant's bit check therefore passes for any grant below
        // 2^31.
        ops.add(map("Id", operatorId + 1, "Code", "1001", "Name", str(body, "UserName"), "Password", str(body, "Password"),
                "IsCashier", "Y", "Status", "Y", "PosGrant", 2147483647L, "DiscountLimit", 0L, "Phone", phone));
        t.put("Operators", ops);
        // a new merchant starts with the first merchant's settings and payment ways, and no goods
        t.put("Settings", Json.copy(list(first, "Settings")));
        t.put("Payments", Json.copy(list(first, "Payments")));
        list(state, "Tenants").add(t);
        // The code is removed once used, so it cannot register a second tenant; operatorByAccount
        // would refuse the phone anyway, now that it is bound.
        obj(state, "SmsCodes").remove(phone);
        return ok("TenantCode", str(t, "TenantCode"), "OperatorCode", "1001");
    }

    // ---------------------------------------------------------------- operator phone, bindings, password, grants

    private Object bindAdd(Ctx c, Map<String, Object> body) {
        Map<String, Object> account = obj(body, "Account");
        String type = str(account, "BindType");
        String value = str(account, "BindAccount");
        if (value.isEmpty()) return fail("绑定账号不能为空");
        // Type M binds a mobile phone in two calls: without ValidateCode a code is sent and ok is
        // returned, and with ValidateCode the code is checked and the phone is set. Any other type
        // goes into Binds at once, after only the uniqueness check.
        if ("M".equals(type)) {
            if (!isMobile(value)) return fail("手机号码格式不正确");
            if (operatorByAccount(value) != null) return fail("该手机号已被绑定");
            if (str(body, "ValidateCode").isEmpty()) {
                sms(value, "bind");
                return ok();
            }
            if (!checkSms(value, str(body, "ValidateCode"))) return fail("验证码错误");
            c.operator.put("Phone", value);
            return ok();
        }
        // Uniqueness covers the phones, e-mails and binds of every operator, so one identity
        // cannot lead shakehands to two operators.
        if (operatorByAccount(value) != null) return fail("该账号已被绑定");
        list(c.operator, "Binds").add(map("BindType", type, "BindAccount", value));
        return ok();
    }

    private Object sendBindCode(Ctx c, Map<String, Object> body) {
        String phone = str(body, "BindAccount");
        if (!isMobile(phone)) return fail("手机号码格式不正确");
        // With IsNew true, the code goes to the phone to be bound, which must be free. With IsNew
        // false, it goes to the operator's current phone, for vaildate.
        if (bool(body, "IsNew")) {
            if (operatorByAccount(phone) != null) return fail("该手机号已被绑定");
            sms(phone, "bind-new");
        } else {
            if (!phone.equals(str(c.operator, "Phone"))) return fail("手机号与已绑定的手机号不一致");
            sms(phone, "bind-old");
        }
        return ok();
    }

    private Object updatePass(Ctx c, Map<String, Object> body) {
        // The old password must match exactly; an operator with an empty password matches an empty
        // OldPass.
        if (!str(body, "OldPass").equals(str(c.operator, "Password"))) return fail("原密码错误");
        if (str(body, "NewPass").isEmpty()) return fail("新密码不能为空");
        c.operator.put("Password", str(body, "NewPass"));
        return ok();
    }

    private Object cashierGrant(Ctx c, Map<String, Object> body) {
        // Another operator of the same tenant, found by Code, authorises what the cashier lacks.
        // The checks run in order, and the first failure gives the message. PosGrant is a bit set:
        // a granter with 6 (bits 2 and 4) allows a request of 2, since 6 & 2 is 2, but refuses 8,
        // since 6 & 8 is 0.
        Map<String, Object> op = find(maps(c.tenant, "Operators"), "Code", str(body, "OperatorCode"));
        long grant = longOf(body, "PosGrant");
        double rate = num(body, "DiscountRate");
        String message = "";
        // A DiscountRate below the granter's DiscountLimit is refused: a limit of 80 allows 85 and
        // refuses 70.
        if (op == null) message = "授权人不存在";
        else if (!str(body, "Password").equals(str(op, "Password"))) message = "授权人密码错误";
        else if ("N".equalsIgnoreCase(str(op, "Status"))) message = "授权人已停用";
        else if ((longOf(op, "PosGrant") & grant) != grant) message = "授权人没有此项权限";
        else if (rate < num(op, "DiscountLimit")) message = "超出授权人的折扣权限";
        // Every attempt is logged in GrantLog, granted or refused, with its refusal message.
        list(state, "GrantLog").add(map("TenantCode", str(c.tenant, "TenantCode"), "OperatorCode", str(body, "OperatorCode"),
                "PosGrant", grant, "DiscountRate", rate, "Granted", message.isEmpty(), "Message", message, "Time", StubServers.now()));
        return message.isEmpty() ? ok() : fail(message);
    }

    // ---------------------------------------------------------------- members

    private Map<String, Object> member(Ctx c, Map<String, Object> body) {
        // HexMemberId is parsed as hex: 1a finds Id 26.
        return find(maps(c.tenant, "Members"), "Id", parseHex(str(body, "HexMemberId")));
    }

    private Object memberGet(Ctx c, Map<String, Object> body) {
        // The code is tried as member Code, then as Phone, then as CardNo ignoring case. The first
        // that matches wins, and the loop only takes a card match while no member has been found.
        String code = str(body, "MemberCode");
        Map<String, Object> m = find(maps(c.tenant, "Members"), "Code", code);
        if (m == null && !code.isEmpty()) m = find(maps(c.tenant, "Members"), "Phone", code);
        for (Map<String, Object> e : maps(c.tenant, "Members")) {
            String card = str(e, "CardNo");
            if (m == null && !card.isEmpty() && card.equalsIgnoreCase(code)) m = e;
        }
        if (m == null) return fail("会员" + code + "不存在");
        Map<String, Object> cat = find(maps(c.tenant, "MemberCategories"), "Id", longOf(m, "MemberCategoryId"));
        Map<String, Object> member = copyOf(m);
        // The password is not sent back; HasPassword tells the app whether memberpaycheck will ask
        // for one.
        member.remove("Password");
        member.put("HasPassword", !str(m, "Password").isEmpty());
        return ok("Member", member, "MemberCategory", cat);
    }

    private Object memberUpdate(Ctx c, Map<String, Object> body) {
        Map<String, Object> in = obj(body, "Member");
        String code = str(in, "Code");
        if (code.isEmpty()) return fail("会员号不能为空");
        // The category must exist in this tenant before anything is stored.
        if (find(maps(c.tenant, "MemberCategories"), "Id", longOf(in, "MemberCategoryId")) == null) return fail("会员类别不存在");
        Map<String, Object> same = find(maps(c.tenant, "Members"), "Code", code);
        Map<String, Object> m;
        // Id 0 creates a member with no score, no balance and an empty password, and any other Id
        // updates that member. Either way, Code must be unique in the tenant, the member being
        // edited excepted.
        if (longOf(in, "Id") == 0) {
            if (same != null) return fail("会员号" + code + "已存在");
            m = map("Id", nextId(c.tenant, "Members"), "RemainScore", 0L, "SavingRemainAmt", 0.0, "Password", "");
            list(c.tenant, "Members").add(m);
        } else {
            m = find(maps(c.tenant, "Members"), "Id", longOf(in, "Id"));
            if (m == null) return fail("会员不存在");
            if (same != null && same != m) return fail("会员号" + code + "已存在");
        }
        // Only these fields are taken from the app. Balance, score and password change only
        // through saving, bills and the password call.
        for (String k : new String[]{"Code", "Name", "MemberCategoryId", "Sex", "Birthday", "Phone", "Email", "AccountScore", "Status"}) {
            if (in.containsKey(k)) m.put(k, in.get(k));
        }
        return ok("MemberId", m.get("Id"));
    }

    private Object memberSaving(Ctx c, Map<String, Object> body) {
        Map<String, Object> m = member(c, body);
        if (m == null) return fail("会员不存在");
        Map<String, Object> cat = find(maps(c.tenant, "MemberCategories"), "Id", longOf(m, "MemberCategoryId"));
        // Status 0 is the only state that may save, and the category must allow saving (IsSaving
        // Y).
        if (!"0".equals(str(m, "Status"))) return fail("该会员已停用或挂失");
        if (!"Y".equals(str(cat, "IsSaving"))) return fail("该会员类别不允许储值");
        Map<String, Object> payment = find(maps(c.tenant, "Payments"), "Id", longOf(body, "PaymentId"));
        if (payment == null) return fail("付款方式不存在");
        // SavingRemainAmt in the body is the amount added, and RealAmount is what was paid. With
        // balance 100, add 120 and real 100, the balance becomes 220 and 20 is recorded as gift. A
        // negative add is allowed while the balance stays at 0 or above.
        double real = num(body, "RealAmount");
        double add = num(body, "SavingRemainAmt");
        double balance = round2(num(m, "SavingRemainAmt") + add);
        if (balance < 0) return fail("充值之后将会导致储值余额为负数");
        m.put("SavingRemainAmt", balance);
        // Each saving is recorded for cashierreport, which totals RealAmount under its payment and
        // counts the gift part separately.
        list(c.tenant, "Savings").add(map("MemberId", m.get("Id"), "MemberCode", str(m, "Code"),
                "PaymentId", payment.get("Id"), "PaymentCode", str(payment, "Code"), "PaymentName", str(payment, "Name"),
                "PayCardNo", str(body, "PayCardNo"), "RealAmount", real, "GiftAmount", round2(add - real),
                "OperatorCode", str(c.operator, "Code"), "OperDate", StubServers.now()));
        return ok("SavingRemainAmt", balance);
    }

    private Object memberPayCheck(Ctx c, Map<String, Object> body) {
        Map<String, Object> m = member(c, body);
        if (m == null) return fail("会员不存在");
        if (!"0".equals(str(m, "Status"))) return fail("该会员已停用或挂失");
        // A member without a password passes with any Password. Nothing is deducted here;
        // billCommit takes the amount when the bill arrives.
        if (!str(m, "Password").isEmpty() && !str(m, "Password").equals(str(body, "Password"))) return fail("会员密码错误");
        // An equal balance and PayAmount passes: 50 against 50 is enough.
        if (num(m, "SavingRemainAmt") < num(body, "PayAmount")) return fail("会员储值余额不足");
        return ok("SavingRemainAmt", num(m, "SavingRemainAmt"));
    }

    private Object memberPassword(Ctx c, Map<String, Object> body) {
        Map<String, Object> m = member(c, body);
        if (m == null) return fail("会员不存在");
        // A member with no password must send an empty OldPass to set one.
        if (!str(m, "Password").equals(str(body, "OldPass"))) return fail("原密码错误");
        if (str(body, "NewPass").isEmpty()) return fail("密码不能为空");
        m.put("Password", str(body, "NewPass"));
        return ok();
    }

    // ---------------------------------------------------------------- bills

    private Object billCommit(Ctx c, Map<String, Object> body) {
        Map<String, Object> bill = obj(body, "Bill");
        // A BillNo and at least one SaleFlows line are required before anything is stored.
        String billNo = str(bill, "BillNo");
        if (billNo.isEmpty()) return fail("单号不能为空");
        if (maps(bill, "SaleFlows").isEmpty()) return fail("单据没有商品明细");
        // A retried commit of a kept BillNo changes nothing (no new id, no second deduction) and
        // gets back the first OperDate.
        Map<String, Object> kept = find(maps(c.tenant, "Bills"), "BillNo", billNo);
        if (kept != null) return ok("OperDate", str(kept, "OperDate"));     // a repeated commit
        bill.put("OperDate", StubServers.now());
        // the server gives each bill its own id; the device's local id is kept beside it
        if (bill.containsKey("HexId")) bill.put("ClientHexId", bill.get("HexId"));
        // The BillId counter in state is shared by all tenants. Its new value in hex becomes the
        // bill's HexId: 26 gives 1a.
        Map<String, Object> counters = obj(state, "Counters");
        counters.put("BillId", longOf(counters, "BillId") + 1);
        bill.put("HexId", Long.toHexString(longOf(counters, "BillId")));
        // SaleStatus 0 is the default; a bill that a return points at is set to 1.
        if (!bill.containsKey("SaleStatus")) bill.put("SaleStatus", 0L);
        bill.put("CommitOperatorCode", str(c.operator, "Code"));
        // a return bill marks its source bill as refunded
        Map<String, Object> source = sourceOf(c, bill);
        // Only a SaleWay 1 bill counts as a return here; sourceOf finds its source by server HexId
        // or by BillNo.
        if (longOf(bill, "SaleWay") == 1 && source != null) source.put("SaleStatus", 1L);
        // stored-value payments change the member's balance
        Map<String, Object> m = find(maps(c.tenant, "Members"), "Id", parseHex(str(bill, "HexMemberId")));
        // Each SAV payment subtracts PayAmt from the member found by HexMemberId: a balance of 50
        // and a PayAmt of 20 leave 30, and a negative PayAmt adds back. No balance check is made
        // here; memberpaycheck is where a shortfall is refused.
        for (Map<String, Object> pay : maps(bill, "PayFlows")) {
            if ("SAV".equals(str(pay, "PaymentCode")) && m != null) {
                m.put("SavingRemainAmt", round2(num(m, "SavingRemainAmt") - num(pay, "PayAmt")));
            }
        }
        if (m != null) {
            // The bill keeps the member's balance and score as they stand after this commit.
            bill.put("SavingRemainAmt", m.get("SavingRemainAmt"));
            bill.put("RemainScore", m.get("RemainScore"));
        }
        // The bill map from the request body is what gets stored, so it carries every field the
        // app sent.
        list(c.tenant, "Bills").add(bill);
        return ok("OperDate", str(bill, "OperDate"));
    }

    private Map<String, Object> sourceOf(Ctx c, Map<String, Object> bill) {
        // HexSourceBillId is compared with the server-given HexId ignoring case, and SourceBillNo
        // with BillNo; the first bill in stored order that matches either wins. The bill itself is
        // skipped, which matters once it is stored, as in billQuery's scan.
        String hex = str(bill, "HexSourceBillId");
        for (Map<String, Object> b : maps(c.tenant, "Bills")) {
            if (b == bill) continue;
            if (!hex.isEmpty() && hex.equalsIgnoreCase(str(b, "HexId"))) return b;
            if (!str(bill, "SourceBillNo").isEmpty() && str(bill, "SourceBillNo").equals(str(b, "BillNo"))) return b;
        }
        return null;
    }

    private Object billMasters(Ctx c, Map<String, Object> body) {
        // BillNo matches as a substring, so 0007 finds every bill number containing it. An empty
        // BillNo, BeginDate or EndDate sets no limit.
        String no = str(body, "BillNo");
        String begin = str(body, "BeginDate"), end = str(body, "EndDate");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> b : maps(c.tenant, "Bills")) {
            String date = str(b, "OperDate");
            if (!no.isEmpty() && !str(b, "BillNo").contains(no)) continue;
            // Dates compare as text. Given that OperDate begins with the date, an EndDate of a
            // date alone sorts before every time on that day, and so leaves that day out.
            if (!begin.isEmpty() && date.compareTo(begin) < 0) continue;
            if (!end.isEmpty() && date.compareTo(end) > 0) continue;
            found.add(map("BillNo", str(b, "BillNo"), "OperDate", date, "SaleStatus", longOf(b, "SaleStatus"),
                    "OperatorCode", str(b, "OperatorCode"), "SaleMoney", num(b, "SaleMoney")));
        }
        // Bills are stored in commit order, so reversing lists the newest first.
        Collections.reverse(found);
        return ok("Bills", found);
    }

    private Object billQuery(Ctx c, Map<String, Object> body) {
        Map<String, Object> kept = find(maps(c.tenant, "Bills"), "BillNo", str(body, "BillNo"));
        if (kept == null) return fail("单据" + str(body, "BillNo") + "不存在");
        Map<String, Object> bill = copyOf(kept);
        // Fields that a kept bill may lack get defaults, so the app finds them in every answer.
        if (!bill.containsKey("RemainScore")) bill.put("RemainScore", 0L);
        if (!bill.containsKey("CustNum")) bill.put("CustNum", 0L);
        if (str(bill, "HexMemberId").isEmpty()) bill.put("HexMemberId", "0");     // a bill without a member: member id 0
        Map<String, Object> m = find(maps(c.tenant, "Members"), "Id", parseHex(str(bill, "HexMemberId")));
        if (m != null) {
            // A member's bill also carries its category name and its DiscountRate, read as a whole
            // number.
            Map<String, Object> cat = find(maps(c.tenant, "MemberCategories"), "Id", longOf(m, "MemberCategoryId"));
            bill.put("MemberCategoryName", str(cat, "Name"));
            bill.put("DiscountRate", longOf(cat, "DiscountRate"));
        }
        // returns made against this bill: per-line returned quantities and the return records
        List<Object> returns = new ArrayList<>();
        Map<String, Double> returned = new LinkedHashMap<>();
        // Every return bill whose source is this bill adds its lines. Returned quantity is summed
        // per line HexId as an absolute value, so returns of Qty -1 and -2 against line a1 give
        // ReturnQty 3. Each returned line also becomes one ReturnBillInfos record.
        for (Map<String, Object> b : maps(c.tenant, "Bills")) {
            if (longOf(b, "SaleWay") != 1 || sourceOf(c, b) != kept) continue;
            for (Map<String, Object> f : maps(b, "SaleFlows")) {
                double qty = Math.abs(num(f, "Qty"));
                String line = str(f, "HexId");
                returned.put(line, (returned.containsKey(line) ? returned.get(line) : 0) + qty);
                returns.add(map("Amt", Math.abs(num(f, "Amount")), "ItemName", str(f, "ItemName"), "OperCode", str(b, "OperatorCode"),
                        "OperDate", str(b, "OperDate"), "Qty", qty, "Reason", str(b, "ReturnReason")));
            }
        }
        // a set meal's items come back as rows of their own after it (ItemSaleType 2, with its Flag), as the app reads them
        List<Object> rows = new ArrayList<>();
        // Each line is followed by its PackageDetails rows and then loses that list, so a set meal
        // of two items sends three consecutive rows.
        for (Map<String, Object> f : maps(bill, "SaleFlows")) {
            rows.add(f);
            rows.addAll(maps(f, "PackageDetails"));
            f.remove("PackageDetails");
        }
        bill.put("SaleFlows", rows);
        // ReturnQty goes on every row, package items included, matched by HexId; a line never
        // returned gets 0.0.
        for (Map<String, Object> f : maps(bill, "SaleFlows")) {
            Double r = returned.get(str(f, "HexId"));
            f.put("ReturnQty", r == null ? 0.0 : r);
        }
        bill.put("ReturnBillInfos", returns);
        return ok("Bill", bill);
    }

    // ---------------------------------------------------------------- cashier report

    private static long time(String text, boolean end) {
        // Accepts a date with a time to the second or to the minute, or a date alone, with T or a
        // space between. Leniency off rejects out-of-range fields, and the whole text must be used
        // up, otherwise the next layout is tried.
        String t = text.trim().replace('T', ' ');
        String[] patterns = {"yyyy-MM-dd H:m:s", "yyyy-MM-dd H:m", "yyyy-MM-dd"};
        // With end set, the moment moves to the last millisecond of the unit given: 10:30 as an
        // end becomes 10:30:59.999, and a bare date becomes 23:59:59.999 of that day.
        long[] span = {999, 59999, 86399999};
        for (int i = 0; i < patterns.length; i++) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(patterns[i]);
                f.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = f.parse(t, pos);
                // parse with a ParsePosition returns null rather than throwing on a mismatch; the
                // catch covers other runtime errors.
                if (d != null && pos.getIndex() == t.length()) return d.getTime() + (end ? span[i] : 0);
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        // When no layout fits, cashierReport turns this into a time-format failure for its own
        // bounds.
        throw new IllegalArgumentException("bad time: " + text);
    }

    private Object cashierReport(Ctx c, Map<String, Object> body) {
        long begin, end;
        try {
            begin = time(str(body, "BeginTime"), false);
            end = time(str(body, "EndTime"), true);
        } catch (IllegalArgumentException e) {
            return fail("时间格式不正确");
        }
        // Only bills and savings whose OperatorCode is the logged-in operator's count (for bills,
        // not the CommitOperatorCode that billCommit adds), within the inclusive range.
        String cashier = str(c.operator, "Code");
        // PaymentCode -> {PaymentCode, PaymentName, "SaleWay/PayFlag" -> {SaleWay, PayFlag, Count, Amount}}
        Map<String, Map<String, Object>> pays = new LinkedHashMap<>();
        // odd sums payments with PayFlag 1, discount sums the DiscountAmt of bills that have one,
        // and gift sums the gift part of savings, each with a count.
        double odd = 0, discount = 0, gift = 0;
        int oddCount = 0, discountCount = 0, giftCount = 0;
        String first = null, last = null;
        for (Map<String, Object> b : maps(c.tenant, "Bills")) {
            String date = str(b, "OperDate");
            // Each stored OperDate is parsed by the same time function, so it must fit one of its
            // layouts.
            long at = time(date, false);
            if (at < begin || at > end || !cashier.equals(str(b, "OperatorCode"))) continue;
            // FirstTime and EndTime report the earliest and latest entries counted, compared as
            // text; with no entries they echo the requested bounds.
            if (first == null || date.compareTo(first) < 0) first = date;
            if (last == null || date.compareTo(last) > 0) last = date;
            long saleWay = longOf(b, "SaleWay");
            for (Map<String, Object> p : maps(b, "PayFlows")) {
                // Amounts enter as absolute values, so returns add to their own SaleWay totals
                // instead of cancelling sales.
                total(pays, str(p, "PaymentCode"), str(p, "PaymentName"), saleWay, longOf(p, "PayFlag"), Math.abs(num(p, "PayAmt")));
                if (longOf(p, "PayFlag") == 1) {
                    odd += Math.abs(num(p, "PayAmt"));
                    oddCount++;
                }
            }
            if (num(b, "DiscountAmt") != 0) {
                discount += Math.abs(num(b, "DiscountAmt"));
                discountCount++;
            }
        }
        for (Map<String, Object> s : maps(c.tenant, "Savings")) {
            String date = str(s, "OperDate");
            long at = time(date, false);
            if (at < begin || at > end || !cashier.equals(str(s, "OperatorCode"))) continue;
            if (first == null || date.compareTo(first) < 0) first = date;
            if (last == null || date.compareTo(last) > 0) last = date;
            // Savings count as SaleWay 3 with PayFlag 0, at the RealAmount paid, not the amount
            // including the gift.
            total(pays, str(s, "PaymentCode"), str(s, "PaymentName"), 3, 0, num(s, "RealAmount"));
            if (num(s, "GiftAmount") != 0) {
                gift += num(s, "GiftAmount");
                giftCount++;
            }
        }
        List<Object> summeries = new ArrayList<>();
        for (Map<String, Object> p : pays.values()) {
            summeries.add(map("PaymentCode", p.get("PaymentCode"), "PaymentName", p.get("PaymentName"),
                    "Totals", new ArrayList<Object>(obj(p, "Totals").values())));
        }
        List<Object> summery = new ArrayList<>();
        // SaleSummery has one entry per kind that occurred: SaleType 0 for gifts, 1 for PayFlag-1
        // payments, 2 for discounts; a kind with no entries is left out.
        if (giftCount > 0) summery.add(map("SaleType", 0L, "Amount", round2(gift), "Count", (long) giftCount));
        if (oddCount > 0) summery.add(map("SaleType", 1L, "Amount", round2(odd), "Count", (long) oddCount));
        if (discountCount > 0) summery.add(map("SaleType", 2L, "Amount", round2(discount), "Count", (long) discountCount));
        Map<String, Object> branch = obj(c.tenant, "Branch");
        return ok("Report", map("BranchCode", str(branch, "BranchCode"), "BranchName", str(branch, "BranchName"),
                "CashierCode", cashier, "CashierName", str(c.operator, "Name"), "ReportDate", StubServers.now(),
                "FirstTime", first == null ? str(body, "BeginTime") : first, "EndTime", last == null ? str(body, "EndTime") : last,
                "Summeries", summeries, "SaleSummery", summery));
    }

    private static void total(Map<String, Map<String, Object>> pays, String code, String name, long saleWay, long payFlag, double amount) {
        // Payments are grouped by PaymentCode in first-seen order, keeping the first name seen;
        // inside each, totals are grouped by SaleWay/PayFlag. Two payments of 10 and 5.5 under
        // SaleWay 0 and PayFlag 0 give key 0/0 with Count 2 and Amount 15.5, rounded by round2
        // after each add.
        Map<String, Object> p = pays.get(code);
        if (p == null) {
            p = map("PaymentCode", code, "PaymentName", name);
            pays.put(code, p);
        }
        Map<String, Object> totals = obj(p, "Totals");
        String key = saleWay + "/" + payFlag;
        Map<String, Object> t = (Map<String, Object>) totals.get(key);
        if (t == null) {
            t = map("SaleWay", saleWay, "PayFlag", payFlag, "Count", 0L, "Amount", 0.0);
            totals.put(key, t);
        }
        t.put("Count", longOf(t, "Count") + 1);
        t.put("Amount", round2(num(t, "Amount") + amount));
    }

    // ---------------------------------------------------------------- suggestions (feedback)

    private Object suggestPage(Ctx c) {
        List<Object> page = new ArrayList<>();
        // The whole list goes out as one page, newest first, with its size as both PageSize and
        // TotalCount. ObjectData is JSON text written by Json.write, not a nested object.
        for (Map<String, Object> s : maps(c.tenant, "Suggestions")) {
            page.add(map("Id", str(s, "Id"), "Title", str(s, "Title"), "OperDate", str(s, "OperDate"), "SuggestType", str(s, "SuggestType")));
        }
        Collections.reverse(page);
        return ok("ObjectData", Json.write(map("PageIndex", 0L, "PageSize", (long) page.size(), "TotalCount", (long) page.size(), "PageList", page)));
    }

    private Object suggestCreate(Ctx c, Map<String, Object> body) {
        String content = str(body, "Content");
        List<Object> images = new ArrayList<>();
        // Each non-null image string is stored under a running name, the store's size plus one, so
        // the first is 1.png. The SourceUrl points at HostName, whose suggest/images/ paths handle
        // serves.
        for (Object b64 : list(body, "Base64ImageBytesArray")) {
            if (b64 == null) continue;
            Map<String, Object> store = obj(state, "Images");
            String name = (store.size() + 1) + ".png";
            store.put(name, b64.toString());
            images.add(map("SourceUrl", "http://" + str(obj(state, "Platform"), "HostName") + "/suggest/images/" + name));
        }
        // Images are stored before this check, and the check fails only when there is neither text
        // nor an image.
        if (content.isEmpty() && images.isEmpty()) return fail("反馈内容不能为空");
        // OperDate here has a T between date and time.
        String date = StubServers.now().replace(' ', 'T');
        Map<String, Object> s = find(maps(c.tenant, "Suggestions"), "Id", str(body, "Id"));
        // An empty or unknown Id starts a new suggestion with the tenant's next id, while a found
        // Id gets a reply appended. Without a Title, the first 20 characters of the content serve:
        // 30 characters of content give a 20-character title.
        if (s == null || str(body, "Id").isEmpty()) {
            String title = str(body, "Title");
            if (title.isEmpty()) title = content.length() > 20 ? content.substring(0, 20) : content;
            s = map("Id", String.valueOf(nextId(c.tenant, "Suggestions")), "Title", title, "OperDate", date,
                    "SuggestType", str(body, "SuggestType"), "Contacts", str(body, "Contacts"), "Phone", str(body, "Phone"),
                    "OperatorCode", str(c.operator, "Code"));
            list(c.tenant, "Suggestions").add(s);
        }
        Map<String, Object> detail = obj(body, "detail");
        // Every call adds exactly one detail; ContentType defaults to 1 when the detail object
        // lacks it.
        list(s, "Details").add(map("Content", content, "OperDate", date,
                "ContentType", detail.containsKey("ContentType") ? str(detail, "ContentType") : "1", "Images", images));
        return ok("Id", str(s, "Id"));
    }
}

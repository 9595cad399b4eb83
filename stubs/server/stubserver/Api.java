// Stand-in for the app's server, which cannot be had here: its state (loaded from
// stubs/server/seed.json) and the answer to every AppURL call, computed from the request and that
// state. Callers hold the lock on this object.
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import okhttp3.HttpUrl;

/**
 * Serves every AppURL path from in-memory JSON state. Handlers read and change the seed's arrays
 * in place, so registrations, tasks, orders and points last only as long as this object.
 */
class Api {
    /**
     * The one format for stored times. Its zero-padded fields let the code compare times as
     * strings and cut a "yyyy-MM" month with substring(0, 7).
     */
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses request times. Month, day, hour, minute and second may be one or two digits, but all
     * six fields must be present.
     */
    static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");
    /**
     * identifyCode accepts a request only when its sign equals md5 of the timestamp followed by
     * this string.
     */
    static final String SALT = "YOUR_SIGN_SALT";
    /**
     * Five minutes in milliseconds: how long a sent code stays usable.
     */
    static final long CODE_MS = 5 * 60 * 1000;
    /**
     * Per-category amount keys of a bill. Each service carries one of these names in its "bill"
     * field, copied from its top-level node by index().
     */
    static final String[] KEYS = {"bCleaning", "bCloak", "bCooking", "bCare", "bOut", "bElectrical", "bFurniture", "bService"};
    /**
     * Task status names, indexed by status 1 to 7; index 0 is unused. Bills count status 5 and up,
     * evaluate() needs 6 and sets 7, and saveTask refuses edits from 3 on.
     */
    static final String[] JS = {"", "待受理", "已受理", "已派单", "服务中", "已完工", "待评价", "已评价"};
    /**
     * Paths that need a session. A path in neither this set nor call's first switch makes call
     * return null.
     */
    static final Set<String> LOGGED_IN = new HashSet<>(Arrays.asList("/user/changePhone", "/butler/has", "/butler/check",
            "/user/upLoadInfo", "/version/check", "/contract/get", "/job/new", "/job/update", "/job/detail", "/job/list", "/bill/now",
            "/bill/historyCost", "/bill/orderHistory", "/order/list", "/feidou/total", "/feidou/flow", "/pay/wxpay",
            "/pay/wxpayGoods", "/pay/alipay", "/pay/alipayGoods", "/group/list", "/group/new", "/assistant/detail"));

    /**
     * Gives base(), the prefix of every image, download and group page URL built here.
     */
    final StubServer srv;
    final JSONObject seed;
    /**
     * These are the seed's own arrays, not copies, so adding to them (users, families, tasks,
     * orders, feidou, groups) changes the state that later calls read.
     */
    final JSONArray users, families, staff, tasks, orders, feidou, groups, menus, contracts, templates;
    /**
     * Every service node by sId: top, second and third level alike, filled by the constructor.
     */
    final Map<Integer, JSONObject> svc = new HashMap<>();
    /**
     * Pending SMS code per phone. useCode removes only the time entry, so a used code stays here
     * but can no longer pass.
     */
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Long> codeTimes = new HashMap<>();
    /**
     * Session token to user id. Entries are only added.
     */
    final Map<String, Integer> sessions = new HashMap<>();
    /**
     * billIds and billKeys map "fid/yyyy-MM" to a numeric bill id and back. billId() fills both
     * together.
     */
    final Map<String, Integer> billIds = new HashMap<>();
    final Map<Integer, String> billKeys = new HashMap<>();
    final Random rnd = new Random();
    /**
     * Cookies from the last startSession, for the caller to send. Nothing in this class clears
     * them.
     */
    String[] setCookies;
    /**
     * Source of job-menu ids. It is pre-incremented, so the first id handed out is 1001.
     */
    int jmSeq = 1000;

    /**
     * Loads the seed and derives computed fields. The order matters: services are indexed first
     * because tasks read sUnit from svc, and tasks and contracts get their times before orders are
     * priced through bill().
     */
    Api(StubServer srv) throws IOException {
        this.srv = srv;
        // The path is relative to the working directory.
        seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        users = seed.getJSONArray("users");
        families = seed.getJSONArray("families");
        staff = seed.getJSONArray("staff");
        tasks = seed.getJSONArray("tasks");
        orders = seed.getJSONArray("orders");
        feidou = seed.getJSONArray("feidou");
        groups = seed.getJSONArray("groups");
        menus = seed.getJSONArray("menus");
        contracts = seed.getJSONArray("contracts");
        templates = seed.getJSONArray("groupTemplates");
        // Top-level nodes get sParent 0. saveTask relies on this to refuse ordering a top-level
        // service.
        for (JSONObject top : list(seed.getJSONArray("services"))) {
            top.put("sParent", 0);
            svc.put(top.getIntValue("sId"), top);
            for (JSONObject s : list(top.getJSONArray("subService"))) {
                index(s, top, 0, top);
                for (JSONObject t : list(s.getJSONArray("subService"))) {
                    // Third-level nodes inherit the sC and sCu flags of their second-level parent
                    // unless they set their own. saveTask checks both flags.
                    t.putIfAbsent("sC", s.get("sC"));
                    t.putIfAbsent("sCu", s.get("sCu"));
                    // For a third-level node the grandparent is the top id, so a non-zero
                    // sGrantparents marks the third level, which historyCost uses to prefix the
                    // parent name.
                    index(t, s, top.getIntValue("sId"), top);
                }
            }
        }
        for (JSONObject t : list(tasks)) {
            t.put("jStarttime", at(t.getString("start")));
            // A task without "end" gets an empty end time.
            t.put("jEndtime", t.containsKey("end") ? at(t.getString("end")) : "");
            t.put("jUnit", svc.get(t.getIntValue("serviceId")).getString("sUnit"));
            // number() reads jStarttime and jId, so it must run after jStarttime is set.
            t.put("jNumber", number(t));
            for (JSONObject m : list(t.getJSONArray("jobMenu"))) m.put("jmId", ++jmSeq);
        }
        for (JSONObject c : list(contracts)) {
            c.put("cStarttime", at(c.getString("start")));
            // The end is start plus the given months minus one day, at 23:59:59. For example, a
            // one-month contract starting on the 15th ends on the 14th of the next month.
            LocalDate s = LocalDate.parse(c.getString("cStarttime").substring(0, 10));
            c.put("cEndtime", s.plusMonths(c.getIntValue("months")).minusDays(1) + " 23:59:59");
        }
        for (JSONObject f : list(feidou)) f.put("ffCreateTime", at(f.getString("at")));
        for (JSONObject v : list(seed.getJSONArray("versions"))) v.put("vsTime", at(v.getString("at")));
        for (JSONObject g : list(templates)) {
            // Templates keep only the yyyy-MM-dd part, which gtStatus compares with today's date
            // string.
            g.put("startDate", at(g.getString("start")).substring(0, 10));
            g.put("endDate", at(g.getString("end")).substring(0, 10));
        }
        for (JSONObject o : list(orders)) {
            // "M<offset>" plus "/1" asks at() for the first day of that month. substring(0, 7)
            // then keeps yyyy-MM.
            String month = at(o.getString("month") + "/1").substring(0, 7);
            int fid = o.getIntValue("familyId");
            JSONObject b = bill(fid, month);
            o.put("bId", billId(fid, month));
            o.put("oPaidTime", at(o.getString("at")));
            // A materials order carries the month's bGoods. A service order carries the total less
            // its points at 0.01 each: a total of 200.00 with oFeidou 500 gives 195.00.
            o.put("oAmount", o.getString("type").equals("物料费") ? b.getDoubleValue("bGoods")
                    : r2(b.getDoubleValue("total") - o.getIntValue("oFeidou") * 0.01));
        }
    }

    /**
     * Links a second- or third-level node to its parent, its grandparent (0 at the second level)
     * and its top node, copies the top's bill key and registers the node in svc.
     */
    private void index(JSONObject s, JSONObject parent, int grand, JSONObject top) {
        s.put("sParent", parent.getIntValue("sId"));
        s.put("sParentName", parent.getString("sName"));
        s.put("sGrantparents", grand);
        s.put("topId", top.getIntValue("sId"));
        s.put("bill", top.getString("bill"));
        svc.put(s.getIntValue("sId"), s);
    }

    /**
     * Returns the response envelope, or null when the path is unknown. Public paths are handled
     * first. Every later path needs the JSESSIONID session and gets the session's family.
     */
    JSONObject call(String path, HttpUrl url, JSONObject b, String cookie) {
        switch (path) {
            case "/user/login": return login(url.queryParameter("code"), b);
            case "/user/regist": return regist(url.queryParameter("code"), b);
            case "/user/resetPwd": return resetPwd(url.queryParameter("code"), b);
            case "/user/identifyCode":
                return identifyCode(url.queryParameter("phone"), url.queryParameter("timestamp"), url.queryParameter("sign"));
            case "/service/all": return ok("成功", serviceTree());
            case "/menu/list": return menu(url.queryParameter("category"));
        }
        if (!LOGGED_IN.contains(path)) return null;
        JSONObject u = user(cookie);
        if (u == null) return err(1, "未登录");
        // The family is taken from the session user's familyId and is assumed to exist.
        JSONObject f = find(families, "fId", u.getIntValue("familyId"));
        int fid = f.getIntValue("fId");
        // A familyId query parameter, when present, must equal the session family. Handlers below
        // still use the session family, not the parameter.
        if (url.queryParameter("familyId") != null && qi(url, "familyId") != fid) return err(1, "无权访问该家庭的数据");
        switch (path) {
            case "/user/changePhone": return changePhone(u, url.queryParameter("phone"), url.queryParameter("code"));
            case "/butler/has": return hasButler(f);
            case "/butler/check": return checkButler(f, qi(url, "uId"));
            case "/user/upLoadInfo": return upLoadInfo(u, f, b);
            case "/version/check": return checkUpdate(qi(url, "vsMode"), qi(url, "vsType"));
            case "/assistant/detail": return assistant(url.queryParameter("uId"));
            case "/contract/get": return agreement(f);
            case "/job/new": return saveTask(f, null, b);
            case "/job/detail": return jobDetail(f, qi(url, "jobId"));
            case "/job/list": {
                JSONArray out = new JSONArray();
                // A missing month becomes "", and startsWith("") matches every task of the family,
                // so the list then spans all months.
                for (JSONObject t : monthTasks(fid, nz(url.queryParameter("month")))) {
                    JSONArray menu = new JSONArray();
                    for (JSONObject m : list(t.getJSONArray("jobMenu")))
                        menu.add(o("jmId", m.get("jmId"), "jmFlag", m.get("jmFlag"), "menu", menuItem(find(menus, "mId", m.getIntValue("menuId")))));
                    out.add(o("jId", t.get("jId"), "familyId", fid, "jStarttime", t.get("jStarttime"), "jEndtime", t.get("jEndtime"),
                            "jobStatus", o("jsId", t.get("status"), "jsName", JS[t.getIntValue("status")]),
                            "service", brief(svc.get(t.getIntValue("serviceId"))), "jobMenu", menu));
                }
                return ok("成功", out);
            }
            case "/job/update": {
                JSONObject t = find(tasks, "jId", b.getIntValue("jId"));
                if (t == null || t.getIntValue("familyId") != fid) return err(1, "任务不存在");
                // A body with jStatus is treated as an evaluation. Otherwise it is an edit through
                // saveTask.
                return b.containsKey("jStatus") ? evaluate(t, b) : saveTask(f, t, b);
            }
            case "/bill/now": return costNow(fid);
            case "/bill/orderHistory": {
                String m = url.queryParameter("month");
                // The month must be yyyy-MM. The bill is returned as computed, without the bId
                // that costNow adds.
                return m == null || !m.matches("\\d{4}-\\d{2}") ? err(1, "月份格式有误") : ok("成功", bill(fid, m));
            }
            case "/bill/historyCost": return historyCost(fid, url.queryParameter("month"));
            case "/order/list": return payList(fid, qi(url, "size"), qi(url, "page"));
            case "/feidou/total": return ok("成功", o("feidouTotal", points(fid)));
            case "/feidou/flow": {
                JSONArray out = new JSONArray();
                // Newest first. Entries with the same time keep later-added ones ahead.
                for (JSONObject x : sorted(of(feidou, fid), "ffCreateTime"))
                    out.add(pick(x, "ffType", "ffItems", "ffOrdersNum", "ffCreateTime", "ffAmount"));
                return ok("成功", out);
            }
            // The two flags pick materials fee versus service fee and WeChat versus Alipay.
            case "/pay/wxpay": return pay(fid, b, false, true);
            case "/pay/wxpayGoods": return pay(fid, b, true, true);
            case "/pay/alipay": return pay(fid, b, false, false);
            case "/pay/alipayGoods": return pay(fid, b, true, false);
            case "/group/list": return groupList(qi(url, "storeId"));
            case "/group/new": return newGroup(f, b);
        }
        return null;
    }

    // ---- accounts and sessions ----

    JSONObject user(String cookie) {
        if (cookie == null) return null;
        // Scans each cookie pair. A JSESSIONID with an unknown token is skipped, so a later
        // JSESSIONID pair in the same header can still match.
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1]))
                return find(users, "uId", sessions.get(kv[1]));
        }
        return null;
    }

    JSONObject startSession(JSONObject u, String msg) {
        // A 32-character uppercase hex token.
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(token, u.getIntValue("uId"));
        // The session cookie is HttpOnly. The uid cookie carries the user id in readable form.
        setCookies = new String[]{"JSESSIONID=" + token + "; Path=/; HttpOnly", "uid=" + u.getIntValue("uId") + "; Path=/"};
        JSONObject f = find(families, "fId", u.getIntValue("familyId"));
        // butlerId comes out as 0 when the family has no butler, because fastjson's getIntValue
        // gives 0 for a missing key.
        return ok(msg, o("uId", u.get("uId"), "uPic", img("u" + u.get("uId")), "udBirthday", u.get("udBirthday"),
                "uNickname", u.get("uNickname"), "uName", u.get("uName"), "cLevel", f.get("cLevel"), "uSex", u.get("uSex"),
                "storeId", f.get("storeId"), "uPhone", u.get("uPhone"), "uAccount", u.get("uAccount"), "familyId", f.get("fId"),
                "family", pick(f, "fId", "fCommunity", "fName"), "butlerId", f.getIntValue("butler"), "ad", ad()));
    }

    JSONObject ad() {
        JSONObject a = seed.getJSONObject("ad");
        if (a == null) return null;
        // The banner is cloned so that replacing bnPic with a full URL leaves the seed unchanged.
        // Without the clone, each login would prefix the URL again.
        JSONObject banner = (JSONObject) a.getJSONObject("banner").clone();
        banner.put("bnPic", img(banner.getString("bnPic")));
        return o("pic", img(a.getString("pic")), "banner", banner);
    }

    /**
     * Only roleId 1 accounts may log in. Without a code the password's md5 is compared; with a
     * code, the SMS code for the account is consumed instead.
     */
    JSONObject login(String code, JSONObject b) {
        String acc = b.getString("uAccount");
        if (b.getIntValue("roleId") != 1) return err(1, "账号类型有误");
        if (empty(acc)) return err(1, "请输入手机号");
        JSONObject u = find(users, "uAccount", acc);
        if (empty(code)) {
            // String.valueOf keeps md5 from being handed null when no password is sent.
            if (u == null || !md5(String.valueOf(b.getString("uPassword"))).equals(u.getString("uPassword")))
                return err(1, "账号或密码错误");
        } else {
            if (u == null) return err(1, "该手机号未注册");
            if (!useCode(acc, code)) return err(1, "验证码错误或已过期");
        }
        return startSession(u, "登录成功");
    }

    JSONObject regist(String code, JSONObject b) {
        // The account defaults to the phone number when none is given.
        String phone = b.getString("uPhone"), acc = empty(b.getString("uAccount")) ? phone : b.getString("uAccount");
        String pwd = b.getString("uPassword");
        if (!isPhone(phone)) return err(1, "请输入正确的手机号");
        if (find(users, "uAccount", acc) != null || find(users, "uPhone", phone) != null) return err(1, "该手机号已注册");
        if (pwd == null || pwd.length() < 6) return err(1, "密码长度不能少于6位");
        if (empty(b.getString("uName"))) return err(1, "请输入昵称");
        // The code is checked last, so a request that fails an earlier check does not use it up.
        if (!useCode(phone, code)) return err(1, "验证码错误或已过期");
        // New ids follow the current maximum. User ids start at 101 when none exceed 100, and
        // family ids start at 1.
        int fid = max(families, "fId", 0) + 1, uid = max(users, "uId", 100) + 1;
        // A new family is unsigned (cLevel 0), has no butler and belongs to store 1.
        families.add(o("fId", fid, "fCommunity", nz(b.getString("stCommunity")), "fName", nz(b.getString("fName")),
                "stArea", nz(b.getString("stArea")), "storeId", 1, "cLevel", 0, "butler", 0));
        JSONObject u = o("uId", uid, "roleId", 1, "uAccount", acc, "uPhone", phone, "uPassword", md5(pwd),
                "uName", b.getString("uName"), "uNickname", "", "uSex", -1, "udBirthday", "", "familyId", fid,
                "source", nz(b.getString("source")));
        users.add(u);
        // Registration logs the user in at once.
        return startSession(u, "注册成功");
    }

    JSONObject resetPwd(String code, JSONObject b) {
        JSONObject u = find(users, "uAccount", b.getString("uAccount"));
        String pwd = b.getString("uPassword");
        if (u == null) return err(1, "该手机号未注册");
        if (pwd == null || pwd.length() < 6) return err(1, "密码长度不能少于6位");
        // The code must have been sent to the user's stored phone, which can differ from the
        // account name given.
        if (!useCode(u.getString("uPhone"), code)) return err(1, "验证码错误或已过期");
        u.put("uPassword", md5(pwd));
        return ok("密码重置成功", null);
    }

    JSONObject identifyCode(String phone, String ts, String sign) {
        if (!isPhone(phone)) return err(1, "手机号格式不正确");
        // The sign must be md5 of the timestamp plus SALT. The timestamp itself is not checked for
        // age.
        if (empty(ts) || !md5(ts + SALT).equals(sign)) return err(1, "签名校验失败");
        // Always six digits: a random value of 42 becomes "000042".
        String code = String.format("%06d", rnd.nextInt(1000000));
        // A new request replaces any earlier code for the phone and restarts its five minutes.
        codes.put(phone, code);
        codeTimes.put(phone, System.currentTimeMillis());
        // The code is only printed to standard output.
        System.out.println("[SMS stand-in] " + phone + " 验证码：" + code);
        return ok("验证码已发送", null);
    }

    boolean useCode(String phone, String code) {
        Long t = codeTimes.get(phone);
        // Fails when no code is pending, no code is sent, the code differs, or more than CODE_MS
        // has passed. A wrong code does not use up the pending one.
        if (t == null || code == null || !code.equals(codes.get(phone)) || System.currentTimeMillis() - t > CODE_MS) return false;
        // Removing the time makes the code usable once.
        codeTimes.remove(phone);
        return true;
    }

    JSONObject changePhone(JSONObject u, String phone, String code) {
        if (!isPhone(phone)) return err(1, "请输入正确的手机号");
        if (phone.equals(u.getString("uPhone"))) return err(1, "新手机号与原手机号相同");
        // The new phone must be free both as a phone and as an account, because the lines below
        // use it for both.
        if (find(users, "uPhone", phone) != null || find(users, "uAccount", phone) != null) return err(1, "该手机号已被使用");
        if (!useCode(phone, code)) return err(1, "验证码错误或已过期");
        u.put("uPhone", phone);
        u.put("uAccount", phone);
        return ok("手机号更换成功", null);
    }

    JSONObject hasButler(JSONObject f) {
        // With a butler already set, this answers status 1 with that butler's id rather than a
        // list.
        if (f.getIntValue("butler") != 0) return env(1, "已有管家", o("uId", f.get("butler")));
        JSONArray out = new JSONArray();
        // Candidates are the staff with roleId 2.
        for (JSONObject s : list(staff))
            if (s.getIntValue("roleId") == 2) out.add(o("uId", s.get("uId"), "uProfilePic", img("p" + s.get("uId")), "uName", s.get("uName")));
        return ok("请选择管家", out);
    }

    JSONObject checkButler(JSONObject f, int uid) {
        JSONObject pick = null;
        for (JSONObject s : list(staff)) {
            if (s.getIntValue("roleId") != 2) continue;
            // With uid 0, the butler serving the fewest families wins. Because the test is
            // strictly smaller, the earlier staff entry wins a tie: butlers serving 2 and 1
            // families give the second. Any other uid must match a butler's id exactly.
            if (uid == 0 ? pick == null || of(families, "butler", s.getIntValue("uId")).size() < of(families, "butler", pick.getIntValue("uId")).size()
                    : s.getIntValue("uId") == uid) pick = s;
        }
        if (pick == null) return err(1, "该管家不存在");
        // This replaces any butler the family already has.
        f.put("butler", pick.getIntValue("uId"));
        return ok("管家选择成功", o("uId", pick.get("uId"), "uName", pick.get("uName")));
    }

    JSONObject upLoadInfo(JSONObject u, JSONObject f, JSONObject b) {
        // The body must name the session's own family and user.
        if (b.getIntValue("fId") != f.getIntValue("fId") || b.getIntValue("uId") != u.getIntValue("uId")) return err(1, "用户信息有误");
        if (empty(b.getString("uName"))) return err(1, "昵称不能为空");
        // The body's uName sets the nickname. The account's uName is left unchanged.
        u.put("uNickname", b.getString("uName"));
        if (b.containsKey("uSex")) u.put("uSex", b.getIntValue("uSex"));
        if (b.containsKey("fName")) f.put("fName", b.getString("fName"));
        if (b.containsKey("udBirthday")) u.put("udBirthday", b.getString("udBirthday"));
        return ok("保存成功", o("familyId", f.get("fId"), "uName", u.get("uNickname"), "udBirthday", u.get("udBirthday"),
                "fName", f.get("fName"), "uSex", u.get("uSex")));
    }

    JSONObject checkUpdate(int mode, int type) {
        JSONObject best = null;
        for (JSONObject v : list(seed.getJSONArray("versions")))
            if (v.getIntValue("vsMode") == mode && v.getIntValue("vsType") == type
                    && (best == null || v.getString("vsTime").compareTo(best.getString("vsTime")) > 0)) best = v;
        if (best == null) return err(1, "暂无版本信息");
        // The download URL is built from vsName under the server's /app path.
        return ok("成功", o("vsTime", best.get("vsTime"), "vsDownload", srv.base() + "/app/master-" + best.get("vsName") + ".apk",
                "vsRemark", best.get("vsRemark"), "vsName", best.get("vsName"), "vsMode", best.get("vsMode")));
    }

    JSONObject assistant(String id) {
        // A missing or non-numeric id answers "not found" instead of letting parseInt throw.
        JSONObject s = empty(id) || !id.matches("\\d+") ? null : find(staff, "uId", Integer.parseInt(id));
        if (s == null) return err(1, "该服务人员不存在");
        int uid = s.getIntValue("uId");
        JSONObject d = new JSONObject();
        // The details are copied into a new object so that removing "life" below leaves the seed's
        // ud intact.
        d.putAll(s.getJSONObject("ud"));
        int life = (Integer) d.remove("life");
        StringBuilder pics = new StringBuilder();
        // The life-photo count becomes that many comma-joined URLs: life 2 for uId 7 gives l7_1
        // and l7_2 image URLs.
        for (int i = 1; i <= life; i++) pics.append(i > 1 ? "," : "").append(img("l" + uid + "_" + i));
        JSONArray skills = new JSONArray();
        for (JSONObject k : list(s.getJSONArray("skills")))
            skills.add(o("skill", o("skName", k.get("skName")), "usLevel", k.get("usLevel"), "usStar", k.get("usStar")));
        d.putAll(o("user", o("uId", uid, "uName", s.get("uName"), "uPhone", s.get("uPhone"), "uSex", s.get("uSex"),
                        "roleId", s.get("roleId"), "store", seed.getJSONObject("store")),
                "uProfilePic", img("p" + uid), "udHealthPic", img("h" + uid), "udPromisePic", img("c" + uid),
                "udLifePic", pics.toString(), "skillInfo", skills));
        return ok("成功", d);
    }

    // ---- services, menu, tasks ----

    JSONArray serviceTree() {
        // Rebuilds the three-level tree from the seed with only the fields the client reads, and
        // turns picture names into URLs.
        JSONArray out = new JSONArray();
        for (JSONObject top : list(seed.getJSONArray("services"))) {
            JSONArray subs = new JSONArray();
            for (JSONObject s : list(top.getJSONArray("subService"))) {
                JSONObject c = pick(s, "sId", "sName", "sCu", "sC", "sParent", "sUnit", "sUnitPrice", "sMin");
                JSONArray third = new JSONArray();
                for (JSONObject t : list(s.getJSONArray("subService"))) third.add(pick(t, "sId", "sName", "sUnit", "sUnitPrice", "sMin"));
                // The id of the node above: ServiceDetailActivity orders a service without options under it (sParent 3 = cooking, with dishes).
                c.put("sIsparent", s.get("sParent"));
                c.put("sPic", img("s" + s.get("sId")));
                // subService appears only on nodes that have options.
                if (!third.isEmpty()) c.put("subService", third);
                subs.add(c);
            }
            out.add(o("sId", top.get("sId"), "sName", top.get("sName"), "sPic", img("s" + top.get("sId")), "subService", subs));
        }
        return out;
    }

    JSONObject menuItem(JSONObject m) {
        JSONObject r = pick(m, "mId", "mCategories", "mName", "mDescription");
        r.put("mPic", img("m" + m.get("mId")));
        return r;
    }

    JSONObject menu(String category) {
        JSONArray out = new JSONArray();
        // Plain string equality, so a missing category matches nothing and the list is empty.
        for (JSONObject m : list(menus)) if (m.getString("mCategories").equals(category)) out.add(menuItem(m));
        return ok("成功", out);
    }

    /**
     * Creates a task when t is null, otherwise edits t. Both paths share the time, amount and dish
     * checks below.
     */
    JSONObject saveTask(JSONObject f, JSONObject t, JSONObject b) {
        JSONObject s;
        if (t == null) {
            s = svc.get(b.getIntValue("serviceId"));
            if (b.getIntValue("familyId") != f.getIntValue("fId")) return err(1, "家庭信息有误");
            // sParent 0 marks a top-level node. A node with its own options cannot be ordered
            // directly either.
            if (s == null || s.getIntValue("sParent") == 0 || !list(s.getJSONArray("subService")).isEmpty()) return err(1, "请选择服务内容");
            if (s.getIntValue("sC") == 0) return err(1, "该服务暂未开放");
            // A service whose sCu is not 1 needs a signed family (cLevel other than 0).
            if (s.getIntValue("sCu") != 1 && f.getIntValue("cLevel") == 0) return err(1, "该服务仅对签约家庭开放");
        } else {
            // From status 3 on the task can no longer change. An edit keeps the task's service
            // whatever the body says.
            if (t.getIntValue("status") >= 3) return err(1, "任务已派单，无法修改");
            s = svc.get(t.getIntValue("serviceId"));
        }
        LocalDateTime st = time(b.getString("jStarttime")), en = time(b.getString("jEndtime"));
        if (st == null) return err(1, "请选择开始时间");
        // An empty end time is allowed. An end time that is given but cannot be parsed is not.
        if (!empty(b.getString("jEndtime")) && en == null) return err(1, "结束时间有误");
        if (en != null && !en.isAfter(st)) return err(1, "结束时间须晚于开始时间");
        double amount = b.getDoubleValue("jAmount"), min = s.getDoubleValue("sMin");
        String unit = s.getString("sUnit");
        // Zero is accepted only for a unit containing 时 and a signed family. With that unit and
        // cLevel 0, an amount of 0 is refused.
        if (amount < 0 || amount == 0 && !(unit.contains("时") && f.getIntValue("cLevel") != 0)) return err(1, "请填写服务数量");
        // For example, sMin 2 with amount 1 is refused, and the message shows the minimum through
        // num() as "2".
        if (amount > 0 && amount < min) return err(1, "服务数量最小为" + num(min) + unit);
        JSONArray menu = new JSONArray();
        // Dishes are kept only for services under top id 3. For other services the body's jobMenu
        // is dropped. An edit replaces the whole menu, with new jmIds.
        if (s.getIntValue("topId") == 3) {
            for (JSONObject m : list(b.getJSONArray("jobMenu"))) {
                if (find(menus, "mId", m.getIntValue("menuId")) == null) return err(1, "菜品不存在");
                menu.add(o("jmId", ++jmSeq, "menuId", m.getIntValue("menuId"), "jmFlag", nz(m.getString("jmFlag"))));
            }
        }
        boolean isNew = t == null;
        if (isNew) {
            // New tasks start at status 1 with no assigned worker (ass 0).
            t = o("jId", max(tasks, "jId", 0) + 1, "familyId", f.get("fId"), "serviceId", s.get("sId"), "status", 1, "ass", 0);
            tasks.add(t);
        }
        t.put("jStarttime", st.format(TS));
        t.put("jEndtime", en == null ? "" : en.format(TS));
        t.put("jDescription", nz(b.getString("jDescription")));
        t.put("jUnit", unit);
        t.put("jAmount", amount);
        t.put("jobMenu", menu);
        // The number is fixed at creation, so editing the start time later does not change it.
        if (isNew) t.put("jNumber", number(t));
        return ok(isNew ? "任务提交成功" : "任务修改成功", img("task" + t.get("jId")));
    }

    JSONObject evaluate(JSONObject t, JSONObject b) {
        int star = b.getIntValue("jStar");
        // Only a task at status 6 can be rated, and only by asking for status 7.
        if (b.getIntValue("jStatus") != 7 || t.getIntValue("status") != 6) return err(1, "该任务当前不能评价");
        if (star < 1 || star > 7) return err(1, "请选择评价星级");
        t.put("status", 7);
        t.put("jStar", star);
        t.put("jComment", nz(b.getString("jComment")));
        t.put("isNm", b.get("isNm"));
        // Each rating adds 10 points to the family, recorded with the task number.
        feidou.add(o("familyId", t.get("familyId"), "ffType", "获得", "ffItems", "评价奖励", "ffOrdersNum", t.get("jNumber"),
                "ffCreateTime", LocalDateTime.now().format(TS), "ffAmount", 10));
        return ok("评价成功", null);
    }

    JSONObject jobDetail(JSONObject f, int jId) {
        JSONObject t = find(tasks, "jId", jId);
        if (t == null || t.getIntValue("familyId") != f.getIntValue("fId")) return err(1, "任务不存在");
        JSONObject s = svc.get(t.getIntValue("serviceId"));
        int status = t.getIntValue("status");
        // The in-package amount comes from the plan of the task's start month. That plan always
        // has the task's key, because the task belongs to that month.
        double setin = plan(f.getIntValue("fId"), t.getString("jStarttime").substring(0, 7)).get("j" + jId);
        JSONObject butler = find(staff, "uId", f.getIntValue("butler"));
        JSONArray ass = new JSONArray(), menu = new JSONArray();
        JSONObject w = find(staff, "uId", t.getIntValue("ass"));
        if (w != null) ass.add(o("uId", w.get("uId"), "uName", w.get("uName"), "uNumber", w.get("uNumber"), "uPhone", w.get("uPhone"),
                "uProfilePic", img("p" + w.get("uId")), "skillInfo", Arrays.asList(o("usStar", w.getJSONArray("skills").getJSONObject(0).get("usStar")))));
        for (JSONObject m : list(t.getJSONArray("jobMenu")))
            menu.add(o("jmId", m.get("jmId"), "menuId", m.get("menuId"), "jmFlag", m.get("jmFlag"), "menu", menuItem(find(menus, "mId", m.getIntValue("menuId")))));
        StringBuilder pics = new StringBuilder();
        // Each comma-separated picture name becomes a URL, and the URLs are joined back with
        // commas.
        if (t.getString("pics") != null) for (String p : t.getString("pics").split(",")) pics.append(pics.length() > 0 ? "," : "").append(img(p));
        return ok("成功", o("jId", jId, "butler", butler == null ? "" : butler.get("uPhone"), "service", brief(s),
                "jStarttime", t.get("jStarttime"), "jEndtime", t.get("jEndtime"), "jobStatus", o("jsId", status, "jsName", JS[status]),
                "jNumber", t.get("jNumber"), "jDescription", nz(t.getString("jDescription")), "jUnit", t.get("jUnit"),
                "jAmount", t.getDoubleValue("jAmount"), "jSetin", setin, "ass", ass, "jobMenu", menu,
                "jGoodsCost", goods(t), "jCost", labour(t, setin), "jobGoods", list(t.getJSONArray("jobGoods")),
                "jDonePic", pics.toString(), "jRemark", nz(t.getString("jRemark")), "jComment", nz(t.getString("jComment")),
                "jStar", t.getIntValue("jStar")));
    }

    JSONObject brief(JSONObject s) {
        return pick(s, "sId", "sName", "sParent", "sParentName", "sGrantparents", "sUnit", "sUnitPrice", "sMin");
    }

    String number(JSONObject t) {
        // "J", the start date without dashes, then jId padded to four digits: jId 12 ends in
        // "0012".
        return "J" + t.getString("jStarttime").substring(0, 10).replace("-", "") + String.format("%04d", t.getIntValue("jId"));
    }

    // ---- bills, contract, payments, points ----

    JSONObject contract(int fid, String month) {
        // With no month, the family's first contract is returned. Otherwise it is the first
        // contract whose start and end months, compared as yyyy-MM strings, include the month.
        for (JSONObject c : of(contracts, fid))
            if (month == null || c.getString("cStarttime").substring(0, 7).compareTo(month) <= 0
                    && c.getString("cEndtime").substring(0, 7).compareTo(month) >= 0) return c;
        return null;
    }

    List<JSONObject> monthTasks(int fid, String month) {
        List<JSONObject> r = new ArrayList<>();
        // A prefix match on jStarttime. The sort by start then jId fixes the order in which plan()
        // uses up allotments.
        for (JSONObject t : of(tasks, fid)) if (t.getString("jStarttime").startsWith(month)) r.add(t);
        r.sort(Comparator.comparing((JSONObject t) -> t.getString("jStarttime")).thenComparing(t -> t.getIntValue("jId")));
        return r;
    }

    /** In-package amounts: "j<jId>" per task, "s<sId>" used per allotment; the month's tasks use them up in start order. */
    Map<String, Double> plan(int fid, String month) {
        Map<String, Double> m = new HashMap<>();
        // With no contract for the month, every task gets 0.
        JSONObject c = contract(fid, month);
        for (JSONObject t : monthTasks(fid, month)) {
            double in = 0;
            JSONObject s = svc.get(t.getIntValue("serviceId"));
            // Every task of the month takes part, whatever its status. It draws on the first
            // allotment naming its own service or its parent.
            if (c != null) for (JSONObject a : list(c.getJSONArray("services"))) {
                int aid = a.getIntValue("sId");
                if (aid != s.getIntValue("sId") && aid != s.getIntValue("sParent")) continue;
                double used = m.getOrDefault("s" + aid, 0.0);
                in = Math.max(0, Math.min(t.getDoubleValue("jAmount"), a.getDoubleValue("sAmount") - used));
                m.put("s" + aid, used + in);
                // Each task draws on at most one allotment.
                break;
            }
            m.put("j" + t.getIntValue("jId"), in);
        }
        return m;
    }

    double goods(JSONObject t) {
        double g = 0;
        for (JSONObject x : list(t.getJSONArray("jobGoods"))) g += x.getDoubleValue("gPrice");
        return r2(g);
    }

    double labour(JSONObject t, double setin) {
        // Only the amount beyond the package is charged: amount 4, setin 2 and unit price 50 give
        // 100.
        return r2((t.getDoubleValue("jAmount") - setin) * svc.get(t.getIntValue("serviceId")).getDoubleValue("sUnitPrice"));
    }

    /** A family's figures for one month: done tasks (status 5 and up) outside the package, materials, contract fees and refund. */
    JSONObject bill(int fid, String month) {
        JSONObject b = new JSONObject();
        // Every category key starts at 0.0, so all of them appear even when unused.
        for (String k : KEYS) b.put(k, 0.0);
        Map<String, Double> p = plan(fid, month);
        double lab = 0, gd = 0;
        for (JSONObject t : monthTasks(fid, month)) {
            if (t.getIntValue("status") < 5) continue;
            // p holds every task of the month, so unboxing the value cannot meet a missing key.
            double l = labour(t, p.get("j" + t.getIntValue("jId")));
            String key = svc.get(t.getIntValue("serviceId")).getString("bill");
            b.put(key, r2(b.getDoubleValue(key) + l));
            lab += l;
            gd += goods(t);
        }
        JSONObject c = contract(fid, month);
        // Without a contract, fees are 0 and both rates are 1, so nothing is discounted.
        double set = 0, dues = 0, rem = 0, rs = 1, ro = 1;
        JSONArray cs = new JSONArray();
        if (c != null) {
            set = c.getDoubleValue("cPrice");
            dues = c.getDoubleValue("cost");
            rs = c.getDoubleValue("rateSet");
            ro = c.getDoubleValue("rateOut");
            for (JSONObject a : list(c.getJSONArray("services"))) {
                JSONObject s = svc.get(a.getIntValue("sId"));
                double left = Math.max(0, a.getDoubleValue("sAmount") - p.getOrDefault("s" + a.getIntValue("sId"), 0.0));
                // Unused allotment is refunded at unit price times remainderRate: 2 units left,
                // price 50 and rate 0.5 give 50.
                rem += left * s.getDoubleValue("sUnitPrice") * c.getDoubleValue("remainderRate");
                cs.add(o("service", brief(s), "sUnit", s.get("sUnit"), "sAmount", a.getDoubleValue("sAmount"), "sRemainder", left));
            }
        }
        // For example: cPrice 1000, cost 100 and rateSet 0.9 give costSet 990; labour 200 and
        // rateOut 0.8 give costService 160.
        double costSet = r2((set + dues) * rs), costService = r2(lab * ro);
        rem = r2(rem);
        // Continuing that example with a refund of 50: total is 990 + 160 − 50 = 1100, discountSet
        // 110, discount 40, diff 150. Materials stay outside total and are paid on their own as
        // bGoods. oTotal adds them before discounts.
        b.putAll(o("bMonth", month, "bSet", set, "bDues", dues, "cost", dues, "bGoods", r2(gd), "bRemainder", rem, "cService", cs,
                "costSet", costSet, "costService", costService, "discountSet", r2(set + dues - costSet), "discount", r2(lab - costService),
                "diff", r2(set + dues - costSet + lab - costService), "oTotal", r2(set + dues + lab + gd - rem),
                "total", r2(Math.max(0, costSet + costService - rem))));
        return b;
    }

    int billId(int fid, String month) {
        // An id is handed out the first time a family and month are seen, counting up from 101. It
        // stays the same for later calls.
        String key = fid + "/" + month;
        if (!billIds.containsKey(key)) {
            billIds.put(key, 101 + billIds.size());
            billKeys.put(billIds.get(key), key);
        }
        return billIds.get(key);
    }

    boolean paid(int bId, String type) {
        for (JSONObject o : list(orders))
            if (o.getIntValue("bId") == bId && o.getString("type").equals(type) && o.getIntValue("oStatus") == 1) return true;
        return false;
    }

    int points(int fid) {
        int n = 0;
        // ffType is not consulted. The sum takes each amount as stored.
        for (JSONObject x : of(feidou, fid)) n += x.getIntValue("ffAmount");
        return n;
    }

    JSONObject costNow(int fid) {
        String month = LocalDate.now().toString().substring(0, 7);
        JSONObject b = bill(fid, month);
        int bId = billId(fid, month);
        // A part already paid counts as 0. Status 2 below means there is nothing left to pay.
        double total = paid(bId, "服务费") ? 0 : b.getDoubleValue("total"), gd = paid(bId, "物料费") ? 0 : b.getDoubleValue("bGoods");
        if (total < 0.01 && gd < 0.01) return err(2, "没有待支付的账单");
        // Points are capped at the service total in cents. A total of 12.34 with 5000 points
        // allows 1234, worth 12.34. The 1e-6 keeps a product such as 1233.9999 from losing a point
        // to floor().
        int fd = Math.min(points(fid), (int) Math.floor(total * 100 + 1e-6));
        b.putAll(o("bId", bId, "total", total, "bGoods", gd, "bFeidou", fd, "rate", r2(fd * 0.01)));
        return ok("成功", b);
    }

    JSONObject historyCost(int fid, String month) {
        if (month == null || !month.matches("\\d{4}-\\d{2}")) return err(1, "月份格式有误");
        Map<String, Double> p = plan(fid, month);
        JSONArray out = new JSONArray();
        for (JSONObject t : monthTasks(fid, month)) {
            if (t.getIntValue("status") < 5) continue;
            JSONObject s = svc.get(t.getIntValue("serviceId"));
            // Third-level services are titled "parent-name".
            String name = s.getIntValue("sGrantparents") == 0 ? s.getString("sName") : s.getString("sParentName") + "-" + s.getString("sName");
            String date = t.getString("jStarttime").substring(0, 16);
            // Each done task gives a labour line, then one line per material, all with the task's
            // start date to the minute.
            out.add(o("title", name, "type", "人工费", "cost", labour(t, p.get("j" + t.getIntValue("jId"))), "date", date));
            for (JSONObject g : list(t.getJSONArray("jobGoods")))
                out.add(o("title", g.get("goodsName"), "type", "物料", "cost", g.getDoubleValue("gPrice"), "date", date));
        }
        return ok("成功", out);
    }

    JSONObject agreement(JSONObject f) {
        // Uses the family's first contract, whatever the month.
        JSONObject c = contract(f.getIntValue("fId"), null);
        if (c == null) return err(1, "暂无合同信息");
        JSONArray cs = new JSONArray();
        for (JSONObject a : list(c.getJSONArray("services"))) {
            JSONObject s = svc.get(a.getIntValue("sId"));
            cs.add(o("service", brief(s), "sAmount", a.get("sAmount"), "sUnit", s.get("sUnit")));
        }
        JSONObject d = pick(c, "cStarttime", "cEndtime", "cLevel", "cCreditLineMateriel", "cCreditLineManual", "cPrice", "cost",
                "cSignatory", "cSignatoryPhone", "cSuperviseStoreName", "cSuperviseStorePhone", "cSuperviseOfficeName", "cSuperviseOfficePhone");
        // Rates are shown on a scale of ten: 0.85 becomes "8.5折" and 0.9 becomes "9折". The total
        // is the monthly fees times the months.
        d.putAll(o("family", pick(f, "fCommunity", "fName"), "cService", cs, "discountSet", num(c.getDoubleValue("rateSet") * 10) + "折",
                "discount", num(c.getDoubleValue("rateOut") * 10) + "折",
                "total", r2((c.getDoubleValue("cPrice") + c.getDoubleValue("cost")) * c.getIntValue("months"))));
        return ok("成功", d);
    }

    JSONObject payList(int fid, int size, int page) {
        if (size < 1 || page < 1) return err(1, "分页参数有误");
        List<JSONObject> all = sorted(of(orders, fid), "oPaidTime");
        JSONArray out = new JSONArray();
        // Pages start at 1: size 10 and page 2 cover entries 10 to 19. A page past the end returns
        // an empty list.
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            JSONObject x = all.get(i);
            out.add(o("oNumber", x.get("oNumber"), "oPaidTime", x.get("oPaidTime"), "paidMethod", x.get("paidMethod"), "type", x.get("type"),
                    "status", x.getIntValue("oStatus") == 1 ? "支付成功" : "待支付", "oPaidAmount", x.get("oAmount"),
                    "oStatus", x.get("oStatus"), "oFeidou", x.get("oFeidou")));
        }
        return ok("成功", out);
    }

    /** Makes an unpaid order for the bill and answers what the payment SDK needs; nothing here marks it paid. */
    JSONObject pay(int fid, JSONObject b, boolean isGoods, boolean wx) {
        // The bill id must be one that billId has already handed out, through seeded orders,
        // costNow or an earlier bill lookup.
        String key = billKeys.get(b.getIntValue("oBill"));
        // The "/" in the prefix keeps family 1 from matching a key of family 12.
        if (key == null || !key.startsWith(fid + "/")) return err(1, "账单不存在");
        int bId = b.getIntValue("oBill");
        String type = isGoods ? "物料费" : "服务费";
        if (paid(bId, type)) return err(1, "该账单已支付");
        JSONObject bill = bill(fid, key.substring(key.indexOf('/') + 1));
        // Points apply only to the service fee and must not exceed the family's balance.
        int fd = isGoods ? 0 : b.getIntValue("oFeidou");
        if (fd < 0 || fd > points(fid)) return err(1, "飞豆数量有误");
        double due = isGoods ? bill.getDoubleValue("bGoods") : r2(bill.getDoubleValue("total") - fd * 0.01);
        double amount = b.getDoubleValue("oAmount");
        // The amount sent must be within half a cent of what is due.
        if (due < 0.01 || Math.abs(amount - due) > 0.005) return err(1, "支付金额有误");
        String no = "P" + (20001 + orders.size()), now = LocalDateTime.now().format(TS);
        orders.add(o("oNumber", no, "familyId", fid, "bId", bId, "type", type, "paidMethod", wx ? "微信支付" : "支付宝",
                "oAmount", amount, "oFeidou", fd, "oStatus", 0, "oPaidTime", now));
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        if (wx) {
            JSONObject d = o("appid", "wx0000000000000000", "partnerid", "1900000109", "prepayid", "wx" + no + nonce.substring(0, 8),
                    "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay");
            StringBuilder sb = new StringBuilder();
            // The fields are joined as key=value& in key order, and the md5 of that string plus
            // the key part becomes the uppercase sign.
            for (Map.Entry<String, Object> e : new TreeMap<>(d).entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            d.put("sign", md5(sb + "key=stand-in").toUpperCase());
            return ok("下单成功", d);
        }
        String biz = JSON.toJSONString(o("out_trade_no", no, "total_amount", num(amount), "subject", type, "product_code", "QUICK_MSECURITY_PAY"));
        String s = "app_id=2021000000000000&biz_content=" + enc(biz) + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + enc(now) + "&version=1.0";
        // The sign is the md5 of the order string before it.
        return ok("下单成功", s + "&sign=" + md5(s));
    }

    // ---- group-buy ----

    int gtStatus(JSONObject g) {
        String today = LocalDate.now().toString();
        // 1 before startDate, 3 after endDate, 2 from start to end inclusive, all as yyyy-MM-dd
        // string comparisons.
        return today.compareTo(g.getString("startDate")) < 0 ? 1 : today.compareTo(g.getString("endDate")) > 0 ? 3 : 2;
    }

    JSONObject groupList(int storeId) {
        JSONArray out = new JSONArray();
        JSONObject now = null;
        for (JSONObject g : of(templates, "storeId", storeId)) {
            int st = gtStatus(g), members = 0;
            for (JSONObject x : of(groups, "gtId", g.getIntValue("gtId"))) members += x.getIntValue("grMembers");
            // The first template is taken as current until a running one is found, which then
            // stays. With no running template, the first one remains current.
            if (now == null || st == 2 && gtStatus(now) != 2) now = g;
            out.add(o("gtId", g.get("gtId"), "gtName", g.get("gtName"), "gtPicSub", img("gt" + g.get("gtId")),
                    "start", g.getString("startDate").replace("-", "."), "end", g.getString("endDate").replace("-", "."),
                    "gtStatus", st, "gtStatusDetail", st == 1 ? "即将开始" : st == 2 ? "立即开团" : "已结束", "gtMembers", members));
        }
        if (now == null) return err(1, "暂无活动");
        List<JSONObject> rank = of(groups, "gtId", now.getIntValue("gtId"));
        // The sort is stable, so groups with equal members keep their seed order.
        rank.sort(Comparator.comparing((JSONObject x) -> -x.getIntValue("grMembers")));
        JSONArray ranking = new JSONArray();
        for (JSONObject x : rank.subList(0, Math.min(3, rank.size()))) {
            JSONObject u = find(users, "familyId", x.getIntValue("familyId"));
            // A group without a user in its family shows its own stored phone and a picture named
            // by its group number.
            String phone = u == null ? x.getString("uPhone") : u.getString("uPhone");
            ranking.add(o("uProfilePic", img(u == null ? "g" + x.get("grNumber") : "u" + u.get("uId")),
                    "uPhone", phone.substring(0, 3) + "****" + phone.substring(7), "grMembers", x.get("grMembers")));
        }
        return ok("成功", o("gtPicTitle", img("gt_title"), "groupsTemplates", out, "gtDetail", seed.getJSONObject("groupInfo").get("gtDetail"),
                "gtNameNow", now.get("gtName"), "rankingList", ranking));
    }

    JSONObject newGroup(JSONObject f, JSONObject b) {
        JSONObject g = find(templates, "gtId", b.getIntValue("grGroupsTemplate"));
        if (g == null) return err(1, "活动不存在");
        if (gtStatus(g) != 2) return err(1, gtStatus(g) == 1 ? "活动尚未开始" : "活动已结束");
        String url = srv.base() + "/group/page";
        for (JSONObject x : of(groups, "gtId", g.getIntValue("gtId")))
            if (x.getIntValue("familyId") == f.getIntValue("fId")) return env(2, "您已开团", o("grNumber", x.get("grNumber"), "url", url));
        // The family name must be set before a group can be started.
        if (empty(f.getString("fName"))) return err(1, "请先完善家庭地址");
        String no = "G" + (10001 + groups.size());
        groups.add(o("grNumber", no, "gtId", g.get("gtId"), "familyId", f.get("fId"), "grMembers", 1));
        return ok("开团成功", o("grNumber", no, "url", url));
    }

    // ---- helpers ----

    static JSONObject env(int status, String msg, Object data) {
        // The data key is left out when data is null. Because o() keeps insertion order, the keys
        // come out as status, msg, data.
        JSONObject r = o("status", status, "msg", msg);
        if (data != null) r.put("data", data);
        return r;
    }

    static JSONObject ok(String msg, Object data) {
        return env(0, msg, data);
    }

    static JSONObject err(int status, String msg) {
        return env(status, msg, null);
    }

    static JSONObject o(Object... kv) {
        // Takes alternating keys and values. JSONObject(true) keeps insertion order, so responses
        // list fields as written here.
        JSONObject r = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static JSONObject pick(JSONObject src, String... keys) {
        JSONObject r = new JSONObject(true);
        // Keys missing from the source are left out rather than set to null.
        for (String k : keys) if (src.containsKey(k)) r.put(k, src.get(k));
        return r;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        // A missing array gives an empty list, so loops over absent seed fields just do nothing.
        if (a != null) for (int i = 0; i < a.size(); i++) r.add(a.getJSONObject(i));
        return r;
    }

    static List<JSONObject> of(JSONArray a, String key, int v) {
        List<JSONObject> r = new ArrayList<>();
        // getIntValue reads a missing key as 0, so asking for 0 also matches objects without the
        // key.
        for (JSONObject x : list(a)) if (x.getIntValue(key) == v) r.add(x);
        return r;
    }

    static List<JSONObject> of(JSONArray a, int familyId) {
        return of(a, "familyId", familyId);
    }

    static JSONObject find(JSONArray a, String key, Object v) {
        // Both sides are compared as strings, so the int 5 matches a stored "5". The first match
        // wins, and a null value finds nothing.
        for (JSONObject x : list(a)) if (v != null && String.valueOf(v).equals(String.valueOf(x.get(key)))) return x;
        return null;
    }

    static int max(JSONArray a, String key, int floor) {
        // The result is never below floor: for users with ids up to 100, max(users, "uId", 100)
        // gives 100.
        for (JSONObject x : list(a)) floor = Math.max(floor, x.getIntValue(key));
        return floor;
    }

    /** Newest first by the given time field, then by insertion order reversed. */
    static List<JSONObject> sorted(List<JSONObject> l, String key) {
        List<JSONObject> r = new ArrayList<>(l);
        // Reversing before the stable sort leaves later-added entries first among equal times.
        java.util.Collections.reverse(r);
        r.sort(Comparator.comparing((JSONObject x) -> x.getString(key)).reversed());
        return r;
    }

    String img(String name) {
        return srv.base() + "/img/" + name + ".jpg";
    }

    /** Seed times: "M<months>/<day> HH:mm" (day capped at today in the current month) or "D<days> HH:mm", relative to now. */
    static String at(String spec) {
        String[] p = spec.trim().split(" ");
        LocalDate today = LocalDate.now(), d;
        if (p[0].startsWith("M")) {
            String[] q = p[0].substring(1).split("/");
            int off = Integer.parseInt(q[0]);
            LocalDate m = today.withDayOfMonth(1).plusMonths(off);
            // The day is capped at the month's length, or at today for the current month. "M-1/31"
            // in a month after a 30-day month gives the 30th, and "M0/31" gives today.
            d = m.withDayOfMonth(Math.min(Integer.parseInt(q[1]), off == 0 ? today.getDayOfMonth() : m.lengthOfMonth()));
        } else {
            d = today.plusDays(Integer.parseInt(p[0].substring(1)));
        }
        // With no time, midnight is used. Seconds are always ":00", so "D-3 14:05" gives three
        // days ago at 14:05:00.
        return d + " " + (p.length > 1 ? p[1] : "00:00") + ":00";
    }

    static LocalDateTime time(String s) {
        try {
            // A null or unparseable string gives null. DateTimeParseException is a
            // RuntimeException, so it is caught.
            return s == null ? null : LocalDateTime.parse(s.trim(), IN);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int qi(HttpUrl url, String name) {
        // The parameter must be present and a whole number once trimmed.
        return Integer.parseInt(url.queryParameter(name).trim());
    }

    static double r2(double v) {
        // Rounds to cents through Math.round: 1.006 becomes 1.01.
        return Math.round(v * 100) / 100.0;
    }

    static String num(double v) {
        // Whole numbers lose the decimal point: 2.0 gives "2" and 2.5 gives "2.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(r2(v));
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static boolean isPhone(String s) {
        // Eleven digits: a 1, then a digit from 3 to 9, then nine more.
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    static String enc(String s) {
        try {
            // Form encoding, so spaces become "+". The charset-name overload can throw
            // UnsupportedEncodingException, which is an IOException.
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // Gives 32 lowercase hex characters.
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Stand-in for the app maker's servers: expense-server.example (sync, provisioning profile,
 * categories, workflow states, report list, graphs, password reset), www.expense-server.example
 * (archived reports), expense-service.example (delete notices, over https only), api.example
 * (registration and sign-in), ledgerly.example (session and report pages), www.ledgerly.example
 * (purchase page, which sells nothing), www.vendor.example (expense count), expense-sync.example
 * (card transactions) and www.expense-app.example (captive-portal check). Replies are built from
 * State in the shapes the app's parsers read: compact XML, no DOCTYPE, no '/' in values that
 * ResponseParser reads.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubserver.State.Account;
import stubserver.State.Expense;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

class AppServer {

    private static final String M = "/beta/mobile/";

    private static final Set<String> OPEN = Set.of("/a/bb_registerxml.php", "/a/forgot.php", "/a/graphs.php",
            M + "mobile-submit-other-systems.php", M + "mobile-submit-message.php", M + "get-archived-report.php",
            M + "dynamic-purchase-page.php", M + "check_connection.php");

    private static final Set<String> SIGNED_IN = Set.of(M + "is-subscriber.php", M + "balance.php",
            M + "get_number_of_expense.php", M + "get-provisioning-profile.php", M + "get-category-choices.php",
            M + "set-server-categories.php", M + "addblank.php", M + "edit.php", M + "editreceipt.php",
            M + "get-expense-image.php", M + "prep-bulk-sync.php", M + "get-dirtied-list.php",
            M + "get-expense-details.php", M + "change-expense-state.php", M + "get-report-list.php",
            M + "sync-cc-transactions.php");

    /** edit.php parameters kept as expense fields (Merchant is stored as Vendor). */
    private static final Set<String> EDIT_FIELDS = Set.of("ExpenseType", "Merchant", "Amount", "Date",
            "Description", "Field1", "Field2", "Field3", "Field4", "Field6", "Field7", "Field8", "FiledBy",
            "Reviewed", "MileageDistance", "MileageReimbursementRate", "StartAddress", "EndAddress",
            "StartOdometer", "EndOdometer", "TimeBillableRate", "TimeMeasureUnit", "StartTime", "EndTime",
            "Tax1Percent", "Tax2Percent", "Tax1Amount", "Tax2Amount", "ParentID");

    static Reply reply(State s, Req r) {
        if (OPEN.contains(r.path)) {
            return open(s, r);
        }
        if (!SIGNED_IN.contains(r.path)) {
            return Reply.status(404);
        }
        Account a = auth(s, r);
        if (a == null) {
            return Reply.status(401);
        }
        long now = System.currentTimeMillis();
        String device = r.p("UniqueID");
        boolean withEmployees = "1".equals(r.p("IncludeEmployees"));
        switch (r.path.substring(M.length())) {
            case "is-subscriber.php":
                return sr(0, "", el("Subscriber", a.subscriber ? "Yes" : "No"));
            case "balance.php": {
                String sid = UUID.randomUUID().toString().replace("-", "");
                s.sessions.put(sid, a.login);
                Reply rep = sr(0, "", el("Balance", String.valueOf(a.balance)));
                rep.headers.put("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
                return rep;
            }
            case "get_number_of_expense.php": {
                int n = 0;
                for (Expense e : s.expenses(a.login)) {
                    n += e.state == 1 ? 0 : 1;
                }
                return sr(0, "", el("ExpenseNumber", String.valueOf(n)));
            }
            case "get-provisioning-profile.php":
                return Reply.xml(profile(s, a));
            case "get-category-choices.php": {
                StringBuilder b = new StringBuilder("<GetCategoryChoicesResponse>");
                for (String name : s.categorySets.keySet()) {
                    b.append(el("CategoryListName", name));
                }
                return Reply.xml(b.append("</GetCategoryChoicesResponse>").toString());
            }
            case "set-server-categories.php":
                return setCategories(s, a, r);
            case "addblank.php":
                if (s.addBlankFailures > 0) {
                    s.addBlankFailures--;
                    return sr(1, "The expense could not be created", "");
                }
                return sr(0, "", el("ID", String.valueOf(s.newExpense(a.login).id)));
            case "edit.php": {
                Expense e = find(s, a, r.p("ID"), withEmployees);
                if (e == null) {
                    return sr(1, "This expense is not on the server", "");
                }
                if (e.state == 2 || e.state == 3) {
                    return sr(1, "Sorry, edit permission denied because this expense has already been "
                            + (e.state == 2 ? "approved" : "reimbursed"), "");
                }
                e.fields.clear();
                for (Map.Entry<String, String> p : r.params.entrySet()) {
                    if (EDIT_FIELDS.contains(p.getKey())) {
                        e.fields.put(p.getKey().equals("Merchant") ? "Vendor" : p.getKey(), p.getValue());
                    }
                }
                s.touch(e, device, now);
                return sr(0, "", "");
            }
            case "editreceipt.php": {
                Expense e = find(s, a, r.p("ID"), true);
                byte[] image = StubServer.multipartPart(r, "userfile");
                if (e == null || image == null || image.length == 0) {
                    return sr(1, e == null ? "This expense is not on the server" : "No receipt image was received", "");
                }
                e.image = image;
                if (!a.readings.isEmpty()) {
                    e.pendingReading = a.readings.poll();
                }
                s.touch(e, null, now);
                return sr(0, "", "");
            }
            case "get-expense-image.php": {
                Expense e = find(s, a, r.p("ID"), true);
                if (e == null || e.image == null) {
                    return Reply.status(404);
                }
                // the stored file's own type, told by its first bytes (a PNG starts with 0x89 'P')
                return new Reply(200, e.image.length > 1 && e.image[0] == (byte) 0x89 && e.image[1] == 'P'
                        ? "image/png" : "image/jpeg", e.image);
            }
            case "prep-bulk-sync.php":
                if (device == null || device.isEmpty()) {
                    return sr(1, "The device did not identify itself", "");
                }
                for (Expense e : s.expenses.values()) {
                    if (s.visible(a.login, e, withEmployees)) {
                        s.dirty.computeIfAbsent(device, k -> new java.util.HashMap<>()).put(e.id, now);
                    }
                }
                return sr(0, "", "");
            case "get-dirtied-list.php": {
                s.deliverReadings(a.login);
                StringBuilder b = new StringBuilder("<GetDirtiedListResponse><GetDirtiedListResult>");
                for (Map.Entry<Long, Long> mark : marks(s, device).entrySet()) {
                    Expense e = s.expenses.get(mark.getKey());
                    if (e != null && s.visible(a.login, e, withEmployees)) {
                        b.append("<DirtyItem>").append(el("ID", String.valueOf(e.id)))
                                .append(el("SecondsElapsedSinceDirtied", String.valueOf(Math.max(0, (now - mark.getValue()) / 1000))))
                                .append("</DirtyItem>");
                    }
                }
                return Reply.xml(b.append("</GetDirtiedListResult></GetDirtiedListResponse>").toString());
            }
            case "get-expense-details.php": {
                StringBuilder b = new StringBuilder("<GetExpenseDetailsResponse>");
                for (int n = 1; r.p("ExpenseID." + n) != null; n++) {
                    Expense e = find(s, a, r.p("ExpenseID." + n), withEmployees);
                    if (e != null) {
                        b.append("<GetExpenseDetailsResult>").append(el("ID", String.valueOf(e.id)))
                                .append(el("ExpenseState", String.valueOf(e.state)))
                                .append(el("HasImage", e.image != null ? "1" : "0"))
                                .append(el("CreditCard", e.creditCard ? "1" : "0"));
                        for (Map.Entry<String, String> f : e.fields.entrySet()) {
                            if (f.getValue() != null && !f.getValue().isEmpty()) {
                                b.append(el(f.getKey(), f.getValue()));
                            }
                        }
                        b.append("</GetExpenseDetailsResult>");
                        marks(s, device).remove(e.id);
                    }
                }
                return Reply.xml(b.append("</GetExpenseDetailsResponse>").toString());
            }
            case "change-expense-state.php":
                return changeState(s, a, r, now);
            case "get-report-list.php": {
                StringBuilder b = new StringBuilder("<Reports>");
                for (State.Report rep : s.reports) {
                    if (rep.owner.equals(a.login)) {
                        b.append("<Report>").append(elIfAny("Memo", rep.memo)).append(elIfAny("DateStamp", rep.dateStamp))
                                .append(elIfAny("SentTo", rep.sentTo)).append(elIfAny("SentBy", rep.sentBy))
                                .append(el("Guid", rep.guid)).append("</Report>");
                    }
                }
                return Reply.xml(b.append("</Reports>").toString());
            }
            default: // sync-cc-transactions.php
                return cardSync(s, a, r, now);
        }
    }

    /** Basic auth checked as md5(plain password) against the md5 stored at registration. */
    private static Account auth(State s, Req r) {
        try {
            String h = r.authorization;
            String pair = new String(java.util.Base64.getDecoder().decode(h.substring("Basic ".length()).trim()),
                    java.nio.charset.StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            Account a = s.accounts.get(pair.substring(0, colon));
            if (a == null || !a.md5.equalsIgnoreCase(State.md5(pair.substring(colon + 1)))) {
                return null;
            }
            String device = r.p("UniqueID");
            if (device != null && !device.isEmpty()) {
                s.devices.put(device, a.login);
            }
            return a;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<Long, Long> marks(State s, String device) {
        return device == null ? new java.util.HashMap<>() : s.dirty.computeIfAbsent(device, k -> new java.util.HashMap<>());
    }

    private static Expense find(State s, Account a, String id, boolean withEmployees) {
        try {
            Expense e = s.expenses.get(Long.parseLong(id.trim()));
            return e != null && s.visible(a.login, e, withEmployees) ? e : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String profile(State s, Account a) {
        StringBuilder b = new StringBuilder("<ProvisioningProfile>");
        if (a.lockoutMessage != null) {
            b.append(el("LockoutMessage", a.lockoutMessage));
        }
        b.append(el("OfferCategoryListChoices", !s.categorySets.isEmpty() && a.chosenSet == null ? "1" : "0"));
        b.append(el("RequestDeviceToServerEdits", a.requestDeviceToServerEdits ? "1" : "0"));
        a.requestDeviceToServerEdits = false;
        b.append(elIfAny("ExpenseAgeLimit", a.expenseAgeLimit));
        b.append(el("WorkflowUser", a.workflowUser ? "1" : "0"));
        b.append(elIfAny("MileageRate", a.mileageRate)).append(elIfAny("TimeRate", a.timeRate));
        b.append("<Employees>");
        for (String[] emp : a.employees) {
            b.append("<Employee>").append(el("First", emp[0])).append(el("Last", emp[1])).append(el("Email", emp[2]))
                    .append("</Employee>");
        }
        b.append("</Employees>");
        if (!a.fields.isEmpty()) {
            b.append("<Categories>");
            for (int i = 0; i < 8; i++) {
                b.append("<Category>").append(el("Label", a.fields.labels[i]));
                for (String option : a.fields.options.get(i)) {
                    b.append(el("Option", option));
                }
                b.append("</Category>");
            }
            b.append("</Categories>");
        }
        return b.append("</ProvisioningProfile>").toString();
    }

    private static Reply setCategories(State s, Account a, Req r) {
        String action = String.valueOf(r.p("Action"));
        String value = r.p("Value") == null ? "" : r.p("Value");
        if (action.equals("CHOOSELIST")) {
            State.Fields set = s.categorySets.get(value);
            if (set == null) {
                return sr(1, "There is no category list of that name", "");
            }
            a.fields.copyFrom(set);
            a.chosenSet = value;
            return sr(0, "", "");
        }
        int field;
        try {
            field = Integer.parseInt(r.p("FieldNumber")) - 1;
        } catch (RuntimeException e) {
            field = -1;
        }
        if (field < 0 || field > 7) {
            return sr(1, "Unknown field number", "");
        }
        List<String> options = a.fields.options.get(field);
        switch (action) {
            case "LABEL":
                a.fields.labels[field] = value;
                break;
            case "INSERT":
                if (!options.contains(value)) {
                    options.add(value);
                }
                break;
            case "DELETE":
                options.remove(value);
                break;
            default:
                return sr(1, "Unknown action", "");
        }
        return sr(0, "", "");
    }

    private static Reply changeState(State s, Account a, Req r, long now) {
        if (r.host.equals("expense-service.example")) { // delete notice for an item deleted on a device
            if (!r.secure) { // this service takes its credentials over https only
                return Reply.status(403);
            }
            Expense e = find(s, a, r.p("ID"), true);
            if (e == null || !"1".equals(r.p("ExpenseState"))) {
                return sr(1, e == null ? "This expense is not on the server" : "Only deletions are taken here", "");
            }
            if (e.state == 2 || e.state == 3) {
                return sr(1, "An approved or reimbursed expense can not be deleted", "");
            }
            e.state = 1;
            s.touch(e, null, now);
            return sr(0, "", "");
        }
        if (r.method.equals("POST")) { // bulk change
            StringBuilder items = new StringBuilder();
            int n = 1, changed = 0;
            for (; r.p("ID." + n) != null; n++) {
                String[] result = change(s, a, r.p("ID." + n), r.p("ExpenseState." + n), r.p("UniqueID"), now);
                changed += result[0].equals("0") ? 1 : 0;
                items.append("<ExpenseResponse>").append(el("ExpenseID", r.p("ID." + n))).append(el("NewState", result[1]))
                        .append(el("ReturnCode", result[0])).append(el("UserMessage", result[2])).append("</ExpenseResponse>");
            }
            return sr(0, "", el("UserSummaryMessage", changed + " of " + (n - 1) + " expenses changed") + items);
        }
        String[] result = change(s, a, r.p("ID"), r.p("ExpenseState"), r.p("UniqueID"), now);
        return sr(Integer.parseInt(result[0]), result[2], el("NewState", result[1]));
    }

    /** {return code, state now, message}. */
    private static String[] change(State s, Account a, String id, String target, String device, long now) {
        Expense e = find(s, a, id, true);
        if (e == null) {
            return new String[] {"1", "", "This expense is not on the server"};
        }
        String refusal;
        try {
            refusal = s.refuseTransition(a, e, Integer.parseInt(target));
        } catch (RuntimeException ex) {
            refusal = "Unknown target state";
        }
        if (refusal != null) {
            return new String[] {"1", String.valueOf(e.state), refusal};
        }
        e.state = Integer.parseInt(target);
        s.touch(e, device, now);
        return new String[] {"0", String.valueOf(e.state), ""};
    }

    private static Reply cardSync(State s, Account a, Req r, long now) {
        State.Card card = s.cards.get(r.p("CardNumber"));
        if (card == null || !card.login.equals(r.p("Login")) || !card.password.equals(r.p("Password"))) {
            return sr(1, "The card issuer refused this card number, login or password", "");
        }
        long since;
        try {
            since = Long.parseLong(r.p("SyncSince")) * 1000L;
        } catch (RuntimeException e) {
            since = 0;
        }
        List<String[]> transactions = s.takeTransactions(card, a.login, since);
        for (String[] t : transactions) {
            Expense e = s.newExpense(a.login);
            e.creditCard = true;
            e.fields.put("Date", t[0]);
            e.fields.put("Vendor", t[1]);
            e.fields.put("Amount", t[2]);
            e.fields.put("Reviewed", "0");
            s.touch(e, null, now);
        }
        return sr(0, transactions.size() + " new card transactions were imported", "");
    }

    // ---- calls without Basic auth ----

    private static Reply open(State s, Req r) {
        switch (r.path) {
            case "/a/bb_registerxml.php": {
                String login = r.p("UserName") == null ? "" : r.p("UserName").trim();
                String md5 = r.p("Password") == null ? "" : r.p("Password").trim();
                if (login.isEmpty() || md5.isEmpty()) {
                    return sr(1, "User name and password are required", "");
                }
                Account a = s.accounts.get(login);
                if (a == null) {
                    a = new Account(login, md5);
                    a.name = r.p("FirstName");
                    a.phone = r.p("PhoneNumber");
                    s.accounts.put(login, a);
                } else if (!a.md5.equalsIgnoreCase(md5)) {
                    return sr(1, "The password is wrong for " + login, "");
                }
                if (r.p("UniqueID") != null && !r.p("UniqueID").isEmpty()) {
                    s.devices.put(r.p("UniqueID"), login);
                }
                return sr(0, "", "");
            }
            case "/a/forgot.php": {
                String login = String.valueOf(r.p("UserName"));
                Account a = s.accounts.get(login);
                if (a == null) {
                    return sr(1, "There is no account for " + login, el("PasswordReset", "0"));
                }
                a.mailedPassword = UUID.randomUUID().toString().substring(0, 8);
                a.md5 = State.md5(a.mailedPassword);
                return sr(0, "A new password was mailed to " + login, el("PasswordReset", "1"));
            }
            case "/a/graphs.php":
                return graphs(r);
            case M + "check_connection.php":
                if (s.captivePortal) {
                    return Reply.html("Wi-Fi login", "<p>Sign in to this network to reach the internet.</p>");
                }
                return Reply.xml("<CheckConnection><SharedSecret>SHARED_SECRET_PLACEHOLDER</SharedSecret></CheckConnection>");
            case M + "dynamic-purchase-page.php": {
                Account a = s.accounts.get(String.valueOf(r.p("username")));
                return Reply.html("Subscription", a == null ? "<p>No account is signed in.</p>"
                        : a.subscriber ? "<p>The subscription of " + StubServer.esc(a.login) + " is active.</p>"
                        : "<p>" + StubServer.esc(a.login) + " has no subscription. Subscriptions are not sold on this page.</p>");
            }
            case M + "get-archived-report.php":
                for (State.Report rep : s.reports) {
                    if (rep.guid.equals(r.p("quid"))) {
                        return new Reply(200, "text/html; charset=UTF-8", rep.document.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
                return Reply.status(404);
            default: // the two report pages of the PHP session made by balance.php
                return reportPage(s, r);
        }
    }

    private static Reply reportPage(State s, Req r) {
        String sid = String.valueOf(r.p("PHPSESSID"));
        String login = s.sessions.get(sid);
        if (login == null) {
            return Reply.html("Session ended", "<p>Please create the report again from the app.</p>");
        }
        List<Expense> items = new ArrayList<>();
        StringBuilder hidden = new StringBuilder();
        for (int n = 1; r.p("ExpenseID." + n) != null; n++) {
            Expense e = find(s, s.accounts.get(login), r.p("ExpenseID." + n), true);
            if (e != null) {
                items.add(e);
                hidden.append("<input type=\"hidden\" name=\"ExpenseID.").append(items.size()).append("\" value=\"")
                        .append(e.id).append("\">");
            }
        }
        if (r.path.endsWith("mobile-submit-other-systems.php")) {
            if (items.isEmpty()) {
                return Reply.html("Expense report", "<p>None of the listed expenses is on the server.</p>");
            }
            return Reply.html("Expense report", table(items)
                    + "<form method=\"post\" action=\"mobile-submit-message.php?PHPSESSID=" + sid + "\">" + hidden
                    + "<p>Send to <input type=\"email\" name=\"SentTo\"></p><p>Memo <input name=\"Memo\"></p>"
                    + "<p><input type=\"submit\" value=\"Send report\"></p></form>");
        }
        String to = r.p("SentTo") == null ? "" : r.p("SentTo").trim();
        if (to.isEmpty() || items.isEmpty()) {
            return Reply.html("Report not sent", "<p>" + (to.isEmpty() ? "No address was given." : "The report has no expenses.") + "</p>");
        }
        String memo = r.p("Memo") == null ? "" : r.p("Memo");
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        String document = new String(Reply.html("Expense report", "<p>" + StubServer.esc(memo) + "</p><p>By "
                + StubServer.esc(login) + ", " + date + "</p>" + table(items)).body, java.nio.charset.StandardCharsets.UTF_8);
        s.reports.add(new State.Report(UUID.randomUUID().toString(), login, memo, date, to, login, document));
        return Reply.html("Report sent", "<p>The report was sent to " + StubServer.esc(to) + ".</p>");
    }

    private static String table(List<Expense> items) {
        StringBuilder b = new StringBuilder("<table><tr><th>Date</th><th>Vendor</th><th>Description</th><th>Amount</th></tr>");
        double total = 0;
        for (Expense e : items) {
            b.append("<tr><td>").append(StubServer.esc(e.fields.get("Date"))).append("</td><td>")
                    .append(StubServer.esc(e.fields.get("Vendor"))).append("</td><td>")
                    .append(StubServer.esc(e.fields.get("Description"))).append("</td><td>")
                    .append(StubServer.esc(e.fields.get("Amount"))).append("</td></tr>");
            total += number(e.fields.get("Amount"));
        }
        return b.append("<tr><th colspan=\"3\">Total</th><th>").append(String.format(Locale.US, "%.2f", total))
                .append("</th></tr></table>").toString();
    }

    private static Reply graphs(Req r) {
        StringBuilder b = new StringBuilder("<table>");
        if ("pie".equals(r.p("graphType"))) {
            String[] labels = split(r.p("pieLabels"), "\\|");
            String[] cents = split(r.p("pieValues"), ",");
            double total = 0;
            for (String c : cents) {
                total += number(c);
            }
            for (int i = 0; i < cents.length; i++) {
                b.append("<tr><td>").append(StubServer.esc(i < labels.length ? labels[i] : "")).append("</td><td>")
                        .append(String.format(Locale.US, "%.2f", number(cents[i]) / 100)).append("</td><td>")
                        .append(total == 0 ? 0 : Math.round(number(cents[i]) * 100 / total)).append(" %</td></tr>");
            }
        } else {
            String[] totals = split(r.p("monthlyTotals"), ",");
            double max = 0;
            for (String t : totals) {
                max = Math.max(max, number(t));
            }
            String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            for (int i = 0; i < totals.length && i < 12; i++) {
                b.append("<tr><td>").append(months[i]).append("</td><td>").append(StubServer.esc(totals[i]))
                        .append("</td><td><div style=\"background:#36c;height:1em;width:")
                        .append(max <= 0 ? 0 : Math.round(Math.max(0, number(totals[i])) * 200 / max)).append("px\"></div></td></tr>");
            }
        }
        return Reply.html(String.valueOf(r.p("graphType")) + " graph", b.append("</table>").toString());
    }

    private static String[] split(String s, String regex) {
        return s == null || s.isEmpty() ? new String[0] : s.split(regex);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** ServerResponse envelope; the message goes into UserMessage, and into ErrorMessage on failure. */
    static Reply sr(int code, String message, String content) {
        return Reply.xml("<ServerResponse>" + el("ReturnCode", String.valueOf(code)) + content
                + el("UserMessage", message) + el("ErrorMessage", code == 0 ? "" : message) + "</ServerResponse>");
    }

    static String el(String name, String value) {
        return "<" + name + ">" + StubServer.esc(value) + "</" + name + ">";
    }

    private static String elIfAny(String name, String value) {
        return value == null || value.isEmpty() ? "" : el(name, value);
    }
}

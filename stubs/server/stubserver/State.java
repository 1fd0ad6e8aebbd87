/*
 * Stand-in for the data kept by the app's server (expense-server.example and the other host names
 * of the app's maker) and by the outside services the app calls (distance matrix, ECB daily rates,
 * Foursquare venues): accounts, devices, expenses with their dirty marks, category sets, reports,
 * sessions, card transactions, rates, distances and places. Every reply of the stand-in server is
 * computed from this state.
 *
 * What people, banks and outside services do is set only by a test's own call on this object:
 * subscriptions, lockouts, employees, receipt reading results, card transactions, category sets,
 * ECB rates, distances between places, places near a point, state changes made on the web
 * (approve, reimburse), and a fault of the server itself (failing add-blank requests).
 * Tests and the server threads share it: the server holds its lock for each request, so tests use
 * the synchronized methods below (or lock it themselves) to read or change it.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class State {

    /** Custom field slots as the provisioning profile numbers them: 1-4, 5 = vendors, 6-8. */
    public static class Fields {
        public final String[] labels = new String[8];
        public final List<List<String>> options = new ArrayList<>();

        Fields() {
            for (int i = 0; i < 8; i++) {
                options.add(new ArrayList<>());
            }
        }

        void copyFrom(Fields other) {
            for (int i = 0; i < 8; i++) {
                labels[i] = other.labels[i];
                options.get(i).clear();
                options.get(i).addAll(other.options.get(i));
            }
        }

        boolean isEmpty() {
            for (int i = 0; i < 8; i++) {
                if ((labels[i] != null && !labels[i].isEmpty()) || !options.get(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class Account {
        public final String login;
        /** md5 hex of the password, as the registration sends it. */
        public String md5;
        public String name;
        public String phone;
        public boolean subscriber;
        /** Non-null: the account is locked and the provisioning profile carries this message. */
        public String lockoutMessage;
        public boolean workflowUser;
        /** Company rates and age limit; null = not sent. */
        public String mileageRate;
        public String timeRate;
        public String expenseAgeLimit;
        /** One-shot request that the devices upload all their items again. */
        public boolean requestDeviceToServerEdits;
        public int balance;
        /** Employees of a manager: {first, last, e-mail}. */
        public final List<String[]> employees = new ArrayList<>();
        public String chosenSet;
        public final Fields fields = new Fields();
        /** Reading results for the next receipts this account uploads: {vendor, amount, date}. */
        public final Deque<String[]> readings = new ArrayDeque<>();
        /** The password the last reset mailed to the user. */
        public String mailedPassword;

        Account(String login, String md5) {
            this.login = login;
            this.md5 = md5;
        }
    }

    public static class Expense {
        public final long id;
        public final String owner;
        public int state;
        public boolean creditCard;
        public byte[] image;
        /** Fields under the names get-expense-details.php uses (Vendor, Amount, Date, Field1...). */
        public final Map<String, String> fields = new LinkedHashMap<>();
        public long changedAt;
        /** Reading result waiting to be delivered: {vendor, amount, date}. */
        String[] pendingReading;

        Expense(long id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public static class Report {
        public final String guid, owner, memo, dateStamp, sentTo, sentBy, document;

        Report(String guid, String owner, String memo, String dateStamp, String sentTo, String sentBy, String document) {
            this.guid = guid;
            this.owner = owner;
            this.memo = memo;
            this.dateStamp = dateStamp;
            this.sentTo = sentTo;
            this.sentBy = sentBy;
            this.document = document;
        }
    }

    /** A card account at the card issuer, with its transactions {MM/dd/yyyy date, vendor, amount}. */
    public static class Card {
        public final String number, login, password;
        public final List<String[]> transactions = new ArrayList<>();
        /** Logins of app accounts that already imported each transaction, by index. */
        final Map<Integer, Set<String>> importedBy = new HashMap<>();

        Card(String number, String login, String password) {
            this.number = number;
            this.login = login;
            this.password = password;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** UniqueID of a device -> login it last signed in with. */
    public final Map<String, String> devices = new HashMap<>();
    public final Map<Long, Expense> expenses = new TreeMap<>();
    /** UniqueID -> (server id -> time it was dirtied for that device). */
    public final Map<String, Map<Long, Long>> dirty = new HashMap<>();
    public final Map<String, Fields> categorySets = new LinkedHashMap<>();
    public final List<Report> reports = new ArrayList<>();
    /** PHPSESSID -> login. */
    public final Map<String, String> sessions = new HashMap<>();
    public final Map<String, Card> cards = new HashMap<>();
    /** ECB reference rates: currency -> units for 1 EUR, and their date (yyyy-MM-dd; null = today). */
    public final Map<String, String> rates = new TreeMap<>();
    public String ratesDate;
    /** "from\nto" (trimmed, lower case) -> metres. */
    public final Map<String, Long> distances = new HashMap<>();
    /** Foursquare venues: name -> {latitude, longitude}. */
    public final Map<String, double[]> places = new LinkedHashMap<>();
    /** How many of the next add-blank requests the server fails (set by a test's own call). */
    int addBlankFailures;
    /** Whether a Wi-Fi network's login page answers the connection check (set by a test's own call). */
    boolean captivePortal;
    private long nextId;

    State() {
        reset();
    }

    public synchronized void reset() {
        accounts.clear();
        devices.clear();
        expenses.clear();
        dirty.clear();
        categorySets.clear();
        reports.clear();
        sessions.clear();
        cards.clear();
        rates.clear();
        ratesDate = null;
        distances.clear();
        places.clear();
        addBlankFailures = 0;
        captivePortal = false;
        nextId = 1;
    }

    // ---- calls for tests: what people, banks and other services do ----

    /** An account registered earlier (as bb_registerxml.php does). */
    public synchronized Account addAccount(String login, String password) {
        Account a = new Account(login, md5(password));
        accounts.put(login, a);
        return a;
    }

    public synchronized Account account(String login) {
        return accounts.get(login);
    }

    public synchronized void setSubscriber(String login, boolean subscriber) {
        accounts.get(login).subscriber = subscriber;
    }

    public synchronized void lock(String login, String message) {
        accounts.get(login).lockoutMessage = message;
    }

    public synchronized void addEmployee(String managerLogin, String first, String last, String email) {
        accounts.get(managerLogin).employees.add(new String[] {first, last, email});
    }

    /** The category set of that name, made if new; fill its labels and options. */
    public synchronized Fields categorySet(String name) {
        return categorySets.computeIfAbsent(name, k -> new Fields());
    }

    /** What the receipt reader will find on the next receipt this account uploads. */
    public synchronized void setReceiptReading(String login, String vendor, String amount, String date) {
        accounts.get(login).readings.add(new String[] {vendor, amount, date});
    }

    public synchronized void addCardTransaction(String cardNumber, String cardLogin, String cardPassword,
            String date, String vendor, String amount) {
        cards.computeIfAbsent(cardNumber, k -> new Card(cardNumber, cardLogin, cardPassword))
                .transactions.add(new String[] {date, vendor, amount});
    }

    public synchronized void setRate(String currency, String rate) {
        rates.put(currency, rate);
    }

    public synchronized void setDistance(String from, String to, long metres) {
        distances.put(placeKey(from, to), metres);
    }

    /** A venue the Foursquare search lists for points within 1 km of it. */
    public synchronized void addPlace(double latitude, double longitude, String name) {
        places.put(name, new double[] {latitude, longitude});
    }

    /** A state change made by a person on the web site (approve, reimburse, archive...). */
    public synchronized void changeState(long id, int state) {
        Expense e = expenses.get(id);
        e.state = state;
        touch(e, null, System.currentTimeMillis());
    }

    /** A fault on the server's side: it can not create the next n expenses. */
    public synchronized void failAddBlank(int n) {
        addBlankFailures = n;
    }

    /** The phone's Wi-Fi network sends every web request to its login page (a captive portal). */
    public synchronized void setCaptivePortal(boolean on) {
        captivePortal = on;
    }

    public synchronized Expense expense(long id) {
        return expenses.get(id);
    }

    public synchronized List<Expense> expenses(String owner) {
        List<Expense> list = new ArrayList<>();
        for (Expense e : expenses.values()) {
            if (e.owner.equals(owner)) {
                list.add(e);
            }
        }
        return list;
    }

    // ---- rules the calls share (callers hold the lock) ----

    Expense newExpense(String owner) {
        Expense e = new Expense(nextId++, owner);
        e.fields.put("ExpenseType", "0");
        e.fields.put("Amount", "0");
        e.fields.put("Date", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()));
        for (String tax : new String[] {"Tax1Percent", "Tax2Percent", "Tax1Amount", "Tax2Amount"}) {
            e.fields.put(tax, "0");
        }
        e.fields.put("FiledBy", owner);
        e.changedAt = System.currentTimeMillis();
        expenses.put(e.id, e);
        return e;
    }

    boolean isManagerOf(String manager, String employee) {
        Account m = accounts.get(manager);
        if (m != null) {
            for (String[] emp : m.employees) {
                if (emp[2].equalsIgnoreCase(employee)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean visible(String login, Expense e, boolean includeEmployees) {
        return e.owner.equals(login) || (includeEmployees && isManagerOf(login, e.owner));
    }

    /**
     * Records a change: every device of the owner and of the owner's managers gets the item
     * dirty at that time, except the device that made the change.
     */
    void touch(Expense e, String exceptDevice, long at) {
        e.changedAt = at;
        for (Map.Entry<String, String> d : devices.entrySet()) {
            if (!d.getKey().equals(exceptDevice)
                    && (d.getValue().equals(e.owner) || isManagerOf(d.getValue(), e.owner))) {
                dirty.computeIfAbsent(d.getKey(), k -> new HashMap<>()).put(e.id, at);
            }
        }
    }

    /**
     * The reader finishes the receipts uploaded before this moment: their fields are filled and
     * they become dirty now, later than the uploading device's own sync time.
     */
    void deliverReadings(String owner) {
        long now = System.currentTimeMillis();
        for (Expense e : expenses.values()) {
            if (e.owner.equals(owner) && e.pendingReading != null) {
                e.fields.put("Vendor", e.pendingReading[0]);
                e.fields.put("Amount", e.pendingReading[1]);
                e.fields.put("Date", e.pendingReading[2]);
                e.pendingReading = null;
                touch(e, null, now);
            }
        }
    }

    /** The workflow changes a user may make (the same ones the app offers); null if allowed. */
    String refuseTransition(Account who, Expense e, int target) {
        String filedBy = e.fields.get("FiledBy");
        boolean own = filedBy == null || filedBy.isEmpty() || filedBy.equals(who.login);
        boolean manager = !who.employees.isEmpty();
        boolean ok;
        switch (e.state) {
            case 0:
                ok = target == 6 || target == 1;
                break;
            case 1:
                ok = target == 0;
                break;
            case 4:
                if (own) {
                    ok = target == 6;
                    break;
                }
                // a manager handles a denied item of someone else like a submitted one
            case 6:
                ok = target == 0 || (manager && (target == 2 || (target == 4 && !own)));
                break;
            default:
                ok = false;
        }
        return ok ? null : "Expense " + e.id + " can not go from " + stateName(e.state) + " to " + stateName(target);
    }

    static String stateName(int state) {
        String[] names = {"New", "Deleted", "Approved", "Reimbursed", "Denied", "Archived", "Submitted"};
        return state >= 0 && state < names.length ? names[state] : "state " + state;
    }

    static String placeKey(String from, String to) {
        return from.trim().toLowerCase(Locale.ROOT) + "\n" + to.trim().toLowerCase(Locale.ROOT);
    }

    static String md5(String plain) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Card transactions of that card not yet imported by this account, dated on or after since. */
    List<String[]> takeTransactions(Card card, String login, long sinceMillis) {
        List<String[]> list = new ArrayList<>();
        for (int i = 0; i < card.transactions.size(); i++) {
            String[] t = card.transactions.get(i);
            Set<String> by = card.importedBy.computeIfAbsent(i, k -> new HashSet<>());
            long day;
            try {
                day = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(t[0]).getTime();
            } catch (Exception e) {
                continue;
            }
            if (!by.contains(login) && day + 86400000L > sinceMillis) {
                by.add(login);
                list.add(t);
            }
        }
        return list;
    }
}

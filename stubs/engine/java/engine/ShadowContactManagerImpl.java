// Stand-in for the native engine's contacts: it keeps contacts and their elements (phones, e-mails,
// addresses, messengers, sites, relations, events) by handle and serves ContactManagerImpl's natives from them.
package engine;

import android.location.Address;

import com.e1c.mobile.ContactManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Contacts and their elements live in Engine under long handles: each native logs its call, looks
 * the object up by handle, and reads or writes a plain field. String fields go through get and set
 * keyed by the native's name without Get or Set, list getters copy a contact's handle list into a
 * long[], and each Add native wraps its value in an Element, puts it in Engine and appends the new
 * handle to the named list.
 */
@Implements(ContactManagerImpl.class)
public class ShadowContactManagerImpl {
    /** An engine contact: its strings by the natives' names (FirstName, Note, ...), its lists by theirs (PhoneNumbers, ...). */
    public static class Contact {
        public final Map<String, String> strings = new HashMap<>();
        /**
         * Starts at Long.MIN_VALUE, which GetBirthday returns until SetBirthday runs.
         */
        public long birthday = Long.MIN_VALUE;
        public byte[] photo;
        public String accountName;
        public String accountType;
        /**
         * A TreeMap keeps the pairs ordered by index; a repeated index from InsertAccountToArray
         * replaces the earlier pair.
         */
        public final Map<Integer, String[]> accounts = new TreeMap<>();
        public final Map<String, List<Long>> lists = new HashMap<>();

        public List<Long> list(String name) {
            // Reading a list name that is not there yet stores an empty list for it.
            return lists.computeIfAbsent(name, k -> new ArrayList<>());
        }

        /** Adds the element to the named list and returns it. */
        public Element add(String list, Element element) {
            list(list).add(Engine.put(element));
            return element;
        }

        /** The named list's elements as text. */
        public String elements(String list) {
            List<Object> elements = new ArrayList<>();
            for (long handle : list(list)) {
                elements.add(Engine.get(handle));
            }
            return elements.toString();
        }
    }

    /** A contact element: a value with a type given by index (typeInt, and typeSpec for a device type) or by string. */
    public static class Element {
        public String value;
        public boolean stringType;
        public String typeString;
        public int typeInt;
        /**
         * With -1, toString leaves out the /spec part; in this file only AddPhoneNumberSpec sets
         * it.
         */
        public int typeSpec = -1;
        public String imService;
        public Address address;
        public long date = Long.MIN_VALUE;

        public Element(String value, int typeInt, String typeString) {
            this.value = value;
            this.typeInt = typeInt;
            this.typeString = typeString;
            // A null type string makes the element integer-typed, even when it comes from an ...S
            // native.
            stringType = typeString != null;
        }

        /** "type value", the type as its string or index (with "/spec" when there is one). */
        @Override
        public String toString() {
            // Example: typeInt 2, typeSpec 7, value 555 gives "2/7 555"; an address replaces the
            // value with locality, comma, thoroughfare.
            return (stringType ? typeString : typeInt + (typeSpec != -1 ? "/" + typeSpec : "")) + " "
                    + (address != null ? address.getLocality() + ", " + address.getThoroughfare() : value)
                    + (imService != null ? " " + imService : "") + (date != Long.MIN_VALUE ? " " + date : "");
        }
    }

    private static Contact contact(long handle) {
        return Engine.get(handle);
    }

    private static Element element(long handle) {
        return Engine.get(handle);
    }

    private static String get(String name, long contact) {
        Engine.record("ContactManagerImpl.Get" + name, contact);
        return contact(contact).strings.get(name);
    }

    private static void set(String name, long contact, String value, String field) {
        Engine.record("ContactManagerImpl.Set" + name, contact, value, field);
        contact(contact).strings.put(name, value);
    }

    private static long[] list(String name, long contact) {
        Engine.record("ContactManagerImpl.Get" + name, contact);
        List<Long> list = contact(contact).list(name);
        long[] handles = new long[list.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = list.get(i);
        }
        return handles;
    }

    /**
     * Only args is logged, so callers pass the contact handle again as its first entry.
     */
    private static Element add(String native_, String list, long contact, Element element, Object... args) {
        Engine.record("ContactManagerImpl." + native_, args);
        return contact(contact).add(list, element);
    }

    @Implementation protected static String GetFirstName(long c) { return get("FirstName", c); }
    @Implementation protected static String GetLastName(long c) { return get("LastName", c); }
    @Implementation protected static String GetMiddleName(long c) { return get("MiddleName", c); }
    @Implementation protected static String GetPrefix(long c) { return get("Prefix", c); }
    @Implementation protected static String GetSuffix(long c) { return get("Suffix", c); }
    @Implementation protected static String GetPhoneticFirstName(long c) { return get("PhoneticFirstName", c); }
    @Implementation protected static String GetPhoneticLastName(long c) { return get("PhoneticLastName", c); }
    @Implementation protected static String GetPhoneticMiddleName(long c) { return get("PhoneticMiddleName", c); }
    @Implementation protected static String GetOrganization(long c) { return get("Organization", c); }
    @Implementation protected static String GetDepartment(long c) { return get("Department", c); }
    @Implementation protected static String GetNote(long c) { return get("Note", c); }
    @Implementation protected static String GetJobTitle(long c) { return get("JobTitle", c); }
    @Implementation protected static String GetNickName(long c) { return get("NickName", c); }

    @Implementation
    protected static long GetBirthday(long c) {
        Engine.record("ContactManagerImpl.GetBirthday", c);
        return contact(c).birthday;
    }

    @Implementation
    protected static byte[] GetPhoto(long c) {
        Engine.record("ContactManagerImpl.GetPhoto", c);
        return contact(c).photo;
    }

    @Implementation protected static long[] GetPhoneNumbers(long c) { return list("PhoneNumbers", c); }
    @Implementation protected static long[] GetEmails(long c) { return list("Emails", c); }
    @Implementation protected static long[] GetAddresses(long c) { return list("Addresses", c); }
    @Implementation protected static long[] GetIMs(long c) { return list("IMs", c); }
    @Implementation protected static long[] GetURLs(long c) { return list("URLs", c); }
    @Implementation protected static long[] GetEvents(long c) { return list("Events", c); }
    @Implementation protected static long[] GetRelations(long c) { return list("Relations", c); }

    @Implementation
    protected static String GetElementValue(long e) {
        Engine.record("ContactManagerImpl.GetElementValue", e);
        return element(e).value;
    }

    @Implementation
    protected static boolean isElementStringType(long e) {
        Engine.record("ContactManagerImpl.isElementStringType", e);
        return element(e).stringType;
    }

    @Implementation
    protected static String GetElementTypeString(long e) {
        Engine.record("ContactManagerImpl.GetElementTypeString", e);
        return element(e).typeString;
    }

    @Implementation
    protected static int GetElementTypeSpec(long e) {
        Engine.record("ContactManagerImpl.GetElementTypeSpec", e);
        return element(e).typeSpec;
    }

    @Implementation
    protected static int GetElementTypeInteger(long e) {
        Engine.record("ContactManagerImpl.GetElementTypeInteger", e);
        return element(e).typeInt;
    }

    @Implementation
    protected static String GetImElementId(long e) {
        Engine.record("ContactManagerImpl.GetImElementId", e);
        return element(e).value;
    }

    @Implementation
    protected static boolean isImElementStringType(long e) {
        Engine.record("ContactManagerImpl.isImElementStringType", e);
        return element(e).stringType;
    }

    @Implementation
    protected static String GetImElementTypeString(long e) {
        Engine.record("ContactManagerImpl.GetImElementTypeString", e);
        return element(e).typeString;
    }

    @Implementation
    protected static String GetImElementImType(long e) {
        Engine.record("ContactManagerImpl.GetImElementImType", e);
        return element(e).imService;
    }

    @Implementation
    protected static int GetImElementTypeInteger(long e) {
        Engine.record("ContactManagerImpl.GetImElementTypeInteger", e);
        return element(e).typeInt;
    }

    @Implementation
    protected static Address GetAddressElementValue(long e) {
        Engine.record("ContactManagerImpl.GetAddressElementValue", e);
        return element(e).address;
    }

    @Implementation
    protected static long GetEventElementValue(long e) {
        Engine.record("ContactManagerImpl.GetEventElementValue", e);
        return element(e).date;
    }

    @Implementation
    protected static void SetContactAccount(long c, String accountName, String accountType) {
        Engine.record("ContactManagerImpl.SetContactAccount", c, accountName, accountType);
        contact(c).accountName = accountName;
        contact(c).accountType = accountType;
    }

    @Implementation
    protected static void SetAccountData(long c, String accountName, String accountType) {
        Engine.record("ContactManagerImpl.SetAccountData", c, accountName, accountType);
        contact(c).accountName = accountName;
        contact(c).accountType = accountType;
    }

    @Implementation
    protected static void InsertAccountToArray(long c, int index, String accountName, String accountType) {
        Engine.record("ContactManagerImpl.InsertAccountToArray", c, index, accountName, accountType);
        contact(c).accounts.put(index, new String[]{accountName, accountType});
    }

    @Implementation
    protected static void SetPhoto(long c, byte[] data, String field) {
        Engine.record("ContactManagerImpl.SetPhoto", c, data, field);
        contact(c).photo = data;
    }

    @Implementation
    protected static void SetBirthday(long c, long value, String field) {
        Engine.record("ContactManagerImpl.SetBirthday", c, value, field);
        contact(c).birthday = value;
    }

    @Implementation protected static void SetFirstName(long c, String v, String f) { set("FirstName", c, v, f); }
    @Implementation protected static void SetLastName(long c, String v, String f) { set("LastName", c, v, f); }
    @Implementation protected static void SetMiddleName(long c, String v, String f) { set("MiddleName", c, v, f); }
    @Implementation protected static void SetPrefix(long c, String v, String f) { set("Prefix", c, v, f); }
    @Implementation protected static void SetSuffix(long c, String v, String f) { set("Suffix", c, v, f); }
    @Implementation protected static void SetPhoneticFirstName(long c, String v, String f) { set("PhoneticFirstName", c, v, f); }
    @Implementation protected static void SetPhoneticMiddleName(long c, String v, String f) { set("PhoneticMiddleName", c, v, f); }
    @Implementation protected static void SetPhoneticLastName(long c, String v, String f) { set("PhoneticLastName", c, v, f); }
    @Implementation protected static void SetOrganization(long c, String v, String f) { set("Organization", c, v, f); }
    @Implementation protected static void SetDepartment(long c, String v, String f) { set("Department", c, v, f); }
    @Implementation protected static void SetJobTitle(long c, String v, String f) { set("JobTitle", c, v, f); }
    @Implementation protected static void SetNote(long c, String v, String f) { set("Note", c, v, f); }
    @Implementation protected static void SetNickName(long c, String v, String f) { set("NickName", c, v, f); }

    @Implementation
    protected static void AddPhoneNumberSpec(long c, int type, String number, String field, int specType) {
        add("AddPhoneNumberSpec", "PhoneNumbers", c, new Element(number, type, null), c, type, number, field, specType).typeSpec = specType;
    }

    @Implementation
    protected static void AddPhoneNumberI(long c, int type, String number, String field) {
        add("AddPhoneNumberI", "PhoneNumbers", c, new Element(number, type, null), c, type, number, field);
    }

    @Implementation
    protected static void AddPhoneNumberS(long c, String type, String number, String field) {
        add("AddPhoneNumberS", "PhoneNumbers", c, new Element(number, 0, type), c, type, number, field);
    }

    @Implementation
    protected static void AddEmailI(long c, int type, String email, String field) {
        add("AddEmailI", "Emails", c, new Element(email, type, null), c, type, email, field);
    }

    @Implementation
    protected static void AddEmailS(long c, String type, String email, String field) {
        add("AddEmailS", "Emails", c, new Element(email, 0, type), c, type, email, field);
    }

    @Implementation
    protected static void AddIMI(long c, int type, String service, String value, String field) {
        add("AddIMI", "IMs", c, new Element(value, type, null), c, type, service, value, field).imService = service;
    }

    @Implementation
    protected static void AddIMS(long c, String type, String service, String value, String field) {
        add("AddIMS", "IMs", c, new Element(value, 0, type), c, type, service, value, field).imService = service;
    }

    @Implementation
    protected static void AddAddressI(long c, int type, Address address, String field) {
        // Address elements hold a null value; toString and GetAddressElementValue use the address
        // field.
        add("AddAddressI", "Addresses", c, new Element(null, type, null), c, type, address, field).address = address;
    }

    @Implementation
    protected static void AddAddressS(long c, String type, Address address, String field) {
        add("AddAddressS", "Addresses", c, new Element(null, 0, type), c, type, address, field).address = address;
    }

    @Implementation
    protected static void AddURLI(long c, int type, String url, String field) {
        add("AddURLI", "URLs", c, new Element(url, type, null), c, type, url, field);
    }

    @Implementation
    protected static void AddURLS(long c, String type, String url, String field) {
        add("AddURLS", "URLs", c, new Element(url, 0, type), c, type, url, field);
    }

    @Implementation
    protected static void AddRelationI(long c, int type, String name, String field) {
        add("AddRelationI", "Relations", c, new Element(name, type, null), c, type, name, field);
    }

    @Implementation
    protected static void AddRelationS(long c, String type, String name, String field) {
        add("AddRelationS", "Relations", c, new Element(name, 0, type), c, type, name, field);
    }

    @Implementation
    protected static void AddEvent(long c, String type, long value, String field) {
        add("AddEvent", "Events", c, new Element(null, 0, type), c, type, value, field).date = value;
    }
}

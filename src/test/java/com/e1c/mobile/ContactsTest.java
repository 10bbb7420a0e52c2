/*
 * Robolectric tests that write contacts through ContactManagerImpl into the registered contacts
 * provider and read them back, either as raw data rows through rows() or into an engine Contact
 * through getContactData. Contacts pass in and out as handles from Engine.put. fullContact fills
 * every string field, the birthday, the photo and each of the LISTS. setUp clears the static
 * ContactManagerImpl.resolver between tests, and tearDown restores the default time zone, because
 * one test changes it.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import engine.ContactsProvider;
import engine.Engine;
import engine.Providers;
import engine.ShadowContactManagerImpl;
import engine.ShadowContactManagerImpl.Contact;
import engine.ShadowContactManagerImpl.Element;
import engine.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Names of the element lists, compared one by one after a round trip.
     */
    static final String[] LISTS = {"PhoneNumbers", "Emails", "Addresses", "IMs", "URLs", "Relations", "Events"};
    /**
     * Captured when the test object is built, before any test changes the default zone.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        Providers.register();
        Start.launch(null);
        ContactManagerImpl.resolver = null;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Midnight UTC of the given day in epoch milliseconds; utc(1985, 3, 9) is written as the event
     * row "1985-03-09".
     */
    static long utc(int year, int month, int day) {
        return LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    static Contact fullContact() {
        Contact c = new Contact();
        String[] strings = {"FirstName", "Anna", "LastName", "Petrova", "MiddleName", "S", "Prefix", "Dr", "PhoneticFirstName", "An",
                "Organization", "Acme", "Department", "R&D", "JobTitle", "Engineer", "Note", "note", "NickName", "Ann"};
        // The array holds name and value pairs, so the step of 2 puts 10 fields.
        for (int i = 0; i < strings.length; i += 2) {
            c.strings.put(strings[i], strings[i + 1]);
        }
        c.birthday = utc(1985, 3, 9);
        c.photo = new byte[]{1, 2, 3};
        c.add("PhoneNumbers", new Element("+7 900 111", 4, null));
        c.add("Emails", new Element("a@x.ru", 1, null));
        Address address = new Address(null);
        address.setLocality("Moscow");
        address.setThoroughfare("Tverskaya 1");
        // add returns the element it stored, so the address can be attached after the call; the
        // element's own value stays null.
        c.add("Addresses", new Element(null, 1, null)).address = address;
        c.add("IMs", new Element("anna.p", 2, null)).imService = "SKYPE";
        c.add("URLs", new Element("http://a.ru", 0, "blog"));
        c.add("Relations", new Element("Ivan", 1, null));
        c.add("Events", new Element(null, 0, "Anniversary")).date = utc(2010, 6, 1);
        return c;
    }

    /** The raw contact's data rows as "kind column=value ...", non-null columns only. */
    static List<String> rows(long id) {
        List<String> rows = new ArrayList<>();
        // Sorting by _id lists the rows in insertion order, which the expected lists rely on.
        try (Cursor cursor = App.sActivity.getContentResolver().query(Uri.parse("content://com.android.contacts/data"),
                null, "raw_contact_id=?", new String[]{String.valueOf(id)}, "_id")) {
            while (cursor.moveToNext()) {
                String row = cursor.getString(cursor.getColumnIndex("mimetype")).replaceAll(".*/", "");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    if (column.startsWith("data") && !cursor.isNull(i)) {
                        // data15 holds a blob, so it is shown by its length: the photo {1, 2, 3}
                        // gives "data15=3".
                        row += " " + column + "=" + (column.equals("data15") ? cursor.getBlob(i).length : cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void addContactWritesTheEngineContactAsARawContactAndUpdateContactRewritesIt() {
        long id = ContactManagerImpl.addContact(Engine.put(fullContact()), "me@x.ru", "com.x");

        // The expected rows show the name, organization, nickname, note, photo and birthday first,
        // then the list elements in list order. Engine type numbers are translated on the way in:
        // phone 4 becomes data2=2, relation 1 becomes data2=8, and the labelled event 0 becomes
        // data2=1.
        assertEquals(Arrays.asList("name data2=Anna data3=Petrova data4=Dr data5=S data7=An",
                "organization data1=Acme data4=Engineer data5=R&D", "nickname data1=Ann", "note data1=note", "photo data15=3",
                "contact_event data1=1985-03-09 data2=3", "phone_v2 data1=+7 900 111 data2=2", "email_v2 data1=a@x.ru data2=2",
                "postal-address_v2 data2=2 data4=Tverskaya 1 data7=Moscow", "im data1=anna.p data2=1 data5=3",
                "website data1=http://a.ru data2=0 data3=blog", "relation data1=Ivan data2=8",
                "contact_event data1=2010-06-01 data2=1"), rows(id));

        Contact other = new Contact();
        other.strings.put("FirstName", "Boris");
        other.add("PhoneNumbers", new Element("222", 1, null));
        ContactManagerImpl.updateContact(Engine.put(other), id);

        // After the update, the name, organization, nickname and note rows remain, with only the
        // new values. The photo, events and old list rows are gone, and phone type 1 is written as
        // data2=3.
        assertEquals(Arrays.asList("name data2=Boris", "organization", "nickname", "note", "phone_v2 data1=222 data2=3"), rows(id));
    }

    /** A device whose contacts database cannot take the rows, e.g. with its disk full. */
    public static class FullContactsProvider extends ContactsProvider {
        /**
         * Every batch fails, so none of the rows addContact sends can be inserted.
         */
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
            throw new OperationApplicationException("database or disk is full");
        }
    }

    @Test
    public void addContactWhoseRowsCannotBeWrittenLeavesNoEmptyContactAndAnswersMinusOne() {
        // Registers the failing provider in place of the usual one for this test only.
        Robolectric.setupContentProvider(FullContactsProvider.class, "com.android.contacts");

        // The failed write answers -1 and leaves no raw contact, so the count stays 0.
        assertEquals(-1, ContactManagerImpl.addContact(Engine.put(fullContact()), "me@x.ru", "com.x"));
        assertEquals(0, ContactManagerImpl.getContactsCount());
    }

    @Test
    public void getContactDataFillsTheEngineContactAndTheAccountsComeFromTheDevice() {
        Contact saved = fullContact();
        long id = ContactManagerImpl.addContact(Engine.put(saved), "me@x.ru", "com.x");
        Contact c = new Contact();
        long handle = Engine.put(c);

        assertEquals(true, ContactManagerImpl.getContactData(handle, id));
        // No raw contact has this id, so the call answers false.
        assertEquals(false, ContactManagerImpl.getContactData(handle, id + 1));

        for (String name : saved.strings.keySet()) {
            assertEquals(name, saved.strings.get(name), c.strings.get(name));
        }
        assertEquals(saved.birthday, c.birthday);
        assertArrayEquals(saved.photo, c.photo);
        for (String list : LISTS) {
            assertEquals(saved.elements(list), c.elements(list));
        }

        // The account name and type are the two arguments addContact was given.
        ContactManagerImpl.getContactAccount(handle, id);
        assertEquals("me@x.ru com.x", c.accountName + " " + c.accountType);
        shadowOf(AccountManager.get(App.sActivity)).addAccount(new Account("a@gmail.com", "com.google"));
        ContactManagerImpl.getContactAccounts(handle);
        // The device account added through the AccountManager shadow comes first, followed by the
        // local name and type pair.
        assertEquals("[a@gmail.com, com.google] [localNameAccount, localTypeAccount]",
                Arrays.toString(c.accounts.get(0)) + " " + Arrays.toString(c.accounts.get(1)));
        ContactManagerImpl.getLocalContactAccount(handle);
        assertEquals("localNameAccount localTypeAccount", c.accountName + " " + c.accountType);
    }

    @Test
    public void doFindQueryCountAndDelete() {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            Contact c = new Contact();
            c.strings.put("Note", "vip");
            // The phones are "110" for ids[0] and "111" for ids[1].
            c.add("PhoneNumbers", new Element("11" + i, 1, null));
            ids[i] = ContactManagerImpl.addContact(Engine.put(c), null, null);
        }
        String data1 = ContactManagerImpl.getFieldName(6);

        // Field 12 maps to data1 and field 99 to data2.
        assertEquals("data1 data2", ContactManagerImpl.getFieldName(12) + " " + ContactManagerImpl.getFieldName(99));
        assertArrayEquals(ids, ContactManagerImpl.doFindQuery(data1 + "='vip'", null));
        // The contact with phone 111 is ids[1], yet the answer is ids[0]. So a contact that
        // matches the second condition is removed from the result.
        assertArrayEquals(new long[]{ids[0]}, ContactManagerImpl.doFindQuery(data1 + "='vip'", data1 + "='111'"));
        assertEquals(2, ContactManagerImpl.getContactsCount());

        ContactManagerImpl.deleteContact(ids[0]);

        assertEquals(1, ContactManagerImpl.getContactsCount());
        // An empty second condition acts like null.
        assertArrayEquals(new long[]{ids[1]}, ContactManagerImpl.doFindQuery(data1 + "='vip'", ""));
        // A filter on an unknown column answers null instead of throwing.
        assertEquals(null, ContactManagerImpl.doFindQuery("no_such_column=1", null));
    }

    @Test
    public void phoneAndRelationTypesAndALabelAndABirthdayWithoutAYearComeBackAsTheyWent() {
        // A zone west of UTC checks that the stored dates are not shifted by the local offset;
        // tearDown restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Contact saved = new Contact();
        saved.birthday = utc(1600, 1, 1);
        saved.add("PhoneNumbers", new Element("1", 5, null));
        saved.add("PhoneNumbers", new Element("2", 0, null));
        saved.add("PhoneNumbers", new Element("3", 0, "Work fax 2"));
        saved.add("PhoneNumbers", new Element("4", 3, null)).typeSpec = 20;
        saved.add("Relations", new Element("Olga", 14, null));
        saved.add("Relations", new Element("Oleg", 0, "Godfather"));
        long id = ContactManagerImpl.addContact(Engine.put(saved), null, null);

        List<String> rows = rows(id);
        // subList(4) skips the name, organization, nickname and note rows. Phone type 5 is stored
        // as a custom type labelled "IPhone", and 0 without a label gets "TypeUndefined". A given
        // label is kept, typeSpec 20 is written as data2=20, and relation 14 becomes custom
        // "Other". The year 1600 birthday is written without a year, as "--01-01".
        assertEquals(Arrays.asList("contact_event data1=--01-01 data2=3", "phone_v2 data1=1 data2=0 data3=IPhone",
                "phone_v2 data1=2 data2=0 data3=TypeUndefined", "phone_v2 data1=3 data2=0 data3=Work fax 2", "phone_v2 data1=4 data2=20",
                "relation data1=Olga data2=0 data3=Other", "relation data1=Oleg data2=0 data3=Godfather"), rows.subList(4, rows.size()));

        ContentValues referredBy = new ContentValues();
        referredBy.put("raw_contact_id", id);
        referredBy.put("mimetype", "vnd.android.cursor.item/relation");
        referredBy.put("data1", "Petr");
        referredBy.put("data2", 11);
        // A relation row is inserted straight into the provider with type 11, which the engine
        // never wrote.
        App.sActivity.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), referredBy);
        Contact c = new Contact();
        ContactManagerImpl.getContactData(Engine.put(c), id);
        assertEquals(saved.birthday, c.birthday);
        assertEquals(saved.elements("PhoneNumbers"), c.elements("PhoneNumbers"));
        // Olga's "Other" row reads back as 14, Oleg keeps his label, and the provider's type 11
        // also reads as 14.
        assertEquals("[14 Olga, Godfather Oleg, 14 Petr]", c.elements("Relations"));
    }
}

/*
 * Copies contact data both ways between the Android contacts provider and a native contact object
 * reached through a long handle. On the read side, getContactData queries one raw contact's data
 * rows of twelve MIME types through the shared projection. It hands each row to the RowHandler
 * registered for its type in mimeHandlers, which turns provider type numbers into local indexes
 * with the type tables and pushes the values into native code through the put and add wrappers. On
 * the write side, addContact or updateContact first create the raw contact or clear its rows, then
 * writeContactData pulls values from the native getters, maps local indexes back through the same
 * tables and applies every insert in one batch. Dates travel as strings with year 1600 standing
 * for "no year", and custom types travel as labels such as "TypeUndefined" and "IPhone" so that a
 * write followed by a read lands on the same local index.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.Keep;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Several methods below build SimpleDateFormat without an explicit locale; the annotation silences
 * the lint warning for that. Every format that is actually parsed or written gets its time zone
 * set to UTC.
 */
@SuppressLint("SimpleDateFormat")
public class ContactManagerImpl {
	
	/**
	 * Cache for the provider resolver, left null until getResolver first runs and then reused for
	 * the rest of the process unless something sets it back to null.
	 */
	public static ContentResolver resolver=null;
	
	/**
	 * Keeps only the column name; the second constructor argument is accepted but never stored, so
	 * two specs with the same column are indistinguishable here.
	 */
	public static class FieldSpec {
	    public FieldSpec(String column, int kind) {
			name=column;
		}

	    public String name;
		
	}
	
	/**
	 * A field id is a position in this array, from 0 to 21, and getFieldName looks it up. Column
	 * names repeat (data1 appears many times) because the provider stores different data kinds in
	 * the same generic columns.
	 */
	public static final FieldSpec fieldSpecs[] = { new FieldSpec("data2", 0), new FieldSpec("data5", 0), new FieldSpec("data3", 0), new FieldSpec("data7", 0), new FieldSpec("data8", 0), new FieldSpec("data9", 0), new FieldSpec("data1", 1), new FieldSpec("data4", 0), new FieldSpec("data6", 0), new FieldSpec("data1", 2), new FieldSpec("data5", 2), new FieldSpec("data4", 2), new FieldSpec("data1", 3), new FieldSpec("data1", 4), new FieldSpec("data1", 6), new FieldSpec("data1", 7), new FieldSpec("data1", 8), new FieldSpec("data1", 9), new FieldSpec("data1", 10), new FieldSpec("data1", 11), new FieldSpec("data1", 12), new FieldSpec("data15", 5) };
	
	/**
	 * The index is the local phone type and the value is the provider's TYPE number. Reads search
	 * values from index 1 upward in matchPhoneType, and writes index directly through
	 * indexOrDefault. Indexes 0 and 5 both map to provider type 0 and are told apart only by the
	 * labels "TypeUndefined" and "IPhone". Example: provider type 12 is found at index 6, and
	 * index 6 writes 12 back.
	 */
	public final static int[]  phoneTypes = new int[] {0, 3, 1, 7, 2, 0, 12, 5, 4, 13, 17};
	
	/**
	 * Same layout as phoneTypes: index 0 is type 0 labelled "TypeUndefined", and for example
	 * provider type 4 sits at index 3, so it reads as local 3 and writes back as 4.
	 */
	public final static int[] emailTypes=new int[] {0, 2, 1, 4, 3};

	/**
	 * Same layout; provider type 1 sits at index 2. The IM table has identical values and is kept
	 * as a separate array.
	 */
	public final static int[] addressTypes=new int[] {0, 2, 1, 3};
	
	public final static int[] imTypes=new int[] {0, 2, 1, 3};

	/**
	 * Same layout; provider type 7 sits at index 4, so a round trip of local 4 writes and reads
	 * type 7.
	 */
	public final static int[] websiteTypes=new int[] {0, 5, 4, 1, 7, 2, 3, 6};
	
	/**
	 * Fourteen entries, indexes 0 to 13. The relation handler also uses local index 14, one past
	 * the end, which buildRelationOperation sends through indexOrDefault to type 0 with a
	 * localized "Other" label. Provider type 9, for example, sits at index 3.
	 */
	public final static int[] relationTypes=new int[] {0, 8, 5, 9, 13, 2, 3, 6, 14, 10, 7, 1, 4, 12};
	
	/**
	 * A position here is the IM protocol number written to and read from the PROTOCOL column. For
	 * example, protocol "3" reads as "SKYPE", and findImServiceIndex turns "skype" back into 3.
	 */
	public final static String[] imServices=new String[]
	{
	  "AIM",
	  "MSN",
	  "YAHOO",
	  "SKYPE",
	  "QQ",
	  "GOOGLE TALK",
	  "ICQ",
	  "JABBER",
	  "NETMEETING",
	};
	
	/**
	 * parseDate tries these in order and stops at the first success, so the forms with a time must
	 * stay ahead of the date-only forms they start with.
	 */
	public final static String [] datePatterns=new String[]
	{	  
	  "yyyy-MM-dd HH:mm:ss",
	  "yyyy-MM-dd",
	  "--MM-dd HH:mm:ss",
	  "--MM-dd",
	};
	
	/**
	 * Like every put and add wrapper below, this forwards its arguments unchanged to a native
	 * setter. The read handlers call it with the raw cursor value, which may be null, and a tag
	 * naming the provider column it came from.
	 */
	public static void putMiddleName(long contact, String value, String prop)
	{
		SetMiddleName(contact,value, prop);
	}
	
	// Returns the index of type in types, 0 for "TypeUndefined", 5 for a phone labelled "IPhone",
	// -1 for any other custom label and -111 if the type is not in the table.
	public static int matchPhoneType(int type, String val, int swappedType, int[] types)
	{
		// Callers pass 0, the provider's custom type number, as swappedType, so a custom row is
		// identified only by its label.
		if (type==swappedType)
		{
			// The test compares references, so the "IPhone" case fires only when the phone table
			// itself is passed; an email row of type 0 labelled "IPhone" gives -1.
			if (types==phoneTypes && "IPhone".equals(val))
				return 5;
			if ("TypeUndefined".equals(val))
				return 0;
			return -1;
		}
		
		// The search starts at 1 because index 0 (and index 5 for phones) holds type 0, which the
		// branch above already handled. The first matching index wins, so provider phone type 2
		// gives 4.
		for(int i=1; i<types.length; i++)
		  if (type==types[i])
		    return i;
		
		// The phone and relation handlers give -111 its own branch. The email, address, IM and
		// website handlers test only for -1, so they pass -111 on as the index.
		return -111;
	}
	
	/**
	 * contactId is the native contact handle and deviceContactId the raw contact id. The cursor
	 * arrives positioned on one row, and a handler must not move it because getContactData
	 * advances it after each call.
	 */
	public interface RowHandler
	{
		void handleRow(Cursor cursor, long contactId, long deviceContactId);
	}

	public static void putFirstName(long contact, String value, String prop)
	{
		SetFirstName(contact, value, prop);
	}
	
	public static void putPhoneticFirstName(long contact, String value, String prop)
	{
		SetPhoneticFirstName(contact, value, prop);
	}
	
	public static void putPhoneticMiddleName(long contact, String value, String prop)
	{
		SetPhoneticMiddleName(contact, value, prop);
	}

	public static void putPhoneticLastName(long contact, String value, String prop)
	{
		SetPhoneticLastName(contact, value, prop);
	}

	public static void putSuffix(long contact, String value, String prop)
	{
		SetSuffix(contact, value, prop);
	}

	public static void putPrefix(long contact, String value, String prop)
	{
		SetPrefix(contact, value, prop);
	}

	public static void putLastName(long contact, String value, String prop)
	{
		SetLastName(contact, value, prop);
	}

	public static void putNickName(long contact, String value, String prop)
	{
		SetNickName(contact, value, prop);
	}

	public static void putDepartment(long contact, String value, String prop)
	{
		SetDepartment(contact, value, prop);
	}

	public static void putJobTitle(long contact, String value, String prop)
	{
		SetJobTitle(contact, value, prop);
	}

	public static void putOrganization(long contact, String value, String prop)
	{
		SetOrganization(contact, value, prop);
	}

	public static void putNote(long contact, String value, String prop)
	{
		SetNote(contact, value, prop);
	}

	public static void putPhoto(long contact, byte[] value, String prop)
	{
		SetPhoto(contact, value, prop);
	}

	public static void putBirthday(long contact, long  birthday, String prop)
	{
		SetBirthday(contact, birthday, prop);
	}

	public static void addPhoneByIndex(long contact, int phoneType, String number, String prop)
	{
		AddPhoneNumberI(contact, phoneType, number, prop);
	}

	public static void addPhoneByString(long contact, String phoneType, String number, String prop)
	{
		AddPhoneNumberS(contact, phoneType, number, prop);
	}

	public static void addEmailByIndex(long contact, int emailType, String email, String prop)
	{
		AddEmailI(contact, emailType, email, prop);
	}

	public static void addEmailByString(long contact, String emailType, String email, String prop)
	{
		AddEmailS(contact, emailType, email, prop);
	}

	public static void addAddressByIndex(long contact, int addressType, Address addr, String prop)
	{
		AddAddressI(contact, addressType, addr, prop);
	}

	public static void addAddressByString(long contact, String addressType, Address addr, String prop)
	{
		AddAddressS(contact, addressType, addr, prop);
	}

	public static void addImByIndex(long contact, int imType, String imService, String value, String prop)
	{
		AddIMI(contact, imType, imService, value, prop);
	}

	public static void addImByString(long contact, String imType, String imService, String value, String prop)
	{
		AddIMS(contact, imType, imService, value, prop);
	}

	public static void addUrlByIndex(long contact, int urlType, String url, String prop)
	{
		AddURLI(contact, urlType, url, prop);
	}

	public static void addUrlByString(long contact, String urlType, String url, String prop)
	{
		AddURLS(contact, urlType, url, prop);
	}

	public static void addRelationByIndex(long contact, int relationType, String name, String prop)
	{
		AddRelationI(contact, relationType, name, prop);
	}

	public static void addRelationByString(long contact, String relationType, String name, String prop)
	{
		AddRelationS(contact, relationType, name, prop);
	}

	public static void addPhoneBySpec(long contact, int standartType, String number, String prop, int specType)
	{
		AddPhoneNumberSpec(contact, standartType, number, prop, specType);
	}
	
	public static void addEventValue(long contact, String eventType, long value, String prop)
	{
		AddEvent(contact, eventType, value, prop);
	}
	
	/**
	 * Keeps first-seen order and drops repeats; projection relies on this because many constants
	 * below name the same generic column.
	 */
	public static void addIfAbsent(String column, ArrayList<String> list)
	{
		if (!list.contains(column))
			list.add(column);
	}
	
	/**
	 * Built once when the class loads. After deduplication each generic column appears once, so
	 * one cursor row can be read through whichever kind's constant matches its MIME type.
	 */
	public static String[] projection;
	static
	{
	  ArrayList<String> list=new ArrayList<String>();
	  addIfAbsent(ContactsContract.Data.MIMETYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredName.PREFIX,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Nickname.NAME,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Organization.COMPANY,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Organization.TITLE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Note.NOTE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Photo.PHOTO,list); 
	  addIfAbsent(ContactsContract.CommonDataKinds.Phone.LABEL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Phone.TYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Phone.NUMBER,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Email.LABEL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Email.TYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Email.ADDRESS,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredPostal.CITY,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredPostal.REGION,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredPostal.STREET,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Event.LABEL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Event.TYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Event.START_DATE,list);

	  addIfAbsent(ContactsContract.CommonDataKinds.Relation.TYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Relation.LABEL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Relation.NAME,list);

	  addIfAbsent(ContactsContract.CommonDataKinds.Im.TYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Im.LABEL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Im.PROTOCOL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Im.DATA,list);

	  addIfAbsent(ContactsContract.CommonDataKinds.Website.TYPE,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Website.LABEL,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Website.URL,list);

	  addIfAbsent(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID,list);
	  addIfAbsent(ContactsContract.CommonDataKinds.Contactables.PHOTO_ID,list);

	  projection=new String[list.size()];
	  list.toArray(projection);
	}
  
	/**
	 * Keys are the twelve MIME types that getContactData selects. Adding a kind needs a handler
	 * here, its columns in projection, and a matching placeholder and argument in both MIME-type
	 * selections, in getContactData and in updateContact.
	 */
	public static HashMap<String, RowHandler> mimeHandlers=new HashMap<String, RowHandler>();
	static
	{
	  // Every name column is forwarded even when null, so the native side receives nulls for
	  // absent parts rather than skipping them.
	  mimeHandlers.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  putFirstName(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)),"StructuredName.GIVEN_NAME");
		  putMiddleName(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)),"StructuredName.MIDDLE_NAME");
		  putLastName(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)),"StructuredName.FAMILY_NAME");
		  putPhoneticFirstName(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)),"StructuredName.PHONETIC_GIVEN_NAME");
		  putPhoneticMiddleName(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)),"StructuredName.PHONETIC_MIDDLE_NAME");
		  putPhoneticLastName(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)),"StructuredName.PHONETIC_FAMILY_NAME");
		  putSuffix(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)),"StructuredName.SUFFIX");
		  putPrefix(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)),"StructuredName.PREFIX");
		}
	  });
	  
	  mimeHandlers.put(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  putNickName(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)),"Nickname.NAME");
		}
	  });

	  // All three organization columns come from the same row and go to three separate native
	  // fields.
	  mimeHandlers.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  putOrganization(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)),"Organization.COMPANY");
		  putDepartment(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)),"Organization.DEPARTMENT");
		  putJobTitle(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)),"Organization.TITLE");
		}
	  });

	  mimeHandlers.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  putNote(contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)),"Note.NOTE");
		}
	  });

	  mimeHandlers.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  // Ignores the cursor and loads the raw contact's display photo. A photo that
		  // cannot be opened passes null.
		  putPhoto(contact, loadPhoto(deviceContactId),"Phone.PHOTO");
		}
	  });

	  mimeHandlers.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  // The label matters only for type 0 rows or when the row falls back to addPhoneByString,
		  // which passes it as the type text.
		  String label=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
		  int type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		  // There are three outcomes: a table index, -1 for a custom label other than "IPhone" or
		  // "TypeUndefined", or -111 for a provider type missing from phoneTypes.
		  int stIndex=matchType(type, label, 0, phoneTypeMap());
		  // A -1 result sends the raw label (possibly null) through addPhoneByString instead of an
		  // index.
		  if (stIndex!=-1)
		  {
		    // matchType(7, ...) resolves to index 3, the slot whose provider type is 7, and the
		    // real type travels as specType. Example: type 6 is stored as local 3 with spec 6, and
		    // buildPhoneOperation later writes 6 back because index 3 maps to 7.
		    if (stIndex==-111)
		    {
		      // type has no standard index: pass it on as a special type
		      addPhoneBySpec(contact,
					   matchType(7, label, 0, phoneTypeMap()),
					   cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),"Phone.NUMBER",type);
		    }
		    else
		      addPhoneByIndex(contact, stIndex,
		        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),"Phone.NUMBER");
		  }
		  else 
		    addPhoneByString(contact,label,
					 cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),"Phone.NUMBER");
		}
	  });

	  mimeHandlers.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  String label=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
		  int type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
		  // Provider email type 2, for example, becomes local index 1; a type-0 row labelled
		  // "TypeUndefined" becomes 0.
		  int stIndex=matchType(type,label,0, emailTypeMap());
		  if (stIndex!=-1)
		    addEmailByIndex(contact,stIndex,
		      cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)),"Email.DATA");
		  else 
		    addEmailByString(contact,label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)),"Email.DATA");
		}
	  });

	  mimeHandlers.put(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  // The Address carries no locale. Only the five postal columns are copied and every other
		  // Address field stays unset; the same five are what buildAddressOperation writes back.
		  Address addr=new Address(null);
		  addr.setLocality(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
		  addr.setAdminArea(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
		  addr.setPostalCode(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
		  addr.setCountryName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
		  addr.setThoroughfare(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));

		  String label=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
		  int type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
		  // The tag passed below names the formatted-address column, although that column is
		  // neither in projection nor read here.
		  int stIndex=matchType(type,label,0,addressTypeMap()); 
		  if (stIndex!=-1)
		    addAddressByIndex(contact,stIndex,addr,"StructuredPostal.FORMATTED_ADDRESS");
		  else
		    addAddressByString(contact,label, addr,"StructuredPostal.FORMATTED_ADDRESS");
		}
	  });
		  
	  mimeHandlers.put(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  // Protocol is stored as text, matching buildImOperation's String.valueOf. A value of -1
		  // takes the service name from the custom-protocol column; any other value is used
		  // directly as an index into imServices.
		  int protocol=Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL)));
		  String service=protocol==-1? cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL)) : imServices()[protocol];
		  String label=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
		  int type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
		  // The IM type table is searched like the others; a type-0 row with a custom label goes
		  // through addImByString.
		  int stIndex=matchType(type,label,0,imTypeMap()); 
		  if (stIndex!=-1)
		    addImByIndex(contact, stIndex, service, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)),"Im.DATA");
		  else addImByString(contact, label, service, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)),"Im.DATA");
		}
	  });

	  mimeHandlers.put(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  String label=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
		  int type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
		  // Provider website type 5, for example, maps to local index 1; custom labels fall
		  // through to addUrlByString.
		  int stIndex=matchType(type,label,0,websiteTypeMap()); 
		  if (stIndex!=-1)
		    addUrlByIndex(contact, stIndex, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)),"Website.URL");
		  else 
		    addUrlByString(contact, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)),"Website.URL");
		}
	  });
		  
	  mimeHandlers.put(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  // A start date that no pattern can parse yields null, and the whole row is skipped.
		  Date date=parseDateValue(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)));
		  if (date!=null)
		  {
		    long dateVal=date.getTime();
		    int type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
		    // A birthday goes to the single birthday field. Every other event type is added as a
		    // labelled event with the same millisecond value.
		    if (type==ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
		      putBirthday(contact, dateVal,"Event.START_DATE");
		    else
		    {
		      int value=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
		      // Type 0 passes the row's own label. Type 1 becomes "Anniversary" (or "Юбилей" under
		      // a Russian locale) through getTypeLabel, which getTypeIndex turns back into 1 on
		      // write.
		      addEventValue(contact, value==0? cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL)): getTypeLabel(value), dateVal,"Event.START_DATE");
		    }
		  }
		}
	  });

	  mimeHandlers.put(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, new RowHandler()
	  {
		@Override
		public void handleRow(Cursor cursor, long contact, long deviceContactId)
		{
		  String label=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
		  int type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
		  // A relation of provider type 13, for example, finds index 4 in relationTypes.
		  int stIndex=matchType(type,label, 0, relationTypeMap()); 
		  // Unlike the other kinds, -111 (type not in the table) goes by label here. No label, or a
		  // label of Other or Другой, in any case and under either locale, becomes index 14. Any
		  // other label is passed on as a string.
		  if (stIndex!=-1 && stIndex!=-111)
		    addRelationByIndex(contact,stIndex,cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)),"Relation.NAME");
		  else if (label!=null && !(label.equalsIgnoreCase("Другой")||label.equalsIgnoreCase("Other")))
		    addRelationByString(contact,label,cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)),"Relation.NAME");
		  else 
		    addRelationByIndex(contact,14, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)),"Relation.NAME");
		}
	  }); 
	}

	/**
	 * These accessors return the shared arrays themselves rather than copies. matchPhoneType's
	 * reference check against phoneTypes depends on that.
	 */
	public static int[] phoneTypeMap() {
	  return phoneTypes;
	}

	public static int[] emailTypeMap() {
	  return emailTypes;
	}

	public static int[] addressTypeMap() {
	  return addressTypes;
	}

	public static int[] imTypeMap() {
	  return imTypes;
	}

	public static int[] websiteTypeMap() {
	  return websiteTypes;
	}

	public static int[] relationTypeMap() {
	  return relationTypes;
	}

	public static String[] imServices() {
	  return imServices;
	}
	
	/**
	 * The first call requires App.sActivity to be set; later calls return the cached resolver
	 * without touching the activity.
	 */
	public static ContentResolver getResolver()
	{
		if (resolver==null)
	  {
		  	resolver=App.sActivity.getContentResolver();
	  }
		return resolver;
	}
	
	/**
	 * An id outside 0 to 21 silently falls back to entry 0. For example, 6 gives "data1", and both
	 * -1 and 22 give "data2".
	 */
	@Keep
	public static String getFieldName(int fieldId)
	  {
		FieldSpec spec;
		if (fieldId>=0 && fieldId<fieldSpecs.length)
			spec=fieldSpecs[fieldId];
		else 
	      spec=fieldSpecs[0]; 
		
	    return spec.name;
	  }
	
	/**
	 * Inserts a raw contact under the given account with aggregation disabled, so the provider
	 * does not merge it into another contact. It then writes every field in one batch and returns
	 * the new raw contact id, or -1 when the batch fails and the raw contact is deleted again.
	 */
	@Keep  
	static public long addContact(final long contact, String accountName, String accountType)
	{
	    ContentValues contentValues = new ContentValues();
	    contentValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
	    contentValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
	    contentValues.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
	    // Insert an empty contact.

	    final long deviceContactId = ContentUris.parseId(getResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contentValues));
	    
	    // The raw contact already exists at this point, so a failed batch would leave an empty
	    // contact behind; deleting it keeps a failure from adding anything.
	    if (!writeContactData(contact, deviceContactId))
	    {
	      deleteContact(deviceContactId);
	      return -1;
	    }
	   	    
	   	return deviceContactId;
	}

	/**
	 * Name, organization, nickname and note rows are always inserted, even when every value is
	 * null. Photo and birthday rows are added only when present. After that comes one row per
	 * element handle in each native list. Returns false when the batch fails.
	 */
	public static boolean writeContactData(final long contact, final long deviceContactId) 
	{
		ArrayList<ContentProviderOperation> crudOps=new ArrayList<ContentProviderOperation>();
		ContentProviderOperation builder;
		
	    // Every operation carries deviceContactId as a fixed value from newDataInsert rather than
	    // a back reference. The raw contact must therefore exist before this batch runs, which is
	    // why addContact inserts it first.
	    builder=buildNameOperation(contact,deviceContactId);
	    crudOps.add(builder);

		builder=buildOrganizationOperation(contact, deviceContactId);
	    crudOps.add(builder);

	    builder=buildNicknameOperation(contact,deviceContactId);
	    crudOps.add(builder);

		builder=buildNoteOperation(contact,deviceContactId);
	    crudOps.add(builder);
	       
	    // The photo and birthday helpers append to crudOps themselves because they may add
	    // nothing.
	    addPhotoOperation(crudOps, contact, deviceContactId);

	    addBirthdayOperation(crudOps, contact, deviceContactId);

	    // Each native list returns element handles; rows are inserted in list order, and an empty
	    // array adds no rows of that kind.
	    long[] numbers=GetPhoneNumbers(contact);
	    for(int i=0; i<numbers.length; i++)
	    {
	    	builder=buildPhoneOperation(numbers[i], deviceContactId);
	    	crudOps.add(builder);
	    }
	    
	    long[] emails=GetEmails(contact);
	    for(int i=0; i<emails.length; i++)
	    {
	    	builder=buildEmailOperation(emails[i],deviceContactId);
	    	crudOps.add(builder);
	    }

	    long[] addrs=GetAddresses(contact);
	    for(int i=0; i<addrs.length; i++)
	    {
	    builder=buildAddressOperation(addrs[i],deviceContactId);
	    crudOps.add(builder);
	    }

	    long[] IMs=GetIMs(contact);
	    for(int i=0; i<IMs.length; i++)
	    {
	    	builder=buildImOperation(IMs[i], deviceContactId);
	    	crudOps.add(builder);
	    }

	    long[] urls=GetURLs(contact);
	    for(int i=0; i<urls.length; i++)
	    {
	    	builder=buildWebsiteOperation(urls[i],deviceContactId);
	    	crudOps.add(builder);
	    }

	    long[] relations=GetRelations(contact);
	    for(int i=0; i<relations.length; i++)
	    {
	    	builder=buildRelationOperation(relations[i],deviceContactId);
	    	crudOps.add(builder);
	    }

	    long[] events=GetEvents(contact);
	    for(int i=0; i<events.length; i++)
	    {
	    	// Events use the appending form because addEventOperation skips elements with no time
	    	// or an empty date.
	    	addEventOperation(crudOps, events[i],deviceContactId);
	    }

	    // All rows go through a single applyBatch. An exception is printed and not rethrown; the
	    // caller gets false.
	    try
	    {
	        // Because the rows go in one batch, a failure of any one insert leaves no data from
	        // this call. Here "false" only reports the failure, while addContact also deletes the
	        // raw contact.
	        getResolver().applyBatch(ContactsContract.AUTHORITY, crudOps);
	        return true;
	     }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	@Keep  
	static public void deleteContact(final long  deviceContactId)
	{
		// The id is bound as a selection argument. The result count is not checked, so an unknown
		// id deletes nothing without any signal.
		getResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(deviceContactId)});
	}
	
	/**
	 * whereExpr and notExpr are raw selection strings over the data table, with no arguments; a
	 * null whereExpr matches every row. Example: if whereExpr hits rows of raw contacts 5, 5 and 9
	 * and notExpr hits 9, the result is {5}.
	 */
	@Keep
	static public long[] doFindQuery(String whereExpr, String notExpr)
	{
		try
		{
		  ArrayList<Long> dataIds=new ArrayList<Long>();
		  Cursor data=getResolver().query(ContactsContract.Data.CONTENT_URI,new String[] {ContactsContract.Data.RAW_CONTACT_ID}, whereExpr, null, null);
		  if (data!=null)
		  {
		    if (data.moveToFirst())
		    {
			  final int idFld=data.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
		      do
		      {
		        long id=data.getLong(idFld);
		        // Several data rows can belong to one raw contact, so each id is kept once, in the
		        // order the cursor first returns it.
		        if (!dataIds.contains(id))
		          dataIds.add(id);
		      }
		      while (data.moveToNext());
		    }
		    data.close();
		  }
		  // A null or empty notExpr skips the second query, and every id from the first is kept.
		  if (notExpr!=null && !notExpr.isEmpty())
		  {
			data=getResolver().query(ContactsContract.Data.CONTENT_URI,new String[] {ContactsContract.Data.RAW_CONTACT_ID}, notExpr, null, null);
			if (data!=null)
		    {
		      if (data.moveToFirst())
		      {
		        final int idFld=data.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
			    do
		        {
		          long id=data.getLong(idFld);
		          // id is a primitive long, which cannot narrow to int, so remove boxes it and
		          // deletes by value; an int here would switch to removing by position.
		          if (dataIds.contains(id))
		            dataIds.remove(id);
		        }
		        while (data.moveToNext());
		      }
		      data.close();
		    }
		  }
		  long result[]=new long[dataIds.size()];
		  for (int i=0; i<result.length; i++)
		    result[i]=dataIds.get(i);
		  return result;
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		  // Any exception yields null, while a query that matches nothing yields an empty array,
		  // so callers must handle both.
		  return null;
		}
	}
	
	@Keep
	static public void getContactAccount(final long contact, final long deviceContactId)
	{
	    // Reads the account of one raw contact; if the id has no row, the native account is left
	    // untouched.
	    Cursor data=getResolver().query(ContactsContract.RawContacts.CONTENT_URI,
	    					new String [] {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
	                        ContactsContract.RawContacts._ID+"=?",
	                        new String [] {String.valueOf(deviceContactId)}, null);
	    
	    if (data!=null)
	    {
	      if (data.moveToFirst())
	      {
	    	SetContactAccount(contact, data.getString(data.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)), data.getString(data.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE))); 
	      }
	      data.close();
	    }
	  
	}
	
	@Keep
	static public void getContactAccounts(final long contact)
	{
		AccountManager mgr=AccountManager.get(App.sActivity);
		Account acc[]=mgr.getAccounts();
		
		// Device accounts fill positions 0 to n-1, and the local pseudo account goes last at
		// position n. With two accounts, for example, the local one is at index 2.
		for(int i=0;i<acc.length;i++)
			InsertAccountToArray(contact, i, acc[i].name, acc[i].type);
		InsertAccountToArray(contact, acc.length, "localNameAccount","localTypeAccount"); 
	}
	
	@Keep
	static public void getLocalContactAccount(final long contact)
	{
		// Uses the same local name and type strings that getContactAccounts appends as its last
		// entry.
		SetAccountData(contact, "localNameAccount","localTypeAccount");
	}
	
	@Keep
	static public boolean getContactData(final long contact, final long deviceContactId)
	{
	    // The selection has twelve MIME placeholders after the raw contact id, and the argument
	    // array must list exactly twelve types in matching count. Sorting by MIME type keeps all
	    // rows of one kind together.
	    Cursor data=getResolver().query(ContactsContract.Data.CONTENT_URI,
	    		projection,
	                        ContactsContract.Data.RAW_CONTACT_ID+"=? AND ("+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=?)",
	                        new String [] {String.valueOf(deviceContactId),
	                                       ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
	          							   ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
	          							   ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
	                                       ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE}, ContactsContract.Data.MIMETYPE+" ASC");
	    
	    boolean found=false;
	    if (data!=null)
	    {
	      try
	      {
	  	  if (data.moveToFirst())
          {
	  	  	// Rows whose MIME type has no handler are skipped; with the selection above, every
	  	  	// returned type has one.
	  	  	final int mimeColumn=data.getColumnIndex(ContactsContract.Data.MIMETYPE);
	        do
	        {
	          RowHandler handler=mimeHandlers.get(data.getString(mimeColumn));
	          if (handler!=null)
	            handler.handleRow(data,contact,deviceContactId);
	        }
	        while (data.moveToNext());
	        // "found" turns true only when at least one row exists. A raw contact with no matching
	        // rows, or a null cursor, returns false.
	        found=true;
	      }
	      }
	      finally
	      {
	      // The cursor is closed in finally, so an exception from a handler still releases it
	      // before propagating.
	      data.close();
	      }
	    }
	    return found;
	}
	
	@Keep
	static public void updateContact(final long contact, final long deviceContactId)
	{
	    String where = ContactsContract.RawContacts._ID + "=?";
	    Cursor  cursor = getResolver().query(ContactsContract.RawContacts.CONTENT_URI,
	                                                     new String [] 
	                                                		{ContactsContract.RawContacts._ID},
	                                                      where,
	                                                      new String [] {String.valueOf(deviceContactId)}, null);
	    // If the raw contact id has no row, nothing is deleted or written.
	    if (cursor != null)
	    {
	      if (cursor.moveToFirst())
	      {
	      	ArrayList<ContentProviderOperation> crudOps=new ArrayList<ContentProviderOperation>(); 

	      	where= ContactsContract.Data.RAW_CONTACT_ID+"=? AND ("+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=? OR "+
	                        ContactsContract.Data.MIMETYPE+"=?)";
			// Only rows of the twelve kinds this class writes are deleted; rows of any other MIME
			// type on the raw contact survive the update.
			crudOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
	      			      .withSelection(where,new String[] 
	                                  { String.valueOf(deviceContactId),
	                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
	          							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
          							    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
	                                    ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE})
	      			      .build());
	        
    		// The delete is its own batch. A failure is printed and not rethrown, and the rewrite
    		// below still runs.
    		try
    		{
	    		getResolver().applyBatch(ContactsContract.AUTHORITY,crudOps);
    		}
    		catch (Exception e)
    		{
	    		e.printStackTrace();
    		}
	    		
	    	// The existence cursor is closed before writeContactData, which runs its own batch of
	    	// inserts.
	    	cursor.close();
	    	writeContactData(contact, deviceContactId);		    	
	      }
	      else
	        cursor.close();
	    }
	}

	@Keep
	static public int getContactsCount()
	{
		// Counts only raw contacts whose deleted flag is 0; a null cursor gives 0.
		Cursor cursor=getResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},  ContactsContract.RawContacts.DELETED+"='0'", null, null);
		
		int count=0;
		if (cursor!=null)
		{
			count=cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public static byte[] loadPhoto(long deviceContactId) 
	{
    // Builds the display-photo path under the raw contact's URI rather than reading the photo
    // columns of the data row.
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, deviceContactId);
    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
    AssetFileDescriptor fd=null;
    FileInputStream stream=null;
    byte[] value=null;
    
    try
    {
    	fd = App.sActivity.getContentResolver().openAssetFileDescriptor(photoUri, "r");
    	stream = fd.createInputStream();
        // The buffer is sized from the descriptor length and filled with a single read call.
        value=new byte[(int)fd.getLength()];
        stream.read(value);
    }
    catch (IOException ignored)
    {
    	// Any IOException returns null, including the case where the provider has no display photo
    	// to open. The finally block still closes the stream if it was created.
    	return null;
    }
    finally 
    {
    	if (stream!=null)
    	{
    		try
    		{
    			stream.close();
    		}
    		catch (IOException ignored){}
    	}
    }    
    
    return value;
	}
	
	/**
	 * Patterns are tried in order and the first success wins, all in UTC. The longer pattern comes
	 * first because parse accepts a leading match: if yyyy-MM-dd were tried first, "1990-05-17
	 * 10:30:00" would parse without its time. Year-less forms get year 1600, the mark of a date
	 * without a year that the write side turns back into "--MM-dd", so "--05-17" parses as 17 May
	 * 1600. If nothing matches, including the locale's short date format, the result is null.
	 */
	public static Date parseDate(String dateVal)
	{
    // A year-less value gains the marker year: "--05-17" becomes "1600-05-17", which the date-only
    // pattern then accepts.
    if (dateVal.startsWith("--"))
      dateVal="1600"+dateVal.substring(1);
    Date value=null;
    // One format instance is reused; parseWithPattern swaps its pattern on each attempt, while the
    // UTC zone set here stays in force.
    SimpleDateFormat format=new SimpleDateFormat();
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    int i=0;
    do
    {
      value=parseWithPattern(dateVal,format,datePatterns[i++]);
    }
    while (i<datePatterns.length && value==null);
    // This is the last resort, the locale's short date format, also read in UTC; its
    // ParseException is swallowed and null is returned.
    if (value==null)
    {
    	format=(SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
      try
      {
        value=format.parse(dateVal);
      }
      catch (ParseException e)
      {
      }
    }
    return value; 
	}
	
  /**
   * Changes the pattern of the format that is passed in, so the caller's instance keeps the last
   * pattern tried. A parse failure returns null instead of throwing.
   */
  public static Date parseWithPattern(String dateVal,SimpleDateFormat format,String pattern)
	{
    Date value=null;
    try
    {
      format.applyPattern(pattern);
      value=format.parse(dateVal);
    }
    catch (ParseException e)
    {
      value=null;
    }
    return value;
 	}
	
	/**
	 * Checks only the language code, so any Russian-language locale counts whatever its country.
	 */
	public static boolean isRussianLocale()
	{
	  String language=Locale.getDefault().getLanguage();
	  if (language.equalsIgnoreCase("ru"))
	    return true;
	  return false;
	}
	
  /**
   * Position plus one is the provider event type number (1 and 2). The two arrays must stay the
   * same length and order.
   */
  public static final String englishTypeLabels[]=new String[]{ "Anniversary", "Other" };
  public static final String russianTypeLabels[]=new String[]{ "Юбилей", "Другой" };
  
  /**
   * Precondition: type must be 1 or 2; type 1 gives the first label. Any other value indexes
   * outside the array.
   */
  public static String getTypeLabel(int type)
  {
    final String typeLabels[]=isRussianLocale()? russianTypeLabels : englishTypeLabels;
    return typeLabels[type-1];
  }
  
  /**
   * Matching ignores case but uses only the current locale's labels. Under a Russian locale
   * "Anniversary" returns 0 and is written as a custom label; a null value also returns 0.
   */
  public static int getTypeIndex(String value)
  {
    final String typeLabels[]=isRussianLocale()? russianTypeLabels : englishTypeLabels;
    for (int i=0; i<typeLabels.length; i++)
      if (typeLabels[i].equalsIgnoreCase(value))
        return i+1;
    return 0;
  }
  /**
   * Every data kind goes through the phone matcher; its "IPhone" branch applies only when
   * phoneTypes itself is passed.
   */
  public static int matchType(int type, String val, int swappedType, int[] types)
  {
    return matchPhoneType(type,val,swappedType,types);
  }
	/**
	 * Turns a local index into a provider type number. With emailTypes, for example, index 2 gives
	 * 1, while index 9 or -1 gives the default.
	 */
	public static int indexOrDefault(int index, int def, int[] values)
	{
		if (index<0 || index>=values.length)
			return def;
		return values[index];
	}
	
	public static Date parseDateValue(String dateVal)
	{
	  return parseDate(dateVal);
	}
	
	/**
	 * Starts an insert bound to an existing raw contact by id; each builder adds its MIME type and
	 * columns before build.
	 */
	static public ContentProviderOperation.Builder newDataInsert(final long deviceContactId)
	{
	  return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		      .withValue(ContactsContract.Data.RAW_CONTACT_ID, deviceContactId);
	}
  
	/**
	 * Every name part is written even when the native getter returns null, so a name row always
	 * exists after writeContactData.
	 */
	static public ContentProviderOperation buildNameOperation(final long contact,final long deviceContactId)
	{
	  return newDataInsert(deviceContactId) 
	      .withValue(ContactsContract.Data.MIMETYPE,
		         ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, GetFirstName(contact))
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,GetMiddleName(contact))
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, GetLastName(contact))
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, GetPhoneticFirstName(contact))
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, GetPhoneticMiddleName(contact))
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, GetPhoneticLastName(contact))
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, GetSuffix(contact))
	       .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, GetPrefix(contact))
	       .build();
	}
	
	static public ContentProviderOperation buildOrganizationOperation(final long contact,final long deviceContactId)
	{
	  return newDataInsert(deviceContactId) 
	      .withValue(ContactsContract.Data.MIMETYPE,
		         ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	      .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, GetOrganization(contact))
	      .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, GetDepartment(contact))
	      .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, GetJobTitle(contact))
	      .build();
	}

	static public ContentProviderOperation buildNicknameOperation(final long contact,final long deviceContactId)
	{
    return newDataInsert(deviceContactId) 
      .withValue(ContactsContract.Data.MIMETYPE,
		  ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
	   .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, GetNickName(contact))
	   .build();
	}
	
	static public ContentProviderOperation buildNoteOperation(final long contact,final long deviceContactId)
	{
	  return newDataInsert(deviceContactId)
	      .withValue(ContactsContract.Data.MIMETYPE,
		         ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
	      .withValue(ContactsContract.CommonDataKinds.Note.NOTE, GetNote(contact))
	      .build();
	}

	static public void addPhotoOperation(ArrayList<ContentProviderOperation> crudOps, final long contact,final long deviceContactId)
	{
	  // A null photo adds no row; a non-null array is stored as the row's photo bytes as is.
	  byte[] photoData=GetPhoto(contact);
	  if (photoData!=null)
		crudOps.add(newDataInsert(deviceContactId)
	           .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
	           .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,photoData)
	           .build());
	} 

	/**
	 * Long.MIN_VALUE from GetBirthday means no birthday, and then no event row is added. The year
	 * is checked and the string is formatted in UTC. For example, 9
	 * March 1985 00:00 UTC gives "1985-03-09", and a date in year 1600 gives "--03-09".
	 */
	static public void addBirthdayOperation(ArrayList<ContentProviderOperation> crudOps, final long contact,final long deviceContactId)
	{
	  long birthday=GetBirthday(contact);
	  if (birthday!=Long.MIN_VALUE)
	  {
	  	// The calendar works in UTC so that the year test agrees with the UTC string built below.
	  	// A birthday whose UTC year is 1600 therefore gives "--MM-dd".
	  	Date date=new Date(birthday);
	  	Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	  	calendar.setTime(date);
	  	
	  	SimpleDateFormat sdf=new SimpleDateFormat(" HH:mm:ss");
	  	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

	  	
	  	String datePattern;
	  	
	  	// year 1600 marks a birthday without a year
	  	if (calendar.get(Calendar.YEAR)==1600)
	  		datePattern="--MM-dd";
	  	else
	  		datePattern="yyyy-MM-dd";

	  	String result=sdf.format(calendar.getTime());
	  	
	    if (result.equalsIgnoreCase("00:00:00"))
	        datePattern+=" HH:mm:ss"; 
	  
	  	sdf.applyPattern(datePattern);

	  	// The original instant is formatted with the chosen pattern in UTC. For example, 9 March
	  	// 1985 00:00 UTC gives "1985-03-09".
	  	result=sdf.format(date);
	  	
	  	crudOps.add(newDataInsert(deviceContactId)
	    		      	 .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
	    		           .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, result)
	    		           .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
	    		           .build());
  	  }
	}
	
	static public ContentProviderOperation buildPhoneOperation(final long element, final long deviceContactId)
	{
	  ContentProviderOperation.Builder builder=newDataInsert(deviceContactId)
      			.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	      		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, GetElementValue(element));
	     
	  // A string type is stored as the provider's custom type 0 with the text as its label.
	  if (isElementStringType(element))
		  builder
			  .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
	      .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, GetElementTypeString(element));
		else
		{  
		  int spec = GetElementTypeSpec(element);
		  int type = GetElementTypeInteger(element);
		  // Despite its name, stIndex holds the provider type number here; an out-of-range local
		  // type falls back to 0.
		  int stIndex=indexOrDefault(type,0,phoneTypes);
		  builder
			  .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,(spec==-1 || stIndex!=7) ? stIndex : spec);
		  // Local types 5 and 0 both map to provider type 0, so they get labels that
		  // matchPhoneType reads back as 5 and 0.
		  if (type==5)
			  builder
		      	.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,"IPhone");  
		  else if (type==0)
			  builder
			  	.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,"TypeUndefined");
		}
		return builder.build();
	}
	
	static public ContentProviderOperation buildEmailOperation(final long element,final long deviceContactId)
	{
	  ContentProviderOperation.Builder builder=newDataInsert(deviceContactId)
	      		.withValue(ContactsContract.Data.MIMETYPE,
	                         ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
	      		.withValue(ContactsContract.CommonDataKinds.Email.DATA, GetElementValue(element));
	   int stIndex;    
	   if (isElementStringType(element))
	   {
		 builder
		 .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0/*TypeCustom*/)
	     .withValue(ContactsContract.CommonDataKinds.Email.LABEL,GetElementTypeString(element));	 
	   }
	   else 
	   {
	     int type=GetElementTypeInteger(element);
		 // For example, local index 3 writes provider type 4. An index outside the table writes 0
		 // with no label, which the email handler later reads as a custom label.
		 stIndex=indexOrDefault(type, 0/*TypeCustom*/, emailTypes);
		 builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, stIndex);
		 if (type==0) 
		  builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL,"TypeUndefined");
	   }
	   
	return builder.build();
	}
	
	static public ContentProviderOperation buildAddressOperation(final long element, final long deviceContactId)
	{
	  ContentProviderOperation.Builder builder=newDataInsert(deviceContactId)
	      .withValue(ContactsContract.Data.MIMETYPE,
		         ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	  // Exactly the five fields the address handler reads are written, so other Address fields do
	  // not survive a round trip.
	  Address addr=GetAddressElementValue(element);
	  
	  builder
	      .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.getLocality())
	      .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.getAdminArea())
	      .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.getPostalCode())
	      .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.getCountryName())
	      .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.getThoroughfare());

	   int stIndex;    
	   if (isElementStringType(element))
	   {
		 builder
		 .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0/*TypeCustom*/)
	     .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, GetElementTypeString(element));	 
	   }
	   else 
	   {
	     int type=GetElementTypeInteger(element);
		 stIndex=indexOrDefault(type, 0/*TypeCustom*/, addressTypes);
		 // For example, local index 2 writes provider type 1. Local 0 gets the "TypeUndefined"
		 // label so that it reads back as 0.
		 builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, stIndex);
		 if (type==0) 
		  builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,"TypeUndefined");
	   }
	   return builder.build();
	}
	
	/**
	 * Matching ignores case and returns the first equal position; an unknown or custom service
	 * name gives -1.
	 */
	static public int findImServiceIndex(String imService)
	{
	  for (int i=0; i<imServices.length; i++)
	    if (imServices[i].equalsIgnoreCase(imService))
	      return i;
	  return -1;
	}

	static public ContentProviderOperation buildImOperation(final long element, final long deviceContactId)
	{
	  String imService=GetImElementImType(element);
	  // The protocol is written as text to match the handler's parseInt. A -1 result also stores
	  // the service name itself in the custom-protocol column.
	  int protocol=findImServiceIndex(imService);  
	  ContentProviderOperation.Builder builder=newDataInsert(deviceContactId)
	      			.withValue(ContactsContract.Data.MIMETYPE,
	                             ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
	      			.withValue(ContactsContract.CommonDataKinds.Im.DATA, GetImElementId(element))
	      			.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, String.valueOf(protocol));
	  if (protocol==-1)
	      builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, imService);

	  int stIndex;    
	  if (isImElementStringType(element))
	  {
			 builder
			 .withValue(ContactsContract.CommonDataKinds.Im.TYPE, 0/*TypeCustom*/)
		     .withValue(ContactsContract.CommonDataKinds.Im.LABEL, GetImElementTypeString(element));
	  }
	  else
	  {
		 int type=GetImElementTypeInteger(element);
		 // Same mapping as the other kinds: the local index selects the provider type, and 0 is
		 // labelled "TypeUndefined".
		 stIndex=indexOrDefault(type, 0/*TypeCustom*/, imTypes);
		 builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, stIndex);
		 if (type==0) 
			 builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL,"TypeUndefined");
	  }
	  return builder.build();
	}
	
	static public ContentProviderOperation buildWebsiteOperation(final long element, final long deviceContactId)
	{
	  ContentProviderOperation.Builder builder=newDataInsert(deviceContactId)
	      			.withValue(ContactsContract.Data.MIMETYPE,
	                             ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
	      			.withValue(ContactsContract.CommonDataKinds.Website.URL, GetElementValue(element));

	  int stIndex;    
	  if (isElementStringType(element))
	  {
			 builder
			 .withValue(ContactsContract.CommonDataKinds.Website.TYPE, 0/*TypeCustom*/)
		     .withValue(ContactsContract.CommonDataKinds.Website.LABEL, GetElementTypeString(element));
	  }
	  else
	  {
		 int type=GetElementTypeInteger(element);
		 // For example, local index 1 writes provider type 5; an index outside the table writes 0
		 // with no label.
		 stIndex=indexOrDefault(type, 0/*TypeCustom*/, websiteTypes);
		 builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, stIndex);
		 if (type==0) 
			 builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL,"TypeUndefined");
	  }
	  
	  return builder.build();
	}
	
	static public ContentProviderOperation buildRelationOperation(final long element, final long deviceContactId)
	{
	  ContentProviderOperation.Builder builder=newDataInsert(deviceContactId)
	      			.withValue(ContactsContract.Data.MIMETYPE,
	                             ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
	      			.withValue(ContactsContract.CommonDataKinds.Relation.NAME, GetElementValue(element));
	  
	  if (isElementStringType(element))
	  {
			 builder
			 .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 0/*TypeCustom*/)
		     .withValue(ContactsContract.CommonDataKinds.Relation.LABEL, GetElementTypeString(element));
	  }
	  else
	  {
		 // stIndex is the provider relation type. Local 0 and any out-of-range index, such as the
		 // handler's 14, give 0.
		 int stIndex=indexOrDefault(GetElementTypeInteger(element),0/*TypeCustom*/,relationTypes);
		 // Type 0 is written with a localized "Other" label, which the relation handler maps back
		 // to local index 14 under either locale.
		 if (stIndex!=0)
			 builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE,stIndex);
		 else
		 {
			 builder
			 .withValue(ContactsContract.CommonDataKinds.Relation.TYPE,0);
			 if (isRussianLocale())
				 builder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL,"Другой");
			 else
				 builder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL,"Other");
		 }
	  }
	  return builder.build();
	}
	
	static public void addEventOperation(ArrayList<ContentProviderOperation> crudOps, final long element,final long deviceContactId)
	{
	  long eventTime=GetEventElementValue(element);
	  // Long.MIN_VALUE from the native side means the event has no time, so no row is added.
	  if (eventTime==Long.MIN_VALUE)
	    return;
	  Date date=new Date(eventTime);
	  // This calendar uses the device's default time zone, so the empty-date and year tests below
	  // read local fields, while the string is formatted in UTC.
	  Calendar calendar=Calendar.getInstance();
	  calendar.setTime(date);
	  // 0001-01-01 00:00:00 means an empty date
	  if (calendar.get(Calendar.YEAR)==1L && 
	      calendar.get(Calendar.MONTH)==Calendar.JANUARY && 
	      calendar.get(Calendar.DAY_OF_MONTH)==1 && 
	      calendar.get(Calendar.HOUR)==0 &&
	      calendar.get(Calendar.MINUTE)==0 &&
	      calendar.get(Calendar.SECOND)==0)
	    return;
	  		
	  SimpleDateFormat sdf=new SimpleDateFormat(" HH:mm:ss");
	  sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	  	
	  String datePattern;
	  	
	  // Any year up to 1600 is written without a year: 1600-03-09 gives "--03-09", while
	  // 1985-03-09 gives "1985-03-09".
	  if (calendar.get(Calendar.YEAR)<=1600)
	  {
		datePattern="--MM-dd";
	  } 
	  else
	  {
	  	datePattern="yyyy-MM-dd";	
	  }
	  	String result=sdf.format(calendar.getTime());
	  	
	    if (result.equalsIgnoreCase("00:00:00"))
	        datePattern+=" HH:mm:ss"; 
	  	sdf.applyPattern(datePattern);
	  	result=sdf.format(date);
	    
	    ContentProviderOperation.Builder builder=newDataInsert(deviceContactId) 
	      .withValue(ContactsContract.Data.MIMETYPE,
		         ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
	      .withValue(ContactsContract.Data.DATA1, result);

	  // A label that names a known event type in the current locale becomes type 1 or 2 in the
	  // type column. Any other label becomes type 0 with the text stored in the label column.
	  String eventLabel=GetElementTypeString(element);
	  int eventType=getTypeIndex(eventLabel);
	  builder.withValue(ContactsContract.Data.DATA2, eventType);
	  if (eventType==0)
		  builder.withValue(ContactsContract.Data.DATA3, eventLabel);
	      
	  crudOps.add(builder.build());
	}
	
	/**
	 * The native getters read one field of the contact handle for writeContactData; a null return
	 * is written as a null column value.
	 */
	public static native String GetFirstName(long contact);
	public static native String GetLastName(long contact);
	public static native String GetMiddleName(long contact);
	public static native String GetPrefix(long contact);
	public static native String GetSuffix(long contact);

	public static native String GetPhoneticFirstName(long contact);
	public static native String GetPhoneticLastName(long contact);
	public static native String GetPhoneticMiddleName(long contact);

	public static native String GetOrganization(long contact);
	public static native String GetDepartment(long contact);
	public static native String GetNote(long contact);
	public static native String GetJobTitle(long contact);
	/**
	 * Returns Long.MIN_VALUE when the contact has no birthday; addBirthdayOperation tests for
	 * exactly that value.
	 */
	public static native long GetBirthday(long contact);
	public static native String GetNickName(long contact);

	public static native byte[] GetPhoto(long contact);

	/**
	 * Each call returns the handles of one kind's elements, which the build and add methods then
	 * read through the element accessors below.
	 */
	public static native long[] GetPhoneNumbers(long contact);
	public static native long[] GetEmails(long contact);
	public static native long[] GetAddresses(long contact);
	public static native long[] GetIMs(long contact);
	public static native long[] GetURLs(long contact);
	public static native long[] GetEvents(long contact);
	public static native long[] GetRelations(long contact);

	/**
	 * The accessors for phone, email, address, website, relation and event elements.
	 * isElementStringType decides whether the type text or the type index is used.
	 */
	public static native String GetElementValue(long element);
	public static native boolean isElementStringType(long element);
	public static native String GetElementTypeString(long element);
	public static native int GetElementTypeSpec(long element);
	public static native int GetElementTypeInteger(long element);

	/**
	 * IM elements have their own accessors for the handle, the type and the service name.
	 */
	public static native String GetImElementId(long imId);
	public static native boolean isImElementStringType(long imId);
	public static native String GetImElementTypeString(long imId);
	public static native String GetImElementImType(long imId);
	public static native int GetImElementTypeInteger(long imId);

	public static native Address GetAddressElementValue(long addrId);

	public static native long GetEventElementValue (long eventId);

	/**
	 * Account setters used by getContactAccount, getLocalContactAccount and getContactAccounts;
	 * the index argument is the position assigned in that loop.
	 */
	public static native void SetContactAccount(long contact, String accountName, String accountType);
	public static native void SetAccountData(long contact, String accountName, String accountType);

	public static native void InsertAccountToArray(long contact, int index, String accountName, String accountType);

	/**
	 * The last argument of each setter and adder receives the column tag passed by the read
	 * handlers, such as "Phone.NUMBER".
	 */
	public static native void SetPhoto(long objectId, byte[] data, String field);
	public static native void SetMiddleName(long contact, String value, String field);
	public static native void SetPrefix(long contact, String value, String field);
	public static native void SetSuffix(long contact, String value, String field);
	public static native void SetDepartment(long contact, String value, String field);
	public static native void SetJobTitle(long contact, String value, String field);
	public static native void SetNickName(long contact, String value, String field);
	public static native void SetFirstName(long contact, String value, String field);
	public static native void SetLastName(long contact, String value, String field);
	public static native void SetPhoneticFirstName(long contact, String value, String field);
	public static native void SetPhoneticMiddleName(long contact, String value, String field);
	public static native void SetPhoneticLastName(long contact, String value, String field);

	public static native void SetBirthday(long contact, long value, String field);

	public static native void SetOrganization(long contact, String value, String field);
	public static native void SetNote(long contact, String value, String field);

	public static native void AddPhoneNumberSpec(long contact, int type, String number, String field, int specType);
	public static native void AddPhoneNumberI(long contact, int type, String number, String field);
	public static native void AddPhoneNumberS(long contact, String type, String number, String field);
	public static native void AddEmailI(long contact, int type, String email, String field);
	public static native void AddEmailS(long contact, String type, String email, String field);
	public static native void AddIMI(long contact, int type, String service, String value, String field);
	public static native void AddIMS(long contact, String type, String service, String value, String field);
	public static native void AddAddressI(long contact, int type, Address address, String field);
	public static native void AddAddressS(long contact, String type, Address address, String field);
	public static native void AddURLI(long contact, int type, String url, String field);
	public static native void AddURLS(long contact, String type, String url, String field);
	public static native void AddRelationI(long contact, int type, String name, String field);
	public static native void AddRelationS(long contact, String type, String name, String field);
	public static native void AddEvent(long contact, String type, long value, String field);
}

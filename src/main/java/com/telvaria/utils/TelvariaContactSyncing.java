/*
 * Syncs the phone's address book with the server in the background. doInBackground reads device
 * numbers into the shared PreferenceConstants.IDNumber list and the local ContactProvider table,
 * posts that list as XML, and parses the XML reply to mark matching rows as app contacts.
 * onPostExecute then reports to the Login, ContactActivity or VarificationScreen named by the
 * first execute argument. The constructors, HttpPost and the contactactivity filter share the last
 * posted request through the last_cont preference. getDeviceContacts and getAppContacts read the
 * table back, sorted by name.
 */
package com.telvaria.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.example.mobilinkui.generics.ContactItem;
import com.telvaria.ui.Login;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.telvaria.activities_and_fragments.ContactActivity;
import org.telvaria.activities_and_fragments.VarificationScreen;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TelvariaContactSyncing extends AsyncTask<String, String, String> {

    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private Login loginactivity;
    private VarificationScreen varificationactivity;
    private ContactActivity contactactivity;
    /**
     * Scratch values filled by the XML handler while one contact element is open, and reset when
     * it closes.
     */
    private String SIPCALL_NUM, MOBILE, JID, NAME;
    /**
     * TagValue collects the text of the element being parsed.
     */
    private String TagValue, TAG_NUMBER, TAG_JID, TAG_ND;
    /**
     * Set only by AppendData, so getAppContacts leaves out the user's own entry only on an
     * instance that has already built a request.
     */
    String MyJID = "";
    String whichactivity;
    private String responseString;
    int Total_Contacts = 0;
    /**
     * Holds the whole XML body of the previous request, or the literal key name when no sync has
     * stored one yet.
     */
    String read_contact_data = "";

    public TelvariaContactSyncing(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = sharedPreferences.edit();
        read_contact_data = sharedPreferences.getString("last_cont", "last_cont");
    }

    /**
     * Each activity constructor keeps its own reference so onPostExecute can call back into that
     * screen.
     */
    public TelvariaContactSyncing(Login loginactivity) {
        this.loginactivity = loginactivity;
        context = loginactivity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.loginactivity);
        editor = sharedPreferences.edit();
        read_contact_data = sharedPreferences.getString("last_cont", "last_cont");
    }

    public TelvariaContactSyncing(ContactActivity contactactivity) {
        this.contactactivity = contactactivity;
        context = contactactivity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.contactactivity);
        editor = sharedPreferences.edit();
        read_contact_data = sharedPreferences.getString("last_cont", "last_cont");
    }
    
    public TelvariaContactSyncing(VarificationScreen varificationactivity) {
        this.varificationactivity = varificationactivity;
        context = varificationactivity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.varificationactivity);
        editor = sharedPreferences.edit();
        read_contact_data = sharedPreferences.getString("last_cont", "last_cont");
        
    }

	

    @Override
    protected String doInBackground(String... params) {
        // Shared flag that other code can read to see that a sync is in progress; onPostExecute
        // clears it.
        PreferenceConstants.iscontactSyncRunning = true;

        // Must name the activity whose constructor built this task, because only that reference is
        // set and onPostExecute uses it.
        whichactivity = params[0];
        String response;
        try {
            ReadPhoneContacts();
            // The numbers posted are the ones ReadPhoneContacts just put into IDNumber.
            response = HttpPost("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/contact_sync");
        } catch (Exception e1) {
            // If reading contacts throws, the post is still attempted with whatever IDNumber
            // holds.
            response = HttpPost("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/contact_sync");
        }
        // HttpPost returns the same Fail literal on error, so the reply is parsed only when a
        // request succeeded.
        if (response != "Fail")
            ParseXML(response);
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the activity callbacks below can touch the UI.
        super.onPostExecute(result);
        PreferenceConstants.iscontactSyncRunning = false;
        // The routing strings must match the values passed to execute exactly; any other value
        // calls nothing back.
        if (whichactivity.equals("contactactivity"))
            this.contactactivity.ContactSyncResponse();

        if (whichactivity.equals("loginactivity"))
            this.loginactivity.ContactSyncResponse(result);
        
        if (whichactivity.equals("varificationactivity"))
        	this.varificationactivity.ContactSyncResponseis(result);
        
        
    }

    private void ParseXML(String result) {
        try {
            /*
             * XML Load
			 */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler matches elements by local name, which only a namespace-aware parser reports
            spf.setNamespaceAware(true);
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception featureException) {
                // parser does not support these features
            }
            SAXParser sp = spf.newSAXParser();
            // Expects each contact element to hold number, jid and mobile_number children. Their
            // values are stored in fields and written to the database when the contact closes.
            DefaultHandler dh = new DefaultHandler() {
                /*
                 * XML Start
				 */
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                    if (localName.equalsIgnoreCase("success"))
                        ;
                    // Every opening tag clears the buffer, so only text after an element's last
                    // child tag counts as its value.
                    TagValue = "";
                }

                /*
                 * XML End
				 */
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (localName.equalsIgnoreCase("number")) {
                        MOBILE = TagValue;
                        TagValue = "";
                    } else if (localName.equalsIgnoreCase("jid")) {
                        JID = TagValue;
                        TagValue = "";
                    } else if (localName.equalsIgnoreCase("mobile_number")) {
                        SIPCALL_NUM = TagValue;
                        TagValue = "";
                    } else if (localName.equalsIgnoreCase("contact")) {
                        // Marks the row whose mobile equals the reply's number as an app contact.
                        updateContact_DB(JID, MOBILE, SIPCALL_NUM);
                        // Cleared so a later contact that lacks a child does not inherit the
                        // previous one's value.
                        JID = "";
                        MOBILE = "";
                        SIPCALL_NUM = "";
                        NAME = "";
                    }
                }

                public void characters(char[] ch, int start, int length) throws SAXException {
                    // the parser may hand one element's text over in several pieces
                    TagValue += new String(ch, start, length);
                }
            };
            // Uses the platform default charset to turn the reply back into bytes for the parser.
            ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes());
            sp.parse(new InputSource(is), dh);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * The order must match the index comments, though the readers below look columns up by name.
     */
    private static final String[] PROJECTION_FROM = new String[]{
    	"_id",            //0
        "jid",            //1
        "name",            //2
        "mobile",            //3
        "status_message",    //4
        "image_uri",        //5
        "contact_type"    //6
    };
    

    private void ReadPhoneContacts() {
        // Cleared first so IDNumber holds only the numbers gathered in this pass.
        PreferenceConstants.IDNumber.clear();
        String image_uri;
        try {

            Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // One phone query per contact returns every number stored under that contact
                    // id.
                    Cursor pCur = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    
                    image_uri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                    while (pCur.moveToNext()) {
                        String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                        // Example: "+1 (555) 010-9999" drops + and - here, then spaces and
                        // parentheses on the next line, giving "15550109999".
                        if (number.startsWith("+") || number.contains("-")) {
                            number = number.replace("+", "").replace("-", "");
                        }
                        number = number.replaceAll("[\\s\\()]", "").replaceAll("[\\s\\()]", "");

                        if (whichactivity.equals("contactactivity")) {
                            // only numbers not sent in the last sync
                            if ((!read_contact_data.contains(number)) && (number.length() > 6)) {
                                PreferenceConstants.IDNumber.add(number);
                                addContact_DB(number, name, image_uri);
                                Total_Contacts = Total_Contacts + 1;
                            }
                        } else {
                            if (number.length() > 6) {
                                PreferenceConstants.IDNumber.add(number);
                                addContact_DB(number, name, image_uri);
                                Total_Contacts = Total_Contacts + 1;
                            }
                        }

                    }
                    // Each number both joins the outgoing list and gets a local row, so the server
                    // reply can later be matched by mobile.
                    pCur.close();
                }
            }
            cur.close();

        } catch (Exception ee) {
            ee.printStackTrace();
            // Any failure while reading sets the shared Iscontactsyn flag, which HttpPost also
            // sets on failure.
            telvariaApplication.Iscontactsyn=true;
        }

    }

    /**
     * Keeps one row per mobile number. Example: a second sync of "15550109999" only refreshes the
     * name, and a new row is inserted only when no existing row matched.
     */
    private void addContact_DB(String mobile, String name, String image_uri) {
        ContentValues values = new ContentValues();
        // A contact with an empty display name is stored under its number.
        if (name.equals(""))
            values.put("name", mobile);
        else
            values.put("name", name);
        
        int updated_Records = context.getContentResolver().update(ContactProvider.CONTENT_URI, values, "mobile = ?", new String[]{mobile});
        if(updated_Records == 0){
            // New rows start as type 0 with empty jid and SIP number; updateContact_DB later
            // raises matched rows to type 1.
            values.put("jid", "");
            values.put("mobile", mobile);
            values.put("status_message", "");
            values.put("image_uri", image_uri);
            values.put("contact_type", "0");
            values.put("sipnumber", "");
            context.getContentResolver().insert(ContactProvider.CONTENT_URI, values);
        }
    }

    private void updateContact_DB(String Jid, String mobile, String Sip_number) {

        try {
            if (Jid.equals(org.telvaria.androidclient.util.Utils.getLoggedIn_Username(context.getApplicationContext())) == false) {
                ContentValues values = new ContentValues();
                // The jid is stored in lowercase, which is the form getAppContacts compares
                // against MyJID.
                values.put("jid", Jid.toLowerCase());
                values.put("contact_type", "1");
                values.put("sipnumber", Sip_number);
                context.getContentResolver().update(ContactProvider.CONTENT_URI, values, "mobile = ?", new String[]{mobile});
            }
        } catch (Exception e) {

        }
    }

    private String HttpPost(String URL1) {
        try {

            // Sending data
            StringBuilder sb = new StringBuilder();
            sb = AppendData(sb);
            // The request is committed before the connection opens, so it is kept as the last sync
            // even when sending then fails.
            editor.putString("last_cont", sb.toString()).commit();
            byte[] requestData = sb.toString().getBytes("UTF-8");

            URL url = new URL(URL1);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Each of the connect and read steps gives up after ten seconds and lands in the catch
            // below.
            conn.setConnectTimeout(10000 /*milliseconds*/);
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "application/xml");
            conn.setRequestProperty("Content-Type", "application/xml");

            OutputStream os = conn.getOutputStream();
            os.write(requestData, 0, requestData.length);
            os.flush();
            os.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuffer sb1 = new StringBuffer();
            // Reply lines are joined with no separator, which is harmless for the XML parser.
            while ((line = in.readLine()) != null) {

                sb1.append(line);
            }
            if (in != null) {
                in.close();
                responseString = sb1.toString();
               
            }
        } catch (Exception e) {
            // Any failure, including a timeout or a missing account preference, yields Fail and
            // sets the shared flag.
            responseString = "Fail";
            telvariaApplication.Iscontactsyn=true;
        }
        return responseString;
    }

    /**
     * Builds a body like <data><un>user</un><contacts><cn>15550109999</cn></contacts></data>, with
     * one cn per entry in IDNumber in list order.
     */
    private StringBuilder AppendData(StringBuilder sb) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // If account_jabberID is not stored, this call throws; HttpPost catches it and returns
        // Fail.
        MyJID = sharedPreferences.getString("account_jabberID", null).replace("@203.0.113.10", "");
        String jabberID = sharedPreferences.getString("account_jabberID", "");

        sb.append("<data>");
        sb.append("<un>" + jabberID.replace("@203.0.113.10", "") + "</un>");
        sb.append("<contacts>");
        for (int i = 0; i < PreferenceConstants.IDNumber.size(); i++) {
            sb.append("<cn>" + PreferenceConstants.IDNumber.get(i) + "</cn>");
        }
        sb.append("</contacts>");
        sb.append("</data>");
        return sb;
    }

    /**
     * Copies every row into ContactItem objects in provider order; if the query or a read throws,
     * the items gathered so far are returned.
     */
    private ArrayList<ContactItem> FetchConact_DB() {

        ArrayList<ContactItem> Items = new ArrayList<ContactItem>();
        try {
            Items.clear();
            Cursor cursor = context.getContentResolver().query(ContactProvider.CONTENT_URI, PROJECTION_FROM, null, null, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                String jid = cursor.getString(cursor
                        .getColumnIndex("jid"));
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                String mobile = cursor.getString(cursor
                        .getColumnIndex("mobile"));
                String status_message = cursor.getString(cursor
                        .getColumnIndex("status_message"));
                String image_uri = cursor.getString(cursor
                        .getColumnIndex("image_uri"));
                String contact_type = cursor.getString(cursor
                        .getColumnIndex("contact_type"));

                Items.add(new ContactItem(jid, name, mobile, status_message, contact_type,
                        image_uri));
            }
            return Items;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Items;
    }

    /**
     * Lists every stored row sorted by name with a blank jid and type 0, and refreshes the shared
     * DeviceContacts list to match.
     */
    public ArrayList<ContactItem> getDeviceContacts(){
    	PreferenceConstants.DeviceContacts.clear();
        ArrayList<ContactItem> mContactItems = new ArrayList<ContactItem>();
        Cursor cursor = context.getContentResolver().query(ContactProvider.CONTENT_URI, PROJECTION_FROM, null, null, "name");
        // The loop relies on moveToFirst: with no rows the cursor is already after the last row,
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final String mobile = cursor.getString(cursor.getColumnIndex("mobile"));

            ContactItem Dev_Cont_item = new ContactItem("", name, mobile, "", "0", "");
            mContactItems.add(Dev_Cont_item);
            PreferenceConstants.DeviceContacts.add(Dev_Cont_item);
            cursor.moveToNext();
                 
        }
         cursor.close();
         return mContactItems;
    }
    
    /**
     * Lists only rows the server matched (contact_type 1), sorted by name, and mirrors them into
     * the shared TelvariaContacts list.
     */
    public ArrayList<ContactItem> getAppContacts(){
    	PreferenceConstants.TelvariaContacts.clear();
        ArrayList<ContactItem> mContactItems = new ArrayList<ContactItem>();
        try {
             final String selection = "contact_type='1'";
             Cursor cursor = context.getContentResolver().query(ContactProvider.CONTENT_URI, PROJECTION_FROM, selection, null, "name");
             cursor.moveToFirst();
             while (!cursor.isAfterLast()) {
                 final String name = cursor.getString(cursor.getColumnIndex("name"));
                 final String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                 final String jid = cursor.getString(cursor.getColumnIndex("jid"));
         		
                 // Items are built with type 0 and no status or image, whatever the row holds.
                 ContactItem App_Cont_item = new ContactItem(jid, name, mobile, "", "0", "");

                 // Entries whose jid equals MyJID are left out; see MyJID for when it is set.
                 if (!MyJID.equals(jid)) {
						mContactItems.add(App_Cont_item);
						PreferenceConstants.TelvariaContacts.add(App_Cont_item);
					}
                 cursor.moveToNext();
             }
             cursor.close();
             return mContactItems;
         } catch (Exception e) {
             e.printStackTrace();
         }
         return mContactItems;
    }
}

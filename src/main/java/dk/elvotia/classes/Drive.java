/*
 * Models one drive, delivery or offer record, built mostly by the JSONObject constructor from a
 * server record plus the kind of API request that fetched it. Route endpoints are kept as JSON
 * text: from holds an object whose key "1" is the origin, and to holds one whose key "2" is the
 * destination and whose other keys are via points. The route getters parse this text again on each
 * call, and some of them write via-point text into the shared viapoints field, so the order of
 * calls decides what that field holds. DriveMsgs turns the type and status strings into a display
 * message. The item JSON strings feed the counts and summaries, and totals are read with comma
 * decimals turned into dots.
 */
package dk.elvotia.classes;

import android.content.Context;
import android.os.Build;
import android.text.Html;

import com.google.gson.Gson;

import dk.elvotia.R;
import dk.elvotia.helper.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Drive {

    private String profileType;
    private String profileOwnerID;
    private int positionClicked;
    String notes = "";
    private String commenterid;
    /**
     * Raw JSON text for the origin; getFrom and the two from-coordinate getters parse key "1" out
     * of it on every call.
     */
    String from = "";
    /**
     * Raw JSON text for the destination and via points; key "2" is the destination and every other
     * key is a via point.
     */
    String to = "";
    /**
     * Holds the text built by setTime, or the raw value passed to a positional constructor;
     * getTime flattens it when it is still a JSON array.
     */
    String time = "";
    String username = "";
    String id = "";
    String itemscount = "";
    String driverusername = "";
    String driveownerusername = "";
    String driverid = "";
    String apirequesttype = "";
    String driveid = "";
    String ownerid = "";
    String status = "";
    String type = "";
    String msg = "";
    String userid = "";
    String drivestatus = "";
    String chatwithusername = "";
    String DeliveryId = "";
    String itemtype = "";
    String request_type = "";
    String offerId = "";
    /**
     * Shared output of getTo, getToLatitude and getToLongitude; whichever of them ran last decides
     * what getViapoints and getMapUrl read.
     */
    private String viapoints;
    private String fromstring;
    private String tostring;
    private String datestring;
    /**
     * JSON array text that GetItemsCount and getItemSummary parse; it is kept apart from the items
     * JSONArray field.
     */
    private String itemsJson = "";
    private String bookedItemsJson = "";
    private String offerStatus = "";
    private String bookedTotal = "";
    private String itemsTotal = "";
    private JSONObject requestData;
    private String fromActivity = "";
    private String senderRatings = "";
    private String driverRatings;
    private String senderAvRatings = "";
    private Boolean shouldRate;
    private String driverAvRatings;
    /**
     * Starts at "0.00", so the service-fee getters have a numeric value even when the record
     * carries no servicefee key.
     */
    private String servicefee="0.00";
    private int position;
    private String senderPhoneId;
    private String drivePhoneId;
    /**
     * Stays null until setdepositExtra is called.
     */
    private Double depositExtra;
    private String action;
    private String orderId;

    public String getDriverAvRatings() {
        return driverAvRatings;
    }

    public void setDriverAvRatings(String driverAvRatings) {
        this.driverAvRatings = driverAvRatings;
    }

    public String getSenderAvRatings() {
        return senderAvRatings;
    }

    public void setSenderAvRatings(String senderAvRatings) {
        this.senderAvRatings = senderAvRatings;
    }

    public Boolean getShouldRate() {
        return shouldRate;
    }

    public void setShouldRate(Boolean shouldRate) {
        this.shouldRate = shouldRate;
    }


   /**
    * Unboxes the Boolean field, so calling this before setShouldRate has stored a value throws
    * NullPointerException.
    */
   public boolean shouldRate(){
       return (shouldRate);
   }


    /**
     * getTo must run before getViapoints, because getTo is what fills viapoints with the decoded
     * via-point names. Example: origin "A", via point "B" and destination "C" give
     * origin=A&waypoints=B | &destination=C&travelmode=driving.
     */
    public String getMapUrl() {
        final String from = getFrom();
        final String to = getTo();
        final String viapoints = getViapoints();

        String Url = "https://www.google.com/maps/dir/?api=1&origin=" + from +
            "&waypoints=" + viapoints + "&destination=" + to + "&travelmode=driving";
        Timber.v(Url);
        return Url;
    }


    public String getDatestring() {
        return datestring;
    }

    public void setDatestring(String datestring) {
        this.datestring = datestring;
    }

   public Drive(){}

    public String getFromstring() {
        return fromstring;
    }

    public void setFromstring(String fromstring) {
        this.fromstring = fromstring;
    }

    public String getTostring() {
        return tostring;
    }

    public void setTostring(String tostring) {
        this.tostring = tostring;
    }

    public String getApirequesttype() {
        return apirequesttype;
    }

    public void setApirequesttype(String apirequesttype) {
        this.apirequesttype = apirequesttype;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }


    /**
     * The driverid argument is stored in userid, and the driverid field keeps its default "". The
     * time argument is stored raw, without setTime's conversion.
     */
    public Drive(String notes, JSONArray packages, String driverid, String from,
                 String To, String time, String username, String id, String type) {

        this.notes = notes;
        this.from = from;
        this.to = To;
        this.userid = driverid;
        this.items = packages;
        this.time = time;
        this.type = type;
        this.username = username;
        this.id = id;
    }


    /**
     * Runs the checks in a fixed order, and each match overwrites msg, so later checks win.
     * Example: type "driveoffer" with offerStatus "requested" and apirequesttype
     * "pending_requests" gives waitingyaccep; if drivestatus is also "cancelled", the cancelled
     * check inside the driveoffer block and then the general check at the end replace it with
     * cancelledtxt.
     */
    public String DriveMsgs(Context ctx) {
        String msg = "";
        if (getDrivestatus().contentEquals("accepted") || getOfferStatus().contentEquals("accepted")) {
            msg = ctx.getResources().getString(R.string.waitingdelivery);
        }
        // For orderoffer, the raw drivestatus text becomes the message unless a later check
        // replaces it.
        if (getType().contentEquals("orderoffer")) {
            msg = getDrivestatus();

            if (getDrivestatus().contentEquals("accepted"))
                msg = ctx.getResources().getString(R.string.waitingdelivery);
        }

        if (getType().contentEquals("driveoffer")) {
            // The request-type choice is reversed between types: for driveoffer, pending_requests
            // gives waitingyaccep and anything else gives waitingaccep, while the orderoffer and
            // orderddelivery blocks below pick the other way round.
            if (getOfferStatus().contentEquals("requested"))
                msg =( !getApirequesttype().contentEquals("pending_requests"))?ctx.getResources().getString(R.string.waitingaccep):ctx.getResources().getString(R.string.waitingyaccep);

            if (getOfferStatus().contentEquals("delivered"))
                msg =  ctx.getResources().getString(R.string.deliveredtxt);
            if (getDrivestatus().contentEquals("cancelled"))
                msg = ctx.getResources().getString(R.string.cancelled);
        }
        if (getType().contentEquals("orderoffer")) {
            if (getDrivestatus().contentEquals("requested"))
                msg = (!getApirequesttype().contentEquals("pending_requests"))?ctx.getResources().getString(R.string.waitingyaccep) :ctx.getResources().getString(R.string.waitingaccep);
            if (getDrivestatus().contentEquals("delivered"))
                msg =  ctx.getResources().getString(R.string.deliveredtxt);
        }
        if (getType().contentEquals("orderddelivery")) {
            Timber.v("api request type " + getApirequesttype());
            if (getDrivestatus().contentEquals("requested"))
                msg = (!getApirequesttype().contentEquals("pending_requests"))?ctx.getResources().getString(R.string.waitingyaccep) :ctx.getResources().getString(R.string.waitingaccep);
            if (getDrivestatus().contentEquals("delivered"))
                msg =  ctx.getResources().getString(R.string.deliveredtxt);
        }
        if (getDrivestatus().contentEquals("cancelled"))
            msg = ctx.getResources().getString(R.string.cancelledtxt);

        // The value Global returns for "id" is compared with driverid. Only when they match can
        // the status values "rejected" and "cancelled" override every message chosen above.
        if(getDriverid().equals(Global.getCurrentUserData(ctx,"id",false)))
        {
            if (getStatus().contentEquals("rejected"))
                msg = ctx.getResources().getString(R.string.rejected_texted);
            if (getStatus().contentEquals("cancelled"))
                msg = ctx.getResources().getString(R.string.cancelledtxt);
        }
        return msg;
    }

    /**
     * Parses bookedItemsJson afresh on each call; empty or unparsable text makes the JSONArray
     * constructor throw, the exception is printed and the result is 0.
     */
    public int GetItemsBookedCount() {
        int count = 0;
        try {
            JSONArray bookedarr = new JSONArray(getBookedItemsJson());
            count = bookedarr.length();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same counting as GetItemsBookedCount, but over itemsJson; the default "" makes the count 0.
     */
    public int GetItemsCount() {
        int count = 0;
        try {
            JSONArray items = new JSONArray(getItemsJson());
            count = items.length();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }


    /**
     * Each element must carry weight and price keys. The first element that lacks one throws, the
     * catch ends the loop, and the summaries gathered before it are returned, so the list can be
     * shorter than GetItemsCount.
     */
    public ArrayList<ItemsSummary> getItemSummary() {
        JSONArray items = null;

        ArrayList<ItemsSummary> summaries = new ArrayList<ItemsSummary>();
        try {
            items = new JSONArray(getItemsJson());

            for (int n = 0; n < items.length(); n++) {
                JSONObject item = new JSONObject(items.get(n).toString());

                String summarypackageweight = item.getString("weight");
                String summarypackageprice = item.getString("price");

                summaries.add(new ItemsSummary(summarypackageweight,summarypackageprice));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return summaries;
    }


    /**
     * Same parsing as getItemSummary, but over bookedItemsJson; a parse failure is also logged
     * through Timber.
     */
    public ArrayList<ItemsSummary> getBookedSummary() {
        JSONArray items = null;

        ArrayList<ItemsSummary> summaries = new ArrayList<ItemsSummary>();
        try {
            items = new JSONArray(getBookedItemsJson());

            for (int n = 0; n < items.length(); n++) {
                JSONObject item = new JSONObject(items.get(n).toString());

                String summarypackageweight = item.getString("weight");
                String summarypackageprice = item.getString("price");

                summaries.add(new ItemsSummary(summarypackageweight,summarypackageprice));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.v(e.getMessage());
        }
        return summaries;
    }

    /**
     * Chooses the other party's name by type: driveoffer gives the driver's name, drive gives the
     * drive owner's name, and any other type gives "no one".
     */
    public String getCurrentItemUsername() {
        String _comusername = "no one";

        if(getType().contentEquals("driveoffer"))
        {
            _comusername = getDriverusername();
        }
        else if(getType().contentEquals("drive"))
        {
            _comusername = getDriveownerusername();
        }

        return _comusername;
    }

    /**
     * Same choice as getCurrentItemUsername, but for ids; any other type gives "".
     */
    public String getCurrentItemUserId() {
        String _comuserid = "";

        if(getType().contentEquals("driveoffer"))
        {
            _comuserid = getDriverid();
        }
        else if(getType().contentEquals("drive"))
        {
            _comuserid = getOwnerid();
        }

        return _comuserid;
    }


    /**
     * Each call decodes HTML in the stored text and writes the result back into the field, so the
     * field holds the decoded form from then on. The two-argument form is used from API 24 on, and
     * the one-argument form below that.
     */
    public String getViapoints() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            viapoints = String.valueOf(Html.fromHtml(viapoints, Html.FROM_HTML_MODE_LEGACY));

        }else{

            viapoints = String.valueOf(Html.fromHtml(viapoints));
        }
        return viapoints;
    }

    public void setViapoints(String viapoints) {
        this.viapoints = viapoints;
    }

    public String getChatwithusername() {
        return chatwithusername;
    }

    public void setChatwithusername(String chatwithusername) {
        this.chatwithusername = chatwithusername;
    }

    public String getItemsJson() {
        return itemsJson;
    }

    public String getDeliveryId() {
        return DeliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.DeliveryId = deliveryId;
    }

    public String getDriveid() {
        return driveid;
    }

    public void setDriveid(String driveid) {
        this.driveid = driveid;
    }

    public String getItemtype() {
        return itemtype;
    }

    public void setItemtype(String itemtype) {
        this.itemtype = itemtype;
    }

    public String getDrivestatus() {
        return drivestatus;
    }

    public void setDrivestatus(String drivestatus) {
        this.drivestatus = drivestatus;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRequest_type() {
        return request_type;
    }

    public void setRequest_type(String request_type) {
        this.request_type = request_type;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public void setItemsJson(String itemsJson) {
        this.itemsJson = itemsJson;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDriveownerusername() {
        return driveownerusername;
    }

    public void setDriveownerusername(String driveownerusername) {
        // Decodes HTML when the value is stored, so the getter returns plain text.
        this.driveownerusername = android.text.Html.fromHtml(driveownerusername).toString();
    }

    public String getDriverusername() {
        return driverusername;
    }

    public void setDriverusername(String driverusername) {
        // Decodes HTML when the value is stored, as the drive-owner setter does.
        this.driverusername = android.text.Html.fromHtml(driverusername).toString();
    }

    public String getDriverid() {
        return driverid;
    }

    public void setDriverid(String driverid) {
        this.driverid = driverid;
    }

    public String getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(String ownerid) {
        this.ownerid = ownerid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Set only by the positional constructors and setItems; the JSON constructor fills itemsJson
     * instead.
     */
    JSONArray items;

    /**
     * A JSONObject.NULL sentinel gives an empty map instead of being walked by toMap.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Walks every key and converts nested objects to maps and nested arrays to lists, recursing
     * through toList. Other values, including JSONObject.NULL, are stored unchanged.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts each element in index order, recursing through toMap for objects and through itself
     * for nested arrays.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Joins the decoded name of every key except "2", each followed by " | ", in HashMap iteration
     * order, stores that in viapoints, and then returns the decoded name under "2". Example:
     * {"2":{"name":"C"},"3":{"name":"B"}} sets viapoints to "B | " and returns "C". If the text is
     * not JSON, a via point lacks a name, or "2" is missing, the raw to text is returned. Via
     * points are already stored when only the destination lookup fails.
     */
    public String getTo() {
        String TownName = "";
        String viaPoints = "";
        try {
            JSONObject points = new JSONObject(to);
            Map<String, Object> map = jsonToMap(points);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if(!entry.getKey().equals("2")) {
                    JSONObject viaPoint = new JSONObject(entry.getValue().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        viaPoints += String.valueOf(Html.fromHtml(viaPoint.getString("name"), Html.FROM_HTML_MODE_LEGACY) )+ " | ";

                    }else{

                        viaPoints += String.valueOf(Html.fromHtml(viaPoint.getString("name")) )+ " | ";

                    }
                }
            }
            setViapoints(viaPoints);

            JSONObject destination = new JSONObject(points.get("2").toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                TownName = String.valueOf(Html.fromHtml(destination.getString("name"), Html.FROM_HTML_MODE_LEGACY) );

            }else{

                TownName = String.valueOf(Html.fromHtml(destination.getString("name")) );

            }

        } catch (Exception e) {
            Timber.v("error " + e.getMessage());
            TownName = to;
        }

        return TownName;
    }

    /**
     * Returns the latitude text of origin key "1"; any parse failure or missing key is logged, and
     * "" is returned.
     */
    public String getFromLatitude() {
        String Latitude = "";
        try {
            JSONObject points = new JSONObject(from);

            JSONObject origin = new JSONObject(points.get("1").toString());
            Latitude = origin.getString("latitude");

        } catch (Exception e) {
            Timber.v("error " + e.getMessage());
        }

        return Latitude;
    }

    /**
     * Same lookup as getFromLatitude, but returns the longitude; failures also give "".
     */
    public String getFromLongitude() {
        String Longitude = "";
        try {
            JSONObject points = new JSONObject(from);

            JSONObject origin = new JSONObject(points.get("1").toString());
            Longitude = origin.getString("longitude");

        } catch (Exception e) {
            Timber.v("error " + e.getMessage());
        }

        return Longitude;
    }

    /**
     * Besides returning the destination latitude, it overwrites viapoints with the via points'
     * latitudes joined by " | ". Until getTo runs again, getViapoints and getMapUrl therefore see
     * latitudes instead of names.
     */
    public String getToLatitude() {
        String Latitude = "";
        String viaPoints = "";
        try {
            JSONObject points = new JSONObject(to);
            Map<String, Object> map = jsonToMap(points);

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if(!entry.getKey().equals("2")) {
                    JSONObject viaPoint = new JSONObject(entry.getValue().toString());
                    viaPoints += viaPoint.getString("latitude")+ " | ";
                }
            }
            setViapoints(viaPoints);

            JSONObject destination = new JSONObject(points.get("2").toString());
            Latitude = destination.getString("latitude");

        } catch (Exception e) {
            Timber.v("error " + e.getMessage());
        }

        return Latitude;
    }

    /**
     * Like getToLatitude, this overwrites viapoints, here with via-point longitudes, and returns
     * the longitude under key "2"; failure returns "".
     */
    public String getToLongitude() {
        String Longitude = "";
        String viaPoints = "";
        try {
            JSONObject points = new JSONObject(to);
            Map<String, Object> map = jsonToMap(points);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if(!entry.getKey().equals("2")) {
                    JSONObject viaPoint = new JSONObject(entry.getValue().toString());
                    viaPoints += viaPoint.getString("longitude")+ " | ";
                }
            }
            setViapoints(viaPoints);

            JSONObject destination = new JSONObject(points.get("2").toString());
            Longitude = destination.getString("longitude");

        }catch (Exception e) {
            Timber.v("error " + e.getMessage());
        }

        return Longitude;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the decoded name under origin key "1". Unlike getTo, a failure returns "" rather
     * than the raw text.
     */
    public String getFrom() {
        String TownName = "";
        try {
            JSONObject points = new JSONObject(from);

            JSONObject origin = new JSONObject(points.get("1").toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                TownName = String.valueOf(Html.fromHtml(origin.getString("name"), Html.FROM_HTML_MODE_LEGACY) );

            }else{

                TownName = String.valueOf(Html.fromHtml(origin.getString("name")) );

            }

        } catch (Exception e) {
            Timber.v("error " + e.getMessage());
        }

        return TownName;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * After setTime the stored value is plain text rather than a JSON array, so parsing fails and
     * the stored text is returned unchanged. A stored JSON array is flattened once into its
     * entries joined by ",", and kept so.
     */
    public String getTime() {
        try {
            JSONArray date = new JSONArray(time);
            String _time = "";
            for (int n = 0; n < date.length(); n++) {
                String separator = "";
                if (n > 0) {
                    separator = ",";
                }
                _time += separator + date.get(n).toString();
            }
            time = _time;
        } catch (Exception e) {
            Timber.v("Set time" + time);
            Timber.v(e.getMessage());
        }
        return time;
    }

    /**
     * Turns a JSON array into its entries, each followed by ", ": ["a","b"] stores "a, b, ". If
     * the text is not a JSON array, the input is only logged and "" is stored.
     */
    public void setTime(String time) {

        String _time = "";
        try {
            JSONArray date = new JSONArray(time);
            for (int n = 0; n < date.length(); n++) {
                _time += date.get(n).toString() + ", ";
            }

        } catch (Exception e) {
            Timber.v("Set time" + time);
            Timber.v(e.getMessage());
        }
        this.time = _time;
    }

    public void setBookedItemsJson(String bookedItemsJson) {
        this.bookedItemsJson = bookedItemsJson;
    }

    public String getBookedItemsJson() {
        return bookedItemsJson;
    }

    public void setOfferStatus(String offerStatus) {
        this.offerStatus = offerStatus;
    }

    public String getOfferStatus() {
        return offerStatus;
    }

    public void setBookedTotal(String bookedTotal) {
        this.bookedTotal = bookedTotal;
    }

    /**
     * Turns comma decimals into dots on read: "12,50" gives "12.50".
     */
    public String getBookedTotal() {
        return bookedTotal.replace(',', '.');
    }

    public void setItemsTotal(String itemsTotal) {
        this.itemsTotal = itemsTotal;
    }

    /**
     * Prefers itemsTotal and formats it to two decimals with a dot: "12,5" gives "12.50". When
     * itemsTotal is empty it formats the booked total instead, and when both are empty it returns
     * "". Non-numeric text makes parseDouble throw NumberFormatException, which is not caught
     * here.
     */
    public String getItemsTotal() {
        Timber.v("itemsTotal " + itemsTotal);
        String amount = "";
        if (!itemsTotal.contentEquals(""))
        {
            amount = itemsTotal.replace(",", ".");
            return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
        }
        else {

            if (!getBookedTotal().contentEquals(""))
            {

                return String.format(Locale.US, "%.2f", Double.parseDouble(getBookedTotal().replace(",", ".")));
            }

        }
        return "";
    }

    public void setRequestData(JSONObject _requestData)
    {
        requestData = _requestData;
    }

    public JSONObject getRequestData()
    {
        return requestData;
    }

    public void setPositionClicked(int position)
    {
        positionClicked = position;
    }

    public int getPositionClicked()
    {
        return positionClicked;
    }

    public void setFromActivity(String from)
    {
        fromActivity = from;
    }

    public String getFromActivity()
    {
        return fromActivity;
    }

    public void setProfileType(String profileType)
    {
        this.profileType = profileType;
    }

    public String getProfileType()
    {
        return profileType;
    }
    public void setProfileOwnerID(String profileOwnerID)
    {
        this.profileOwnerID = profileOwnerID;
    }

    public String getProfileOwnerID()
    {
        return profileOwnerID;
    }
    public void setSenderRatings(String senderRatings)
    {
        this.senderRatings = senderRatings;
    }

    public String getSenderRatings()
    {
        return senderRatings;
    }

    public void setDriverRatings(String driverRatings)
    {
        this.driverRatings = driverRatings;
    }

    public String getDriverRatings()
    {
        return driverRatings;
    }


    /**
     * Assigns the arguments straight to fields without any parsing, so time stays in whatever form
     * it was passed. driverid and the item JSON strings keep their defaults.
     */
    public Drive(String msg, JSONArray items, String username, String from, String to, String userid,
                 String notes, String time, String id, String request_type, String type, String drivestatus,
                 String driveid, String ownerid, String chatwithusername,String deliveryId) {

        this.from = from;
        this.to = to;
        this.type = type;
        this.msg = msg;
        this.DeliveryId = deliveryId;
        this.driveid = driveid;
        this.ownerid = ownerid;
        this.items = items;
        this.username = username;
        this.drivestatus = drivestatus;
        this.time = time;
        this.userid = userid;
        this.notes = notes;
        this.id = id;
        this.chatwithusername = chatwithusername;
        this.request_type = request_type;
    }
    public void setCommenterid(String commenterid)
    {
        this.commenterid = commenterid;
    }

    public String getCommenterid()
    {
        return commenterid;
    }


    /**
     * The keys id, from_town, to_town, drive_date, note, type and items are read with getString. A
     * missing one throws JSONException, which the catch logs, and every field set after that point
     * keeps its default. The other keys are read only when present and not null.
     */
    public Drive(JSONObject rec,String apiRequestType) {
        try {
            setId(rec.getString("id"));
            setApirequesttype(apiRequestType);
            setFrom(rec.getString("from_town"));
            setFromstring(rec.getString("from_town"));
            setTo(rec.getString("to_town"));
            setTostring(rec.getString("to_town"));
            // drive_date goes through setTime's flattening, while datestring keeps the raw text.
            setTime(rec.getString("drive_date"));
            setDatestring(rec.getString("drive_date"));
            setNotes(rec.getString("note"));
            if(!rec.isNull("driver_ratings"))
                setDriverRatings(rec.getString("driver_ratings"));

            if(!rec.isNull("sender_ratings"))
                setSenderRatings(rec.getString("sender_ratings"));

            if(!rec.isNull("driver_av_ratings"))
                setDriverAvRatings(rec.getString("driver_av_ratings"));

            if(!rec.isNull("sender_av_ratings"))
                setSenderAvRatings(rec.getString("sender_av_ratings"));


            // A ratings key, when present, overwrites both the driver_ratings and sender_ratings
            // values read above.
            if(!rec.isNull("ratings")) {
                setDriverRatings(rec.getString("ratings"));
                setSenderRatings(rec.getString("ratings"));
            }
            setType(rec.getString("type"));
            setItemsJson(rec.getString("items"));
            if(!rec.isNull("total"))
                setItemsTotal(rec.getString("total").replace(',','.'));

            if(!rec.isNull("offerstatus"))
                setOfferStatus(rec.getString("offerstatus"));


            if(!rec.isNull("offerid"))
                setOfferId(rec.getString("offerid"));

            if(!rec.isNull("drive_id"))
                setDriveid(rec.getString("drive_id"));

            if(!rec.isNull("drivestatus"))
                setDrivestatus(rec.getString("drivestatus"));

            if(!rec.isNull("drive_owner"))
                setOwnerid(rec.getString("drive_owner"));

            if(!rec.isNull("DeliveryId"))
            setDeliveryId(rec.getString("DeliveryId"));
            if (!rec.isNull("driver_id"))
                setDriverid(rec.getString("driver_id"));

            // An empty booked_items string falls back to the items text, so the booked count and
            // summary then cover every listed item.
            if(!rec.isNull("booked_items")) {
                setBookedItemsJson(rec.getString("booked_items"));
                if(rec.getString("booked_items").equals(""))
                    setBookedItemsJson(rec.getString("items"));
            }
            if(!rec.isNull("booked_items_total"))
                setBookedTotal(rec.getString("booked_items_total").replace(',','.'));
            if (!rec.isNull("drive_owner_username"))
                setDriveownerusername(rec.getString("drive_owner_username"));
            if (!rec.isNull("driver_username"))
                setDriverusername(rec.getString("driver_username"));

            if(!rec.isNull("status"))
            setStatus(rec.getString("status"));

            if(!rec.isNull("servicefee"))
                setServicefee(rec.getString("servicefee"));

            if(!rec.isNull("sender_phoneid"))
            setSenderPhoneId(rec.getString("sender_phoneid"));

            if(!rec.isNull("driver_phoneid"))
                setDrivePhoneId(rec.getString("driver_phoneid"));

            if(!rec.isNull("request_type"))
                setRequest_type(rec.getString("request_type"));

            // getBoolean accepts a boolean or the strings "true" and "false"; any other value
            // throws and ends parsing in the catch.
            if(!rec.isNull("whotorates"))
                setShouldRate(rec.getBoolean("whotorates"));

        }catch (JSONException e)
        {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }
    }

    /**
     * Formats to two decimals with a dot: "5,5" gives "5.50". Non-numeric text throws
     * NumberFormatException from parseDouble.
     */
    public String getservicefee()
    {
        return String.format(Locale.US, "%.2f", Double.parseDouble(servicefee.replace(",", ".")));
    }

    /**
     * Returns the stored text unformatted, with only commas turned into dots.
     */
    public String getServicefee()
    {
        return servicefee.replace(",", ".");
    }

    public void setServicefee(String servicefee)
    {
        this.servicefee = servicefee;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }
    public int getPosition()
    {
        return position;
    }

    public void setSenderPhoneId(String senderPhoneId) {
        this.senderPhoneId = senderPhoneId;
    }
    public String getSenderPhoneId() {
        return senderPhoneId;
    }

    public void setDrivePhoneId(String drivePhoneId)
    {
        this.drivePhoneId = drivePhoneId;
    }

    public String getDriverPhoneId()
    {
        return drivePhoneId;
    }


    /**
     * Keeps the deposit at least 2.5: 1.0 stores 2.5, while 4.0 stays 4.0.
     */
    public void setdepositExtra(double depositExtra) {
        this.depositExtra = depositExtra < 2.5 ? 2.5 : depositExtra;
    }

    /**
     * Rounds to two decimals by formatting and parsing back: 3.456 becomes "3.46" and then 3.46.
     * Locale.CANADA formats with a dot, which parseDouble needs.
     */
    public Double getDepositExtra() {
        String textdouble = String.format(Locale.CANADA,  "%.2f", depositExtra);

        return Double.parseDouble(textdouble);
    }
    public void setAction(String action)
    {
        this.action = action;
    }
    public String getAction()
    {
        return action;
    }

    public void setOrderId(String id)
    {
        orderId = id;
    }

    public String getOrderId()
    {
        return orderId;
    }


    /**
     * Gson serializes the stored field values, so from and to come out as their raw JSON text, not
     * the town names the getters return.
     */
    public String toJson(){
        return new Gson().toJson(this);
    }
}

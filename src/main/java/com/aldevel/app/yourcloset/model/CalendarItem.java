/*
 * Represents one calendar entry that links a packed date to either a closet item or an outfit, and
 * holds the static helpers that read and write those entries through the app's content provider.
 * Inserts go to separate item and outfit URIs, while reads query one combined calendar URI. That
 * URI's type column is mapped back to ITEM or OUTFIT instances by getItemFromCursor or by the
 * inline copy in getCalendarByDay. Instances also carry three ImageViews and a selection flag that
 * a list screen assigns and toggles, and openItemDetails routes a tap to the item or outfit pager
 * by type.
 */
package com.aldevel.app.yourcloset.model;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.aldevel.app.yourcloset.activity.ViewItemPagerActivity;
import com.aldevel.app.yourcloset.activity.ViewOutfitPagerActivity;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CalendarItem
{
    static final String TAG = "CalendarItem";
    /**
     * Row id of the calendar entry itself; deleteCalendarItems matches on this, not on content_id.
     */
    public final int id;
    public final String imageLocation;
    public final String thumbnailLocation;
    public final String contentType;
    /**
     * Id of the linked item or outfit, read according to contentType and passed as the extra to
     * the detail screen.
     */
    public final int content_id;
    /**
     * Packed integer of the form year*10000 + month*100 + day, the same form that
     * getCalendarByMonth and getCalendarByDay query on.
     */
    public final int date;
    public final int startTime;
    public final int endTime;
    public final int backgroundColor;
    /**
     * The constructor does not set these views. The caller must assign the checked and unchecked
     * views before calling selectItem or unSelectItem, which dereference them.
     */
    public ImageView itemImageView;
    public ImageView itemUncheckedView;
    public ImageView itemCheckedView;
    public boolean isSelected = false;

    public static final String ITEM_TYPE_ITEM = "ITEM";
    public static final String ITEM_TYPE_OUTFIT = "OUTFIT";

    public CalendarItem(int id, String imageLocation, String thumbnailLocation,
                        String contentType, int itemId, int date, int startTime,
                        int endTime, int bg) {
            this.id = id;
            this.imageLocation=imageLocation;
            this.thumbnailLocation = thumbnailLocation;
            this.contentType = contentType;
            this.content_id = itemId;
            this.date = date;
            this.startTime = startTime;
            this.endTime=endTime;
            this.backgroundColor=bg;
    }

    /**
     * Inserts one calendar row per item id in a single batch, all on calendarDate with the same
     * fixed start_time 900 and end_time 1000. An empty array gives an empty batch. Failures from
     * applyBatch are only printed, so the caller gets no signal that nothing was written.
     */
    public static void addItemsToCalendar(ContentResolver contentResolver,int[] itemIds,int calendarDate)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int id : itemIds) {
            ContentValues val = new ContentValues(4);
            val.put("item_id",id);
            val.put("calendar_date",calendarDate);
            val.put("start_time",900);
            val.put("end_time",1000);
            ContentProviderOperation op = ContentProviderOperation.
                    newInsert(ClosetContentProvider.calendarItemUri).
                    withValues(val).
                    build();
            ops.add(op);
        }
        try {
            contentResolver.
                    applyBatch("com.aldevel.app.freecloset.contentprovider",ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as addItemsToCalendar, but writes look_id into the outfit calendar URI, so outfit
     * entries keep their own key column.
     */
    public static void addOutfitsToCalendar(ContentResolver contentResolver,int[] outfitIds,int calendarDate)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int id : outfitIds) {
            ContentValues val = new ContentValues(4);
            val.put("look_id",id);
            val.put("calendar_date",calendarDate);
            val.put("start_time",900);
            val.put("end_time",1000);
            ContentProviderOperation op = ContentProviderOperation.
                    newInsert(ClosetContentProvider.calendarOutfitUri).
                    withValues(val).
                    build();
            ops.add(op);
        }
        try {
            contentResolver.
                    applyBatch("com.aldevel.app.freecloset.contentprovider",ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the entries by contentType into item and outfit id lists, deletes each group with one
     * IN query against its own URI, and returns the summed row count. Entries of any other type
     * are ignored. Example: item entries with ids 4, 7 and 9 give "_id in (?,?,?)" with args
     * {"4","7","9"}.
     */
    public static int deleteCalendarItems(ContentResolver contentResolver, ArrayList<CalendarItem> calendarItems)
    {
        ArrayList<String> itemIds = new ArrayList<String>();
        ArrayList<String> lookIds = new ArrayList<String>();
        for(CalendarItem i : calendarItems) {
            if(ITEM_TYPE_ITEM.equals(i.contentType))
            {
                itemIds.add(""+i.id);
            }
            else if(ITEM_TYPE_OUTFIT.equals(i.contentType))
            {
                lookIds.add("" + i.id);
            }
        }
        //Build SQL args
        String[] itemArg = new String[itemIds.size()];
        itemIds.toArray(itemArg);
        // One "?" per id keeps the ids as bound arguments rather than text spliced into the SQL.
        String[] argMarkers = new String[itemIds.size()];
        Arrays.fill(argMarkers,"?");
        String itemWhereStr = "_id in (" + TextUtils.join(",",argMarkers) + ")";

        String[] lookArg = new String[lookIds.size()];
        lookIds.toArray(lookArg);
        argMarkers = new String[lookIds.size()];
        Arrays.fill(argMarkers,"?");
        String lookWhereStr = "_id in (" + TextUtils.join(",",argMarkers) + ")";

        int deleteCount = contentResolver.delete(ClosetContentProvider.calendarItemUri,itemWhereStr,itemArg);
        deleteCount += contentResolver.delete(ClosetContentProvider.calendarOutfitUri,lookWhereStr,lookArg);
        return deleteCount;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDate(int date){
        SimpleDateFormat knownFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat newFormat = new SimpleDateFormat("MMMM dd");
        // Adding 100 raises the two month digits by one before parsing as yyyyMMdd, so a stored
        // month field of 00 parses as the first month. The result is the full month name and a
        // two-digit day, or null if parsing fails.
        String dateStr = "" + (date + 100);
        String formattedDate = null;
        Date d;
        try {
            d = knownFormat.parse(dateStr);
            if(d!=null) {
                formattedDate = newFormat.format(d);
            }
        } catch (ParseException e) { Log.e(TAG, e.getMessage());}

        return formattedDate;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    // Updates both selection views
    public void selectItem()
    {
        isSelected = true;
        itemUncheckedView.setVisibility(View.INVISIBLE);
        itemCheckedView.setVisibility(View.VISIBLE);
    }

    public void unSelectItem()
    {
        isSelected = false;
        itemCheckedView.setVisibility(View.INVISIBLE);
        itemUncheckedView.setVisibility(View.VISIBLE);
    }

    /**
     * contentType must be non-null, because a switch on a String throws on null. Any value other
     * than ITEM or OUTFIT starts nothing. Both screens receive the linked id and the entry's date.
     */
    public void openItemDetails(Context context)
    {
            switch (contentType)
            {
                case ITEM_TYPE_ITEM:
                {
                    Intent i = new Intent(context,ViewItemPagerActivity.class);
                    i.putExtra("item_id",content_id);
                    i.putExtra("calendar_date",date);
                    context.startActivity(i);
                    break;
                }
                case ITEM_TYPE_OUTFIT:{
                    Intent i = new Intent(context,ViewOutfitPagerActivity.class);
                    i.putExtra("outfit_id",content_id);
                    i.putExtra("calendar_date",date);
                    context.startActivity(i);
                    break;
                }

            }

    }

    /**
     * Builds an entry from the cursor's current row. It returns null for a null or closed cursor,
     * so the caller must have moved the cursor onto a row whose projection includes all nine
     * columns.
     */
    public static CalendarItem getItemFromCursor(Cursor c)
    {
        CalendarItem calendarItem = null;
        if(c != null && !c.isClosed())
        {
            int idIndex = c.getColumnIndex("_id");
            int imgIndex = c.getColumnIndex("image_location");
            int thumbIndex = c.getColumnIndex("thumbnail_location");
            int typeIndex = c.getColumnIndex("type");
            int itemIndex = c.getColumnIndex("content_id");
            int dateIndex = c.getColumnIndex("calendar_date");
            int startIndex = c.getColumnIndex("start_time");
            int endIndex = c.getColumnIndex("end_time");
            int bgIndex = c.getColumnIndex("background_color");

            calendarItem =  new CalendarItem(
                    c.getInt(idIndex),
                    c.getString(imgIndex),
                    c.getString(thumbIndex),
                    c.getString(typeIndex),
                    c.getInt(itemIndex),
                    c.getInt(dateIndex),
                    c.getInt(startIndex),
                    c.getInt(endIndex),
                    c.getInt(bgIndex)
            );


        }
        return calendarItem;
    }

    /**
     * Fetches every entry whose calendar_date lies between day 1 and day 31 of the month and
     * groups the entries by that packed date. Example: month 3 of year Y queries Y*10000+301 to
     * Y*10000+331, which covers every day whatever the month's length. Each list keeps the
     * cursor's order, and days with no entries have no key in the SparseArray.
     */
    public static SparseArray<List<CalendarItem>> getCalendarByMonth(ContentResolver contentResolver,int month, int year) {
        SparseArray<List<CalendarItem>> calendarMap = new SparseArray<>(31);
        String[] projection = {"_id","content_id","calendar_date","image_location","thumbnail_location","background_color","start_time","end_time","type"};
        String whereStr = "calendar_date between ? AND ?";
        String[] selection = {String.valueOf(year*10000+month*100+1),
                String.valueOf(year*10000+month*100+31)};
        Cursor c = contentResolver.query(ClosetContentProvider.calendarContentUri,projection,whereStr,selection,null);

        List<CalendarItem> calForDate;
        while (c.moveToNext())
        {
            CalendarItem item = getItemFromCursor(c);
            // The first entry for a date creates its list and registers it; later entries append
            // to that same list.
            calForDate = calendarMap.get(item.date);
            if(calForDate == null)
            {
                calForDate = new ArrayList<>();
                calendarMap.put(item.date,calForDate);
            }

            calForDate.add(item);

        }
        // The cursor is closed here because no caller ever receives it.
        c.close();
        return calendarMap;
    }

    /**
     * Exact-match query for one packed date that returns an empty list when no rows match. It
     * repeats the column mapping of getItemFromCursor inline, so a column change must be made in
     * both places.
     */
    public static List<CalendarItem> getCalendarByDay(ContentResolver contentResolver,int date)
    {
        List<CalendarItem> results = new ArrayList<>();
        String[] projection = {"_id","content_id","calendar_date","image_location","thumbnail_location","background_color","start_time","end_time","type"};
        String whereStr = "calendar_date = ?";
        String[] selection = {String.valueOf(date)};
        Cursor c = contentResolver.query(ClosetContentProvider.calendarContentUri,projection,whereStr,selection,null);

        while (c.moveToNext())
        {
            int idIndex = c.getColumnIndex("_id");
            int imgIndex = c.getColumnIndex("image_location");
            int thumbIndex = c.getColumnIndex("thumbnail_location");
            int typeIndex = c.getColumnIndex("type");
            int itemIndex = c.getColumnIndex("content_id");
            int dateIndex = c.getColumnIndex("calendar_date");
            int startIndex = c.getColumnIndex("start_time");
            int endIndex = c.getColumnIndex("end_time");
            int bgIndex = c.getColumnIndex("background_color");

            CalendarItem calendarItem =  new CalendarItem(
                    c.getInt(idIndex),
                    c.getString(imgIndex),
                    c.getString(thumbIndex),
                    c.getString(typeIndex),
                    c.getInt(itemIndex),
                    c.getInt(dateIndex),
                    c.getInt(startIndex),
                    c.getInt(endIndex),
                    c.getInt(bgIndex)
            );

            results.add(calendarItem);
        }
        c.close();
        return results;
    }

}

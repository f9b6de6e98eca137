/*
 * Represents a tag row (uuid, text, type, sort order, version, and sync and deleted flags) and
 * converts it to and from cursor rows, ContentValues and Parcels. MAPPER reads only the three
 * PROJECTION columns, so mapped tags take the public constructor's defaults for the other fields.
 * CONTENT, by contrast, writes all seven fields. Equality and hashing use only uuid, name and
 * type, so tags differing in version or flags compare equal.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevel.app.yourcloset.query.CursorHelper;

import java.util.ArrayList;
import java.util.List;

public class Tag implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two flags travel as a
     * single boolean array of length 2: sync, then deleted.
     */
    private Tag(Parcel in) {
        this.uuid = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.sortOrder = in.readInt();
        this.version = in.readLong();
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        this.sync = bools[0];this.deleted = bools[1];
    }

    public Tag(String uuid, String name, String type) {
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        // A new tag gets sort order 1, the current time in milliseconds as its version, sync true
        // and deleted false.
        this.sortOrder = 1;
        this.version = System.currentTimeMillis();
        this.sync = true;
        this.deleted = false;
    }

    /**
     * These are the columns MAPPER reads and that TagItem.getItemTags queries.
     */
    public static final String[] PROJECTION = {
            "uuid",
            "tag_text",
            "tag_type"
    };

    public interface TagType {
        String OUTFIT = "outfit";
        String ITEM = "item";
        String CALENDAR = "calendar";
        String PACKING = "packing";
        String ITEM_CATEGORY = "item_category";
        String OUTFIT_CATEGORY = "outfit_category";
        String PARENT_ITEM_CATEGORY = "parent_item_category";
        String PARENT_OUTFIT_CATEGORY = "parent_outfit_category";
        String ITEM_DETAIL_BRAND = "item_detail_brand";
        String ITEM_DETAIL_SIZE = "item_detail_size";
        String ITEM_DETAIL_FABRIC = "item_detail_fabric";
        String ITEM_DETAIL_SEASON = "item_detail_season";
        String ITEM_DETAIL_STATUS = "item_detail_status";
    }

    public String uuid;
    public String name;
    public String type;
    public int sortOrder;
    public long version;
    public boolean sync;
    public boolean deleted;

    public static ContentValues CONTENT(Tag item) {
        ContentValues content = new ContentValues();
        content.put("uuid", item.uuid);
        content.put("tag_text", item.name);
        content.put("tag_type", item.type);
        content.put("sort_order", item.sortOrder);
        content.put("version", item.version);
        content.put("sync", item.sync);
        content.put("deleted", item.deleted);
        return content;
    }

    /**
     * Consumes the cursor from its current position to the end and leaves it open.
     */
    public static List<Tag> MAPPER(Cursor cursor) {
        List<Tag> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            final Tag item = new Tag(
                    CursorHelper.getString(cursor, "uuid"),
                    CursorHelper.getString(cursor, "tag_text"),
                    CursorHelper.getString(cursor, "tag_type")
            );
            list.add(item);
        }
        return list;
    }

    public static Tag[] toArray(List<Tag> in){
        Tag[] out = new Tag[in.size()];
        in.toArray(out);
        return out;
    }

    /**
     * Each element must be a Tag; any other element makes the cast throw ClassCastException.
     */
    public static List<Tag> toArrayList (Parcelable[] in) {
        List<Tag> out = new ArrayList<>();
        for (Parcelable p: in) {
            out.add((Tag) p);
        }
        return out;
    }

    /**
     * Joins names with ", ". For example, tags named A and B give "A, B", and an empty list gives
     * an empty string.
     */
    public static String toDisplayString(List<Tag> tags) {
        StringBuilder sb = new StringBuilder();
        for (Tag t: tags) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(t.name);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tag tag = (Tag) o;

        // uuid, name and type must be non-null on this object, or these calls throw
        // NullPointerException.
        if (!uuid.equals(tag.uuid)) return false;
        if (!name.equals(tag.name)) return false;
        return type.equals(tag.type);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with a multiplier of 31, so equal tags produce
        // equal hashes.
        int result = uuid.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }


    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public final Tag createFromParcel(Parcel parcel) {
            return new Tag(parcel);
        }

        @Override
        public final Tag[] newArray(int i) {
            return new Tag[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uuid);
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeInt(sortOrder);
        parcel.writeLong(version);
        parcel.writeBooleanArray(new boolean[]{sync,deleted});
    }
}

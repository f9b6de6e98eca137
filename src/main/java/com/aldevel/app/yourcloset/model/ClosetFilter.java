/*
 * Carries the closet browsing filter across Android components as a Parcelable: a category with
 * its parent, a list of tags, and a color-match setting. writeToParcel and the private Parcel
 * constructor must keep the same field order. Only ids, names, color, match percentage and tags
 * survive the trip, and hsv and the category's other fields come back as defaults.
 */
package com.aldevel.app.yourcloset.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevel.app.freecloset.R;

import java.util.ArrayList;
import java.util.List;

public class ClosetFilter implements Parcelable {

    public Category category;
    public List<Tag> tags;
    public int color = 0;
    /**
     * Not written to the parcel, so a restored filter starts from these defaults.
     */
    public float[] hsv = {180, 1, 1};
    public int colorMatchPercentage = 0;

    public ClosetFilter() {
        // Ids of -1 for both the category and its parent mean no category filter, and getSummary
        // then falls back to the all-items title.
        category = new Category(-1, "", -1, new Category(-1, "", -1));
        tags = new ArrayList<Tag>();
    }

    private ClosetFilter(Parcel in) {
        int pCatId = in.readInt();
        int catId = in.readInt();
        String pCatName = in.readString();
        String catName = in.readString();
        color = in.readInt();
        colorMatchPercentage = in.readInt();

        // The parent is rebuilt from only its id and name, so its count, icon and sort order are
        // lost.
        Category parentCategory = new Category(pCatId, pCatName, -1);
        category = new Category(catId, catName, pCatId, parentCategory);

        tags = new ArrayList<Tag>();
        in.readTypedList(tags, Tag.CREATOR);

    }

    public void clear(){
        category = new Category(-1, "", -1, new Category(-1, "", -1));
        color = 0;
        colorMatchPercentage = 0;
        tags = new ArrayList<Tag>();
    }

    public String getSummary(Context context) {
        String summary = "";
        // && binds before ||, so any tag or a nonzero match percentage picks the results title
        // ahead of a category name.
        if (tags != null && tags.size() > 0 || colorMatchPercentage != 0) {
            summary = context.getString(R.string.title_activity_results);
        } else if (category != null && category.category_id != -1) {
            summary = category.name;
        } else if (category != null && category.parentCategory != null && category.parentCategoryId != -1) {
            summary = category.parentCategory.name;
        } else {
            summary = context.getString(R.string.title_activity_all_items);
        }

        return summary;
    }

    public static final Creator<ClosetFilter> CREATOR = new Creator<ClosetFilter>() {

        @Override
        public ClosetFilter createFromParcel(Parcel in) {
            return new ClosetFilter(in);
        }

        @Override
        public ClosetFilter[] newArray(int size) {
            return new ClosetFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category.parentCategoryId);
        dest.writeInt(category.category_id);

        // Needs a non-null parentCategory, which both constructors and clear() set.
        dest.writeString(category.parentCategory.name);
        dest.writeString(category.name);

        dest.writeInt(color);
        dest.writeInt(colorMatchPercentage);

        dest.writeTypedList(tags);
    }

    /**
     * Replaces every tag of tagType with subTags, keeping tags of other types in their order and
     * appending the new ones. An empty subTags simply removes that type.
     */
    public void updateTags(List<Tag> subTags, String tagType) {
        List<Tag> result = new ArrayList<Tag>();
        for (Tag tag : tags) {
            if (!tagType.equals(tag.type)) {
                result.add(tag);
            }
        }
        result.addAll(subTags);
        tags = result;
    }

    public List<Tag> getTags(String tagType) {
        List<Tag> result = new ArrayList<Tag>();
        for (Tag tag : tags) {
            if (tagType.equals(tag.type)) {
                result.add(tag);
            }
        }
        return result;
    }
}

/*
 * Holds the load-bucket statistics of an interstitial placement and converts them to and from one
 * '@'-delimited string. The data is split into counters and double/int pairs for the IT ad type,
 * the same set without multiplier fields for the RV ad type, and one shared counter. toString
 * writes 25 fields in a fixed order: 14 for IT, 10 for RV, then the shared count. fromString reads
 * them back by position, so any change to the field order or count must be made in both methods
 * together.
 */
package com.ads.sdk.ads.mediation.features.adCaching;

import android.util.Pair;

import com.ads.sdk.supplemental.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Every field is package-visible and mutable, and the no-argument constructor is the only one, so
 * a fresh instance always serializes to a complete 25-field string even before fromString or any
 * counter update.
 */
class AdCachingLoadBucketDataForItPlacement {
    // general or combined for IT & RV
    protected int numLoadedCpmLessThanFloor;

    // IT ad type data
    protected int numItAdTypeRequests;
    protected int numItAdTypeLoads;
    protected int numItAdTypeViews;
    protected int numItAdTypeViewsForCurLoadBucket;
    protected int numItAdTypeDestroys;
    /**
     * Stored and restored as raw text. The value must not contain '@', or the split in fromString
     * would shift every later index. An empty value is fine: it sits between other fields, and
     * split keeps empty strings that are not trailing.
     */
    protected String itAdTypeStartMultipliers;
    protected String itAdTypeFinalMultipliers;
    protected int itAdTypeNumMultipliersIncrease;
    protected int itAdTypeNumMultipliersDecrease;
    /**
     * android.util.Pair has final fields, so a changed value or count means assigning a new Pair
     * rather than editing this one.
     */
    protected Pair<Double, Integer> itAdTypeRequestCpms;
    protected Pair<Double, Integer> itAdTypeLoadCpms;
    protected Pair<Double, Integer> itAdTypeViewCpms;
    protected Pair<Double, Integer> itAdTypeViewCpmsForCurLoadBucket;
    protected Pair<Double, Integer> itAdTypeDestroyCpms;

    // RV ad type data
    protected int numRvAdTypeRequests;
    protected int numRvAdTypeLoads;
    protected int numRvAdTypeViews;
    protected int numRvAdTypeViewsForCurLoadBucket;
    protected int numRvAdTypeDestroys;
    protected Pair<Double, Integer> rvAdTypeRequestCpms;
    protected Pair<Double, Integer> rvAdTypeLoadCpms;
    protected Pair<Double, Integer> rvAdTypeViewCpms;
    protected Pair<Double, Integer> rvAdTypeViewCpmsForCurLoadBucket;
    protected Pair<Double, Integer> rvAdTypeDestroyCpms;

    /**
     * Starting every counter at zero and every pair at (0.0, 0) lets fromString leave the object
     * untouched on bad input and still serialize as a well-formed zero record.
     */
    AdCachingLoadBucketDataForItPlacement() {
        // general or combined for IT & RV
        numLoadedCpmLessThanFloor = 0;

        // IT
        numItAdTypeRequests = 0;
        numItAdTypeLoads = 0;
        numItAdTypeViews = 0;
        numItAdTypeViewsForCurLoadBucket = 0;
        numItAdTypeDestroys = 0;
        itAdTypeStartMultipliers = "";
        itAdTypeFinalMultipliers = "";
        itAdTypeNumMultipliersIncrease = 0;
        itAdTypeNumMultipliersDecrease = 0;
        itAdTypeRequestCpms = new Pair<>(0.0, 0);
        itAdTypeLoadCpms = new Pair<>(0.0, 0);
        itAdTypeViewCpms = new Pair<>(0.0, 0);
        itAdTypeViewCpmsForCurLoadBucket = new Pair<>(0.0, 0);
        itAdTypeDestroyCpms = new Pair<>(0.0, 0);

        // RV
        numRvAdTypeRequests = 0;
        numRvAdTypeLoads = 0;
        numRvAdTypeViews = 0;
        numRvAdTypeViewsForCurLoadBucket = 0;
        numRvAdTypeDestroys = 0;
        rvAdTypeRequestCpms = new Pair<>(0.0, 0);
        rvAdTypeLoadCpms = new Pair<>(0.0, 0);
        rvAdTypeViewCpms = new Pair<>(0.0, 0);
        rvAdTypeViewCpmsForCurLoadBucket = new Pair<>(0.0, 0);
        rvAdTypeDestroyCpms = new Pair<>(0.0, 0);
    }

    @Override
    public String toString() {
        // The pattern "0.###" gives at most three fraction digits and no grouping, so 1.23456
        // becomes "1.235" and 2.0 becomes "2". US symbols force '.' as the decimal point so that
        // Double.parseDouble in fromString can read the value back in any device locale. Precision
        // beyond three decimals is lost on a round trip.
        DecimalFormat decimalFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

        // IT ad type data
        StringBuilder itAdTypeDataBuilder = new StringBuilder();
        // The IT block fills indices 0–13: five counts, the two multiplier strings, the increase
        // and decrease counts, then five pairs, each written as "value_count".
        itAdTypeDataBuilder.append(numItAdTypeRequests)
                .append("@")
                .append(numItAdTypeLoads)
                .append("@")
                .append(numItAdTypeViews)
                .append("@")
                .append(numItAdTypeViewsForCurLoadBucket)
                .append("@")
                .append(numItAdTypeDestroys)
                .append("@")
                .append(itAdTypeStartMultipliers)
                .append("@")
                .append(itAdTypeFinalMultipliers)
                .append("@")
                .append(itAdTypeNumMultipliersIncrease)
                .append("@")
                .append(itAdTypeNumMultipliersDecrease)
                .append("@")
                .append(decimalFormat.format(itAdTypeRequestCpms.first))
                .append("_")
                .append(String.valueOf(itAdTypeRequestCpms.second))
                .append("@")
                .append(decimalFormat.format(itAdTypeLoadCpms.first))
                .append("_")
                .append(String.valueOf(itAdTypeLoadCpms.second))
                .append("@")
                .append(decimalFormat.format(itAdTypeViewCpms.first))
                .append("_")
                .append(String.valueOf(itAdTypeViewCpms.second))
                .append("@")
                .append(decimalFormat.format(itAdTypeViewCpmsForCurLoadBucket.first))
                .append("_")
                .append(String.valueOf(itAdTypeViewCpmsForCurLoadBucket.second))
                .append("@")
                .append(decimalFormat.format(itAdTypeDestroyCpms.first))
                .append("_")
                .append(String.valueOf(itAdTypeDestroyCpms.second));

        String itAdTypeData = itAdTypeDataBuilder.toString();

        // RV ad type data
        StringBuilder rvAdTypeDataBuilder = new StringBuilder();
        // The RV block fills indices 14–23. It has five counts followed directly by five
        // "value_count" pairs, because RV keeps no multiplier fields.
        rvAdTypeDataBuilder.append(numRvAdTypeRequests)
                .append("@")
                .append(numRvAdTypeLoads)
                .append("@")
                .append(numRvAdTypeViews)
                .append("@")
                .append(numRvAdTypeViewsForCurLoadBucket)
                .append("@")
                .append(numRvAdTypeDestroys)
                .append("@")
                .append(decimalFormat.format(rvAdTypeRequestCpms.first))
                .append("_")
                .append(String.valueOf(rvAdTypeRequestCpms.second))
                .append("@")
                .append(decimalFormat.format(rvAdTypeLoadCpms.first))
                .append("_")
                .append(String.valueOf(rvAdTypeLoadCpms.second))
                .append("@")
                .append(decimalFormat.format(rvAdTypeViewCpms.first))
                .append("_")
                .append(String.valueOf(rvAdTypeViewCpms.second))
                .append("@")
                .append(decimalFormat.format(rvAdTypeViewCpmsForCurLoadBucket.first))
                .append("_")
                .append(String.valueOf(rvAdTypeViewCpmsForCurLoadBucket.second))
                .append("@")
                .append(decimalFormat.format(rvAdTypeDestroyCpms.first))
                .append("_")
                .append(String.valueOf(rvAdTypeDestroyCpms.second));

        String rvAdTypeData = rvAdTypeDataBuilder.toString();

        // The shared counter goes last, at index 24. With all defaults the result begins
        // "0@0@0@0@0@@@0@0@0_0" because the two empty multiplier strings sit at indices 5 and 6.
        return itAdTypeData + "@"
                + rvAdTypeData + "@"
                + numLoadedCpmLessThanFloor;
    }

    /**
     * If Util.isValidString rejects the input, or fewer than 25 parts result, nothing is changed,
     * and parts past index 24 are ignored. Otherwise the fields are overwritten in index order. A
     * non-numeric part throws NumberFormatException, and a pair without '_' throws
     * ArrayIndexOutOfBoundsException, out of this method after the earlier fields have already
     * been replaced.
     */
    protected void fromString(String bucketDataForItPlacement) {
        if (!Util.isValidString(bucketDataForItPlacement)) {
            return;
        }

        // split drops trailing empty strings but keeps inner ones. Empty multiplier strings at
        // indices 5 and 6 therefore still count toward the 25 parts.
        String[] contents = bucketDataForItPlacement.split("@");
        // 25 is 14 IT fields, 10 RV fields and the shared counter, matching toString exactly.
        if (contents.length < 25) {
            return;
        }

        // IT
        numItAdTypeRequests = Integer.parseInt(contents[0]);
        numItAdTypeLoads = Integer.parseInt(contents[1]);
        numItAdTypeViews = Integer.parseInt(contents[2]);
        numItAdTypeViewsForCurLoadBucket = Integer.parseInt(contents[3]);
        numItAdTypeDestroys = Integer.parseInt(contents[4]);
        // The multiplier strings are copied verbatim, with no parsing or validation of their inner
        // format.
        itAdTypeStartMultipliers = contents[5];
        itAdTypeFinalMultipliers = contents[6];
        itAdTypeNumMultipliersIncrease = Integer.parseInt(contents[7]);
        itAdTypeNumMultipliersDecrease = Integer.parseInt(contents[8]);

        // Each pair splits on '_' into a double and an int. For example, "1.5_4" becomes (1.5, 4).
        String[] itAdTypeRequestCpmsData = contents[9].split("_");
        itAdTypeRequestCpms = new Pair<>(Double.parseDouble(itAdTypeRequestCpmsData[0]), Integer.parseInt(itAdTypeRequestCpmsData[1]));

        String[] itAdTypeLoadCpmsData = contents[10].split("_");
        itAdTypeLoadCpms = new Pair<>(Double.parseDouble(itAdTypeLoadCpmsData[0]), Integer.parseInt(itAdTypeLoadCpmsData[1]));

        String[] itAdTypeViewCpmsData = contents[11].split("_");
        itAdTypeViewCpms = new Pair<>(Double.parseDouble(itAdTypeViewCpmsData[0]), Integer.parseInt(itAdTypeViewCpmsData[1]));

        String[] itAdTypeViewCpmsForCurLoadBucketData = contents[12].split("_");
        itAdTypeViewCpmsForCurLoadBucket = new Pair<>(Double.parseDouble(itAdTypeViewCpmsForCurLoadBucketData[0]), Integer.parseInt(itAdTypeViewCpmsForCurLoadBucketData[1]));

        String[] itAdTypeDestroysCpmsData = contents[13].split("_");
        itAdTypeDestroyCpms = new Pair<>(Double.parseDouble(itAdTypeDestroysCpmsData[0]), Integer.parseInt(itAdTypeDestroysCpmsData[1]));

        // RV
        numRvAdTypeRequests = Integer.parseInt(contents[14]);
        numRvAdTypeLoads = Integer.parseInt(contents[15]);
        numRvAdTypeViews = Integer.parseInt(contents[16]);
        numRvAdTypeViewsForCurLoadBucket = Integer.parseInt(contents[17]);
        numRvAdTypeDestroys = Integer.parseInt(contents[18]);

        // The RV pairs start at index 19, right after the five RV counts at 14–18, since RV has no
        // multiplier fields.
        String[] rvAdTypeRequestCpmsData = contents[19].split("_");
        rvAdTypeRequestCpms = new Pair<>(Double.parseDouble(rvAdTypeRequestCpmsData[0]), Integer.parseInt(rvAdTypeRequestCpmsData[1]));

        String[] rvAdTypeLoadCpmsData = contents[20].split("_");
        rvAdTypeLoadCpms = new Pair<>(Double.parseDouble(rvAdTypeLoadCpmsData[0]), Integer.parseInt(rvAdTypeLoadCpmsData[1]));

        String[] rvAdTypeViewCpmsData = contents[21].split("_");
        rvAdTypeViewCpms = new Pair<>(Double.parseDouble(rvAdTypeViewCpmsData[0]), Integer.parseInt(rvAdTypeViewCpmsData[1]));

        String[] rvAdTypeViewCpmsForCurLoadBucketData = contents[22].split("_");
        rvAdTypeViewCpmsForCurLoadBucket = new Pair<>(Double.parseDouble(rvAdTypeViewCpmsForCurLoadBucketData[0]), Integer.parseInt(rvAdTypeViewCpmsForCurLoadBucketData[1]));

        String[] rvAdTypeDestroyCpmsData = contents[23].split("_");
        rvAdTypeDestroyCpms = new Pair<>(Double.parseDouble(rvAdTypeDestroyCpmsData[0]), Integer.parseInt(rvAdTypeDestroyCpmsData[1]));

        // general or combined for IT & RV
        numLoadedCpmLessThanFloor = Integer.parseInt(contents[24]);
    }

}

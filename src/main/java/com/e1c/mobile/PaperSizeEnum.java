package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Each constant carries the numeric code that callers pass as the paper type; AUTO and CUSTOM use
 * -1 and 0.
 */
public enum PaperSizeEnum
        implements Parcelable
{
    AUTO(-1),

    CUSTOM(0),


    LETTER(1), // US Letter 8 1/2 x 11 in
    LEGAL(5), // US Legal 8 1/2 x 14 in
    EXECUTIVE(7), // US Executive 7 1/4 x 10 1/2 in
    A4(9), // A4 210 x 297 mm
    A5(11), // A5 148 x 210 mm
    B5(13), // JIS B5 182 x 257 mm
    ENV_10(20), // Commercial Envelope 10 4 1/8 x 9 1/2 in
    ENV_DL(27), // ISO/DL Europe Envelope 110 x 220 mm
    ENV_C6(31), // Europe/C6 Envelope 114 x 162 mm
    JAPANESE_POSTCARD(43), // Japanese Postcard 100 x 148 mm
    A6(70), // A6 105 x 148.5 mm
    DBL_JAPANESE_POSTCARD_ROTATED(82); // Double Japanese Postcard Rotated 148 x 200 mm

    public int code;

    private PaperSizeEnum(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    @SuppressLint("DefaultLocale")
    public final String capitalize(String s)
    {
        if (s.length() == 0)
        {
            return "";
        }
        if (s.length() == 1)
        {
            return s.toUpperCase();
        }
        else
        {
            return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString()
    {
        // Underscores become spaces and only the first letter stays upper case, e.g. ENV_10 gives
        // "Env 10" and A4 gives "A4".
        return capitalize(super.toString().replace('_', ' '));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels carry the ordinal, not code, so reordering the constants changes what an already
        // written value reads back as.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<PaperSizeEnum> CREATOR = new Creator<PaperSizeEnum>() {
        @Override
        public PaperSizeEnum createFromParcel(Parcel source) {
            // An int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
            return PaperSizeEnum.values()[source.readInt()];
        }

        @Override
        public PaperSizeEnum[] newArray(int size) {
            return new PaperSizeEnum[size];
        }
    };
}

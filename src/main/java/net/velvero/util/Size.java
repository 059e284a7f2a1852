/*
 * A plain width/height pair with several ways to build one: from a camera size, another Size, two
 * ints, a parcel, or text such as "640,480". It is written to and read from a Parcel as width then
 * height. Bounds checks ignore orientation, so a portrait size and a landscape frame can still be
 * compared.
 */
package net.velvero.util;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Size extends Object implements Serializable, Parcelable, Comparable<Size> {
	private static final long serialVersionUID = 7844854477886413020L;

	public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
		@Override
		public Size createFromParcel(Parcel in) {
			return new Size(in);
		}

		@Override
		public Size[] newArray(int size) {
			return new Size[size];
		}
	};

	public int width;
	public int height;

	public Size(Camera.Size s) {
		this(s.width, s.height);
	}

	public Size(Size s) {
		this(s.width, s.height);
	}
	
	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Must read in the same order that writeToParcel writes, width before height.
	 */
	private Size(Parcel p) {
		this.width = p.readInt();
		this.height = p.readInt();
	}

	/**
	 * "640, 480" splits on the comma and trim drops the space; text with fewer than two comma
	 * parts is split again with the second pattern, and parseInt throws if a part is not a number.
	 */
	public Size(String string) {
		String[] values = string.split(",");
		if (values.length < 2)
			values = string.split("[^[0-9]]");

		this.width = Integer.parseInt(values[0].trim());
		this.height = Integer.parseInt(values[1].trim());
	}

	/**
	 * The area must be strictly below the limit, so a size whose area equals maxResolution is
	 * rejected.
	 */
	public boolean valid(int maxResolution) {
		return (this.width > 0 && this.height > 0 && this.area() < maxResolution);
	}

	public long area() {
		// The cast to long comes before the multiply, so 50000x50000 gives 2500000000 instead of
		// overflowing int.
		return (long) this.width * this.height;
	}

	public static long area(int w, int h) {
		return (long) w * h;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(width).append("x").append(height)
				.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.width);
		dest.writeInt(this.height);
	}

	public static boolean isUndefined(Size s) {
		return (s == null) || (s.width <= 0 || s.height <= 0);
	}

	public boolean isWithinBouns(Size d) {
		return this.isWithinBounds(d.width, d.height);
	}

	/**
	 * Bounds 1920x1080 become w=1080, h=1920; a 1280x720 size then takes the else branch and
	 * checks 1280<=1920 and 720<=1080, which is true.
	 */
	public boolean isWithinBounds(int w, int h) {
		
		if (w > h) { // rotate
			int temp = w; w = h; h = temp;
		}

		if (this.height > this.width) {
			return (this.height <= h && this.width <= w);
		} else {
			return (this.width <= h && this.height <= w);
		}
	}

	@Override
	public int compareTo(Size s) {
		// Returns 0 for equal sides, -1 when this size fits inside s in either orientation,
		// otherwise 1.
		return (s.width == width && s.height == height) ? 0 :
			isWithinBounds(s.width, s.height) ? -1 : 1;
	}
	
	public int compareTo(int w, int h) {
		return (w == width && h == height) ? 0 :
				isWithinBounds(w, h) ? -1 : 1;
	}
	
	/**
	 * Each side is rounded separately, so 1280x720 at 0.5 gives 640x360.
	 */
	public Size scale(float ratio) {
		return new Size(Math.round(width  * ratio), Math.round(height * ratio));
	}
}

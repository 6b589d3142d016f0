/*
 * Carries one homework image's URLs, status, server id and upload flag, and can be passed between
 * components as a Parcelable. writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.velnenix.work.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One homework image: type 0 is picked locally, type 1 is on the server.
 */
public class TotalImage implements Parcelable {

	private int type;
	private String bigUrl;
	private String thumbnailUrl;
	private String status;
	private String imageId;
	private boolean upload;

	public TotalImage() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getBigUrl() {
		return bigUrl;
	}

	public void setBigUrl(String bigUrl) {
		this.bigUrl = bigUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public boolean isUpload() {
		return upload;
	}

	public void setUpload(boolean upload) {
		this.upload = upload;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is int type, four strings, then upload as an int; createFromParcel reads them
		// back in exactly this order, so a new field must be added to both at the same spot.
		dest.writeInt(type);
		dest.writeString(bigUrl);
		dest.writeString(thumbnailUrl);
		dest.writeString(status);
		dest.writeString(imageId);
		dest.writeInt(upload ? 1 : 0);
	}

	public static final Creator<TotalImage> CREATOR = new Creator<TotalImage>() {
		@Override
		public TotalImage createFromParcel(Parcel in) {
			TotalImage image = new TotalImage();
			image.type = in.readInt();
			image.bigUrl = in.readString();
			image.thumbnailUrl = in.readString();
			image.status = in.readString();
			image.imageId = in.readString();
			// Any value other than 1 reads back as false.
			image.upload = in.readInt() == 1;
			return image;
		}

		@Override
		public TotalImage[] newArray(int size) {
			return new TotalImage[size];
		}
	};
}

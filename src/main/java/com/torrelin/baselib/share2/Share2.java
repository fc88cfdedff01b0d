/*
 * Gathers share settings in a Builder, freezes them into a Share2, and on shareBySystem sends one
 * file Uri or a list of them through the system chooser, granting the receiver read access.
 * isSingle picks which of the two Uri fields is read and the other is ignored, so the caller must
 * set the matching one.
 */
package com.torrelin.baselib.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shares one file (ACTION_SEND) or several (ACTION_SEND_MULTIPLE) through the system chooser.
 */
public class Share2 {
	/**
	 * The Builder is kept by reference, not copied, so setters called after build still change
	 * what shareBySystem sends.
	 */
	private final Builder builder;

	private Share2(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Does nothing when there is no Uri to share.
	 */
	public void shareBySystem() {
		Intent intent;
		// isSingle defaults to false, so without setIsSingle(true) only the list is used.
		if (builder.isSingle) {
			if (builder.shareFileUri == null) {
				return;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
		} else {
			if (builder.shareFileUriList == null || builder.shareFileUriList.isEmpty()) {
				return;
			}
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, builder.shareFileUriList);
		}
		intent.setType(builder.contentType);
		// Lets the chosen app read content Uris, such as FileProvider ones, without holding its
		// own storage permission.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The chooser's result returns to the activity's onActivityResult with requestCode, which
		// is 0 when setOnActivityResult was never called.
		builder.activity.startActivityForResult(Intent.createChooser(intent, builder.title), builder.requestCode);
	}

	public static class Builder {
		private Activity activity;
		private String contentType;
		private String title;
		private boolean isSingle;
		private int requestCode;
		private Uri shareFileUri;
		private ArrayList<Uri> shareFileUriList;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setIsSingle(boolean isSingle) {
			this.isSingle = isSingle;
			return this;
		}

		public Builder setOnActivityResult(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public Builder setShareFileUri(Uri shareFileUri) {
			this.shareFileUri = shareFileUri;
			return this;
		}

		public Builder setShareFileUriList(ArrayList<Uri> shareFileUriList) {
			this.shareFileUriList = shareFileUriList;
			return this;
		}

		public Share2 build() {
			return new Share2(this);
		}
	}
}

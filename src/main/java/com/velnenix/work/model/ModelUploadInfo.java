/*
 * Plain data holder with a single String field, img_id.
 */
package com.velnenix.work.model;

public class ModelUploadInfo {

	public String img_id;

}

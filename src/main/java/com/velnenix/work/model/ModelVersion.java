/*
 * Plain data holder; the two version numbers are ints, the rest Strings.
 */
package com.velnenix.work.model;

public class ModelVersion {
	public int latest_version;
	public int lowest_version;
	public String description;
	public String download_url;
}

/*
 * Plain data holder of eight public String fields, no logic.
 */
package com.velnenix.work.model;

public class ModelUser{

	public String email;
	public String identype;
	public String password;
	public String pushtime;
	public String uid;
	public String uname;
	public String userpic;
	public String usergrade;
}

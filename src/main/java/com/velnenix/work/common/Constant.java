/*
 * Holds the server addresses and the endpoint paths that screens append to BASE_URL. Every GET_
 * path ends in ? so a prepared query string can follow directly, while the POST_ paths have no ?.
 */
package com.velnenix.work.common;

import android.os.Environment;

/**
 * Server addresses and shared paths. BASE_URL is replaced at login by the start address's request_url.
 */
public class Constant {

	/** 启动地址：返回接口地址、token 和版本信息；可用系统属性 velnenix.start_url 指向本机 */
	public static final String START_URL = System.getProperty("velnenix.start_url",
			"https://mapi.app.example/appconf/info.json?");

	/**
	 * Not final, so it can be reassigned at run time; each request reads it when building its URL,
	 * so later requests use the new value.
	 */
	public static String BASE_URL = "https://mapi.app.example/";

	/** 本应用图片目录 */
	public static final String IMAGE_PATH = Environment.getExternalStorageDirectory() + "/hb_android_dcim";

	/**
	 * Every path is relative and has no leading slash, because BASE_URL already ends with one.
	 */
	public static final String POST_LOGIN = "user/login";
	public static final String GET_UPLOAD_DEVICES_ID = "push/device?";
	public static final String GET_SETTING_GET_SHELL_FLOWER = "user/shell_flower?";
	public static final String POST_UPDATE_USERPIC = "user/userpic";
	public static final String POST_SEND_FEEDBACK = "user/feedback";
	public static final String GET_COURSE_LIST = "lesson/list?";
	public static final String GET_PART_LIST = "lesson/parts?";
	public static final String GET_COMMIT_WORK = "homework/info?";
	public static final String POST_UPLOAD_WORK = "homework/upload";
	public static final String POST_DELETE_WORK = "homework/delete";
	public static final String GET_SELECT_COURSE_LIST = "course/list?";
	public static final String GET_COURSE_DETAIL = "course/detail?";
	public static final String GET_CLASS_LIST = "course/classes?";
	public static final String GET_TEACHER_INFO = "teacher/info?";
	public static final String GET_CLASS_CHAPTER = "class/chapters?";
	public static final String GET_PUB_CALSS_CHAPTER = "class/pub_chapters?";
	public static final String POST_ENROLL_CONFIRM = "enroll/confirm";
	public static final String POST_PUB_CLASS_ENROLL = "enroll/pub";
	public static final String GET_ENROLL_INFO = "enroll/info?";
	public static final String POST_ORDER = "enroll/order";
	public static final String GET_TEST_ATTENTION_URL = "test/notice?";
	public static final String GET_SELECT_TEST = "test/paper?";
	public static final String POST_UPLOAD_SCORE = "test/score";
	public static final String GET_PUSH_MSG_LIST = "message/list?";
	public static final String GET_SET_MESSAGE_READ = "message/read?";
	public static final String GET_SET_ALL_MESSAGE_READ = "message/read_all?";
	public static final String POST_PUSH_MESSAGE_SET = "message/setting";
}

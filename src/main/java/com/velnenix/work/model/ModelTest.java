/*
 * Plain data holder; lowest_score is an int but full_score a String, and Question is a non-static
 * inner class.
 */
package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelTest {

	public String paper_id;
	public String test_time;
	public int lowest_score;
	public String full_score;
	public ArrayList<Question> content;

	public class Question {
		public int score;
		public String html_url;
		public String url;
		public String answer;
	}
}

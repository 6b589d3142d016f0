// Stand-in for the school's API server (which can't be had): its data, loaded by Gson from seed.json and kept in memory.
package stubs.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Seed times are offsets (days, hours, seconds from load); init() turns them into epoch seconds. */
public class Data {
	public Version version;
	public String notice;
	public int pay_minutes;
	public List<Grade> grades;
	public List<User> users;
	public List<Teacher> teachers;
	public List<Course> courses;
	public List<Clazz> classes;
	public List<Paper> papers;
	public List<Lesson> lessons;
	public List<Message> messages;
	public List<Score> scores = new ArrayList<>();
	public List<Feedback> feedback = new ArrayList<>();
	public List<Order> orders = new ArrayList<>();

	public static class Version { public int latest_version, lowest_version; public String description, download_url; }
	public static class Grade { public String grade_id, grade_name; }
	public static class Push { public int id; public String name, type, state; }
	public static class User {
		public String uid, email, password, uname, userpic, usergrade, identype, pushtime, regId;
		public int beike, flower, credit;
		public List<Push> pushdata;
	}
	public static class Teacher { public String id, name, school, info, title, word, portrait; }
	public static class Course {
		public String id, title, intro, teacher_intro, cost, credit, grade, paper_id, big;
		public int subject, is_public;
		public double open, end;
		public long openAt, endAt;
	}
	public static class Clazz {
		public String id, course_id, name, main, tutor, time;
		public int total;
		public int[] days, hw;
		public String[] titles;
		public List<Chapter> chapters = new ArrayList<>();
	}
	public static class Chapter { public String id, title; public int num; public boolean hw; public long at; }
	public static class Question { public int score; public String text, answer; public String[] options; }
	public static class Paper {
		public String id, test_time, full_score;
		public int lowest_score;
		public List<Question> questions;
	}
	public static class Img { public String id, file, thumb, state; }
	public static class Work {
		public String part_id, status, is_read, comment;
		public List<Img> imgs = new ArrayList<>();
	}
	public static class Lesson {
		public String uid, class_id;
		public int pay, is_refund;
		public long pay_left, payUntil;
		public List<Work> works = new ArrayList<>();
	}
	public static class Message {
		public int msg_id, type, isread;
		public String uid, type_name, content;
		public double ago;
		public long date;
	}
	public static class Score { public String uid, course_id, paper_id, detail; public int score; }
	public static class Feedback { public String uid, content; public long time; }
	public static class Order {
		public String order_no, uid, class_id, course_id, money, credit, add_time, state;
	}

	/** Turns the seed's offsets into times and numbers the chapters. */
	void init() {
		long now = now();
		for (Course c : courses) {
			c.openAt = now + (long) (c.open * 86400);
			c.endAt = now + (long) (c.end * 86400);
		}
		for (Clazz k : classes) {
			LocalTime t = LocalTime.parse(k.time.substring(0, k.time.indexOf('-')));
			for (int i = 0; i < k.days.length; i++) {
				Chapter ch = new Chapter();
				ch.num = i + 1;
				ch.id = k.id + String.format("%02d", i + 1);
				ch.title = k.titles != null && i < k.titles.length ? k.titles[i] : "第" + ch.num + "讲";
				ch.hw = k.hw != null && i < k.hw.length && k.hw[i] == 1;
				ch.at = LocalDate.now().plusDays(k.days[i]).atTime(t).atZone(ZoneId.systemDefault()).toEpochSecond();
				k.chapters.add(ch);
			}
		}
		for (Lesson l : lessons) {
			l.payUntil = l.pay == 0 ? now + l.pay_left : 0;
		}
		for (Message m : messages) {
			m.date = now - (long) (m.ago * 3600);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static <T> T find(List<T> list, java.util.function.Predicate<T> p) {
		for (T t : list) {
			if (p.test(t)) {
				return t;
			}
		}
		return null;
	}

	public User user(String uid) { return find(users, u -> u.uid.equals(uid)); }
	public Teacher teacher(String id) { return find(teachers, t -> t.id.equals(id)); }
	public Course course(String id) { return find(courses, c -> c.id.equals(id)); }
	public Clazz clazz(String id) { return find(classes, k -> k.id.equals(id)); }
	public Paper paper(String id) { return find(papers, p -> p.id.equals(id)); }
	public Lesson lesson(String uid, String classId) { return find(lessons, l -> l.uid.equals(uid) && l.class_id.equals(classId)); }
	/** The user's lesson of any class of the course. */
	public Lesson lessonOfCourse(String uid, String courseId) {
		return find(lessons, l -> l.uid.equals(uid) && clazz(l.class_id).course_id.equals(courseId));
	}
	public Score score(String uid, String courseId) { return find(scores, s -> s.uid.equals(uid) && s.course_id.equals(courseId)); }
	public List<Clazz> classesOf(String courseId) {
		List<Clazz> r = new ArrayList<>();
		for (Clazz k : classes) {
			if (k.course_id.equals(courseId)) {
				r.add(k);
			}
		}
		return r;
	}
	/** Places left in a class: its total less the lessons taken in it. */
	public int left(Clazz k) {
		int n = 0;
		for (Lesson l : lessons) {
			n += l.class_id.equals(k.id) ? 1 : 0;
		}
		return Math.max(0, k.total - n);
	}
}

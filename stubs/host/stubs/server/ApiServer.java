// Stand-in for the school's API server (which can't be had): answers the app's API from the in-memory Data.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.server.Data.*;

public class ApiServer {
	public final Data data;
	/** Access tokens issued by appconf/info.json. */
	public final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Served files (uploads, thumbnails, placeholders) by name, at files/NAME. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpServer http;
	private final Map<String, Handler> routes = new HashMap<>();
	private int nextId = 1000;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	interface Handler {
		Object run(Req r) throws Exception;
	}

	static class Req {
		final Map<String, String> p = new LinkedHashMap<>();
		byte[] file;

		String s(String n) {
			String v = p.get(n);
			if (v == null) {
				throw new NoSuchElementException(n);
			}
			return v;
		}

		int i(String n) {
			return Integer.parseInt(s(n));
		}
	}

	public static ApiServer start(int port) throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("/stubs/server/seed.json");
		if (in == null) {
			in = new FileInputStream("stubs/host/stubs/server/seed.json");
		}
		Data d;
		try (InputStreamReader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			d = GSON.fromJson(rd, Data.class);
		}
		ApiServer s = new ApiServer(d, port);
		s.http.start();
		return s;
	}

	private ApiServer(Data d, int port) throws IOException {
		data = d;
		d.init();
		for (Teacher t : d.teachers) {
			t.portrait = t.portrait != null ? t.portrait : placeholder("t" + t.id, 120, 120);
		}
		for (User u : d.users) {
			u.userpic = u.userpic != null ? u.userpic : placeholder("u" + u.uid, 120, 120);
		}
		for (Lesson l : d.lessons) {
			for (Work w : l.works) {
				for (Img i : w.imgs) {
					if (i.file == null) {
						store(i, png(480, 360, i.id.hashCode()));
					}
				}
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		routes();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public String startUrl() {
		return baseUrl() + "appconf/info.json?";
	}

	public void stop() {
		http.stop(0);
	}

	/** The billing service's word that an order is paid: the only way its lesson becomes paid. */
	public synchronized boolean markOrderPaid(String orderNo) {
		Order o = Data.find(data.orders, x -> x.order_no.equals(orderNo));
		if (o == null) {
			return false;
		}
		o.state = "1";
		Lesson l = data.lesson(o.uid, o.class_id);
		if (l == null) {
			l = newLesson(o.uid, o.class_id, 1);
		}
		l.pay = 1;
		l.payUntil = 0;
		return true;
	}

	private void routes() {
		on("appconf/info.json", r -> {
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.add(t);
			Version v = data.version;
			return m("request_url", baseUrl(), "access_token", t, "expires_in", "7200000", "version",
					m("latest_version", v.latest_version, "lowest_version", v.lowest_version,
							"description", v.description, "download_url", url(v.download_url)));
		});
		on("user/login", r -> {
			User u = Data.find(data.users, x -> x.email.equalsIgnoreCase(r.s("email"))
					&& x.password.equalsIgnoreCase(r.s("password")));
			if (u == null) {
				return m("error_code", "1");
			}
			return m("uid", u.uid, "uname", u.uname, "userpic", url(u.userpic), "usergrade", u.usergrade,
					"identype", u.identype, "pushtime", u.pushtime, "gradeList", data.grades, "pushdata", u.pushdata);
		});
		on("push/device", r -> {
			need(data.user(r.s("userid"))).regId = r.s("resid");
			return m("state", "1");
		});
		on("user/shell_flower", r -> {
			User u = need(data.user(r.s("userid")));
			return m("beike", "" + u.beike, "flower", "" + u.flower);
		});
		on("user/userpic", r -> {
			User u = need(data.user(r.s("user_id")));
			String name = "u" + u.uid + "_" + nextId++;
			files.put(name, need(r.file));
			u.userpic = "files/" + name;
			return m("userpic", url(u.userpic));
		});
		on("user/feedback", r -> {
			Feedback f = new Feedback();
			f.uid = need(data.user(r.s("user_id"))).uid;
			f.content = r.s("content");
			f.time = Data.now();
			data.feedback.add(f);
			return m("state", "1");
		});
		on("lesson/list", r -> {
			String uid = need(data.user(r.s("user_id"))).uid;
			List<Object> all = new ArrayList<>();
			for (Lesson l : data.lessons) {
				if (l.uid.equals(uid)) {
					Clazz k = data.clazz(l.class_id);
					Course c = data.course(k.course_id);
					Map<String, Object> x = m("course_id", c.id, "name", c.title, "study_time", range(k),
							"pay", l.pay, "class_id", k.id, "teacher_name", tname(k.tutor),
							"public_teacher_name", tname(k.main), "subject_id", c.subject, "is_refund", l.is_refund,
							"chapter_next_time", next(k));
					if (l.pay == 0) {
						x.put("lefttime", "" + (l.payUntil - Data.now()));
					}
					all.add(x);
				}
			}
			return m("course_list", page(all, r));
		});
		on("lesson/parts", r -> {
			Lesson l = need(data.lesson(r.s("user_id"), r.s("class_id")));
			Clazz k = data.clazz(l.class_id);
			Course c = data.course(k.course_id);
			List<Object> parts = new ArrayList<>();
			for (Chapter ch : k.chapters) {
				Work w = work(l, ch.id);
				parts.add(m("num", "" + ch.num, "id", ch.id, "name", ch.title, "start_time", fmt("yyyy-MM-dd HH:mm", ch.at),
						"part_state", ch.at > Data.now() ? "1" : "2", "class_id", k.id, "homework_id", ch.hw ? ch.id : "0",
						"is_read", w == null ? "0" : w.is_read, "homework_status", w == null ? "0" : w.status));
			}
			return m("course_info", m("name", c.title, "id", c.id, "big", c.big == null ? "0" : c.big), "part_list", parts);
		});
		on("homework/info", r -> {
			Lesson l = need(data.lesson(r.s("student_id"), r.s("class_id")));
			Clazz k = data.clazz(l.class_id);
			Work w = work(l, r.s("course_part_id"));
			List<Object> imgs = new ArrayList<>();
			for (Img i : w == null ? new ArrayList<Img>() : w.imgs) {
				imgs.add(m("course_part_id", w.part_id, "id", i.id, "img_path", url("files/" + i.file),
						"img_thumb", url("files/" + i.thumb), "state", i.state, "course_id", k.course_id));
			}
			Teacher t = data.teacher(k.tutor);
			return m("homework_img", imgs, "teacher_name", t.name, "teacher_id", t.id,
					"status", w == null ? "0" : w.status, "comment", w == null || w.comment == null ? "" : w.comment);
		});
		on("homework/upload", r -> {
			Lesson l = need(data.lesson(r.s("student_id"), r.s("class_id")));
			String part = r.s("course_part_id");
			need(Data.find(data.clazz(l.class_id).chapters, ch -> ch.id.equals(part)));
			Work w = work(l, part);
			if (w == null) {
				w = new Work();
				w.part_id = part;
				w.status = "0";
				w.is_read = "0";
				l.works.add(w);
			}
			Img i = new Img();
			i.id = "" + nextId++;
			i.state = "0";
			store(i, need(r.file));
			w.imgs.add(i);
			if (w.status.equals("0")) {
				w.status = "1";
			}
			return m("img_id", i.id);
		});
		on("homework/delete", r -> {
			String id = r.s("img_id");
			for (Lesson l : data.lessons) {
				for (Work w : l.works) {
					Img i = Data.find(w.imgs, x -> x.id.equals(id));
					if (i != null) {
						w.imgs.remove(i);
						files.remove(i.file);
						files.remove(i.thumb);
						return m("state", "1");
					}
				}
			}
			throw new NoSuchElementException(id);
		});
		on("course/list", r -> {
			String g = r.p.get("grade");
			List<Object> all = new ArrayList<>();
			for (Course c : data.courses) {
				if (g == null || g.isEmpty() || g.equals(c.grade)) {
					List<String> names = new ArrayList<>(), pics = new ArrayList<>();
					long first = Long.MAX_VALUE, last = 0;
					for (Clazz k : data.classesOf(c.id)) {
						Teacher t = data.teacher(k.main);
						if (!names.contains(t.name)) {
							names.add(t.name);
							pics.add(url(t.portrait));
						}
						first = Math.min(first, k.chapters.get(0).at);
						last = Math.max(last, k.chapters.get(k.chapters.size() - 1).at);
					}
					all.add(m("course_id", c.id, "title", c.title, "cost", c.cost,
							"date", fmt("yyyy.MM.dd", first) + "-" + fmt("yyyy.MM.dd", last), "subject", c.subject,
							"teachers", names, "portraits", pics));
				}
			}
			return m("list", page(all, r));
		});
		on("course/detail", r -> {
			User u = need(data.user(r.s("userid")));
			Course c = need(data.course(r.s("courseid")));
			Score s = data.score(u.uid, c.id);
			Lesson l = data.lessonOfCourse(u.uid, c.id);
			int prompt = prompt(u, c);
			Map<String, Object> res = m("course_id", c.id, "title", c.title, "intro", c.intro, "teacher_intro", c.teacher_intro,
					"score", s == null ? "0" : "" + s.score, "is_public", c.is_public,
					"state", m("prompt", "" + prompt, "enroll_class_id", prompt == 2 ? l.class_id : "",
							"show_time", c.openAt > Data.now() ? "" + c.openAt : "0"));
			if (c.is_public == 1) {
				Clazz k = data.classesOf(c.id).get(0);
				res.put("public_info", m("enroll_class_id", k.id, "left", data.left(k), "open_time", c.openAt,
						"state", pubState(u, c, k), "total", k.total));
			}
			return res;
		});
		on("course/classes", r -> {
			Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
			for (Clazz k : data.classesOf(r.s("course_id"))) {
				Teacher main = data.teacher(k.main), tutor = data.teacher(k.tutor);
				String date = range(k);
				Map<String, Object> g = groups.computeIfAbsent(main.id + date,
						x -> m("date", date, "teacher", main.name, "class_list", new ArrayList<Object>()));
				((List<Object>) g.get("class_list")).add(m("class_id", k.id, "class_name", k.name, "teacher_id", tutor.id,
						"class_teacher", tutor.name, "left", "" + data.left(k), "portraits", url(tutor.portrait)));
			}
			return m("list", new ArrayList<>(groups.values()));
		});
		on("teacher/info", r -> {
			Teacher t = need(data.teacher(r.s("teacher_id")));
			return m("name", t.name, "school", t.school, "info", t.info, "title", t.title, "word", t.word);
		});
		on("class/chapters", r -> {
			Clazz k = need(data.clazz(r.s("class_id")));
			return m("classid", k.id, "cost", data.course(k.course_id).cost, "teacher", tname(k.main),
					"class_teacher", tname(k.tutor), "list", chapters(k));
		});
		on("class/pub_chapters", r -> {
			Clazz k = data.classesOf(r.s("courseid")).get(0);
			return m("classid", k.id, "public_teacher", tname(k.main), "fudao_teacher", tname(k.tutor), "list", chapters(k));
		});
		on("enroll/confirm", r -> {
			User u = need(data.user(r.s("userid")));
			Clazz k = need(data.clazz(r.s("class_id")));
			Course c = data.course(k.course_id);
			int p = prompt(u, c);
			long now = Data.now();
			int state = p == 0 ? 2 : p == 1 ? 3 : p == 2 ? 4 : p == 3 ? 6 : c.openAt > now ? 9 : p == 6 ? 5
					: data.left(k) == 0 ? 7 : k.chapters.get(k.chapters.size() - 1).at < now ? 8 : 1;
			if (state == 1) {
				newLesson(u.uid, k.id, 0).payUntil = now + data.pay_minutes * 60L;
			}
			return m("state", state);
		});
		on("enroll/pub", r -> {
			User u = need(data.user(r.s("userid")));
			Clazz k = need(data.clazz(r.s("classid")));
			boolean ok = pubState(u, data.course(k.course_id), k) == 4;
			if (ok) {
				newLesson(u.uid, k.id, 1);
			}
			return m("state", ok ? 1 : 0);
		});
		on("enroll/info", r -> {
			User u = need(data.user(r.s("userid")));
			Clazz k = need(data.clazz(r.s("class_id")));
			Course c = data.course(k.course_id);
			Lesson l = data.lesson(u.uid, k.id);
			return m("name", c.title, "classname", k.name, "mainteacher", tname(k.main), "subteacher", tname(k.tutor),
					"date", range(k), "time", k.time, "cost", c.cost, "pay_credit", c.credit, "user_left_credit", "" + u.credit,
					"lefttime", l == null || l.pay == 1 ? "0" : "" + (l.payUntil - Data.now()));
		});
		on("enroll/order", r -> {
			User u = need(data.user(r.s("userid")));
			Clazz k = need(data.clazz(r.s("class_id")));
			Course c = data.course(k.course_id);
			Order o = new Order();
			o.order_no = fmt("yyyyMMddHHmmss", Data.now()) + nextId++;
			o.uid = u.uid;
			o.class_id = k.id;
			o.course_id = c.id;
			o.money = c.cost;
			o.credit = c.credit;
			o.add_time = fmt("yyyy-MM-dd HH:mm:ss", Data.now());
			o.state = "0";
			data.orders.add(o);
			return m("pay_type", "1", "title", c.title, "intro", k.name + " " + tname(k.main), "notify_url", url("bank/notify"),
					"order_no", o.order_no, "trade_no", "", "user_id", u.uid, "money", o.money, "credit", o.credit,
					"add_time", o.add_time, "state", o.state, "course_id", c.id, "class_id", k.id,
					"wy_url", url("bank/pay?order_no=" + o.order_no));
		});
		on("test/notice", r -> m("notice", url("test/notice.html")));
		on("test/paper", r -> {
			Paper p = data.paper(need(data.course(r.s("course_id"))).paper_id);
			if (p == null) {
				return m();
			}
			List<Object> qs = new ArrayList<>();
			for (int i = 0; i < p.questions.size(); i++) {
				String u = url("test/q/" + p.id + "/" + (i + 1) + ".html");
				qs.add(m("score", p.questions.get(i).score, "html_url", u, "url", u, "answer", p.questions.get(i).answer));
			}
			return m("paper_id", p.id, "test_time", p.test_time, "lowest_score", p.lowest_score,
					"full_score", p.full_score, "content", qs);
		});
		on("test/score", r -> {
			String uid = need(data.user(r.s("uid"))).uid, cid = need(data.course(r.s("course_id"))).id;
			Score s = data.score(uid, cid);
			if (s == null) {
				s = new Score();
				s.uid = uid;
				s.course_id = cid;
				data.scores.add(s);
			}
			s.paper_id = r.s("paper_id");
			s.score = r.i("score");
			s.detail = r.p.get("detail");
			return m("state", "1");
		});
		on("message/list", r -> {
			String uid = need(data.user(r.s("userid"))).uid;
			List<Message> mine = new ArrayList<>();
			int unread = 0;
			for (Message x : data.messages) {
				if (x.uid.equals(uid)) {
					mine.add(x);
					unread += x.isread == 0 ? 1 : 0;
				}
			}
			mine.sort((a, b) -> Long.compare(b.date, a.date));
			List<Object> all = new ArrayList<>();
			for (Message x : mine) {
				all.add(m("msg_id", x.msg_id, "type", x.type, "type_name", x.type_name, "date", x.date,
						"content", x.content, "isread", x.isread));
			}
			return m("not_read_num", unread, "list", page(all, r));
		});
		on("message/read", r -> {
			need(Data.find(data.messages, x -> ("" + x.msg_id).equals(r.s("msgid")))).isread = 1;
			return m("state", 1);
		});
		on("message/read_all", r -> {
			String uid = need(data.user(r.s("userid"))).uid;
			data.messages.forEach(x -> x.isread = x.uid.equals(uid) ? 1 : x.isread);
			return m("state", 1);
		});
		on("message/setting", r -> {
			User u = need(data.user(r.s("userid")));
			if (r.s("deal").equals("info")) {
				String[] a = r.s("info").split(",");
				need(Data.find(u.pushdata, x -> x.type.equals(a[0]))).state = a[1];
			} else if (r.s("deal").equals("time")) {
				u.pushtime = r.s("time").replace("~", "-");
			} else {
				throw new NoSuchElementException("deal");
			}
			return m("state", "1");
		});
	}

	private void on(String path, Handler h) {
		routes.put(path, h);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Req r = parse(ex);
			synchronized (this) {
				data.lessons.removeIf(l -> l.pay == 0 && l.payUntil < Data.now());
				if (path.startsWith("files/")) {
					byte[] b = files.get(path.substring(6));
					send(ex, b == null ? 404 : 200, b == null ? "text/plain" : type(b), b == null ? new byte[0] : b);
				} else if (path.equals("download/app.apk")) {
					send(ex, 200, "application/vnd.android.package-archive",
							("stand-in package, version " + data.version.latest_version).getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("bank/pay")) {
					Order o = Data.find(data.orders, x -> x.order_no.equals(r.p.get("order_no")));
					String body = o == null ? "没有这个订单" : "订单 " + o.order_no + "，金额 " + o.money + "：" + (o.state.equals("1") ? "已支付" : "未支付");
					send(ex, o == null ? 404 : 200, "text/html; charset=utf-8", html(body));
				} else if (!signed(r.p) || !path.equals("appconf/info.json") && !tokens.contains(r.p.get("access_token"))) {
					send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
				} else if (path.startsWith("test/") && path.endsWith(".html")) {
					String body = page(path);
					send(ex, body == null ? 404 : 200, "text/html; charset=utf-8", html(body == null ? "" : body));
				} else if (!routes.containsKey(path)) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					Object res;
					try {
						res = routes.get(path).run(r);
					} catch (NoSuchElementException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
						res = m("error_code", "1");
					}
					send(ex, 200, "application/json; charset=utf-8", GSON.toJson(m("response", res)).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", new byte[0]);
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** The notice page or a question page test/q/PAPER/N.html. */
	private String page(String path) {
		if (path.equals("test/notice.html")) {
			return data.notice;
		}
		String[] a = path.split("/");
		Paper p = a.length == 4 ? data.paper(a[2]) : null;
		int n = p == null ? 0 : Integer.parseInt(a[3].replace(".html", ""));
		if (n < 1 || n > p.questions.size()) {
			return null;
		}
		Question q = p.questions.get(n - 1);
		StringBuilder sb = new StringBuilder("<p>" + n + ". " + q.text + "（" + q.score + "分）</p>");
		for (int i = 0; i < q.options.length; i++) {
			sb.append("<p>").append((char) ('A' + i)).append(". ").append(q.options[i]).append("</p>");
		}
		return sb.toString();
	}

	private static byte[] html(String body) {
		return ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			ex.getResponseBody().write(b);
		}
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.contains("multipart/form-data")) {
			String d = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
			String s = new String(body, StandardCharsets.ISO_8859_1);
			for (int i = s.indexOf(d); i >= 0 && !s.startsWith("--", i + d.length()); ) {
				int he = s.indexOf("\r\n\r\n", i), next = s.indexOf("\r\n" + d, he + 4);
				if (he < 0 || next < 0) {
					break;
				}
				String head = s.substring(i, he);
				Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
				byte[] v = Arrays.copyOfRange(body, he + 4, next);
				if (head.contains("filename=")) {
					r.file = m.find() && m.group(1).equals("files") ? v : r.file;
				} else if (m.find()) {
					r.p.put(m.group(1), new String(v, StandardCharsets.UTF_8));
				}
				i = next + 2;
			}
		} else {
			form(new String(body, StandardCharsets.UTF_8), r.p);
		}
		return r;
	}

	private static void form(String q, Map<String, String> p) {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty()) {
				p.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
			}
		}
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** The contract's signature: MD5 of name=value over all params but sign, sorted by name, joined by "&". */
	static boolean signed(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
			if (!e.getKey().equals("sign")) {
				sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return p.get("sign") != null && p.get("sign").equals(md5(sb.toString()));
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private int prompt(User u, Course c) {
		Lesson l = data.lessonOfCourse(u.uid, c.id);
		Paper p = data.paper(c.paper_id);
		Score s = data.score(u.uid, c.id);
		boolean untested = p != null && s == null;
		return c.endAt < Data.now() ? 0 : l != null ? (l.pay == 1 ? 1 : 2) : p != null && s != null && s.score < p.lowest_score ? 3
				: c.openAt > Data.now() ? (untested ? 7 : 5) : untested ? 6 : 4;
	}

	private int pubState(User u, Course c, Clazz k) {
		return c.endAt < Data.now() ? 0 : data.lessonOfCourse(u.uid, c.id) != null ? 1 : data.left(k) == 0 ? 3
				: c.openAt > Data.now() ? 5 : 4;
	}

	private Lesson newLesson(String uid, String classId, int pay) {
		Lesson l = new Lesson();
		l.uid = uid;
		l.class_id = classId;
		l.pay = pay;
		data.lessons.add(l);
		return l;
	}

	private static Work work(Lesson l, String partId) {
		return Data.find(l.works, w -> w.part_id.equals(partId));
	}

	private List<Object> chapters(Clazz k) {
		List<Object> list = new ArrayList<>();
		for (Chapter ch : k.chapters) {
			list.add(m("date", fmt("yyyy.MM.dd", ch.at), "time", k.time, "title", ch.title, "state", ch.at < Data.now() ? "3" : "1"));
		}
		return list;
	}

	private static String range(Clazz k) {
		return fmt("yyyy.MM.dd", k.chapters.get(0).at) + "-" + fmt("yyyy.MM.dd", k.chapters.get(k.chapters.size() - 1).at);
	}

	/** Start of the class's next chapter, "" when none is left. */
	private static String next(Clazz k) {
		Chapter ch = Data.find(k.chapters, x -> x.at > Data.now());
		return ch == null ? "" : fmt("yyyy-MM-dd HH:mm", ch.at);
	}

	private String tname(String teacherId) {
		return data.teacher(teacherId).name;
	}

	private String url(String rel) {
		return rel == null ? "" : rel.startsWith("http") ? rel : baseUrl() + rel;
	}

	private static String fmt(String pattern, long seconds) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	private static List<Object> page(List<Object> all, Req r) {
		int limit = r.i("limit"), from = (r.i("page") - 1) * limit;
		return from < 0 || limit <= 0 || from >= all.size() ? new ArrayList<>()
				: new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	static <T> T need(T t) {
		if (t == null) {
			throw new NoSuchElementException();
		}
		return t;
	}

	/** Keeps an image and a smaller thumbnail of it (the original bytes when it can't be decoded). */
	private void store(Img i, byte[] b) {
		i.file = "h" + i.id;
		i.thumb = "h" + i.id + "s";
		files.put(i.file, b);
		files.put(i.thumb, thumb(b));
	}

	private String placeholder(String name, int w, int h) {
		files.put(name, png(w, h, name.hashCode()));
		return "files/" + name;
	}

	/** A plain image of one solid colour picked by seed. */
	private static byte[] png(int w, int h, int seed) {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.getHSBColor((Math.abs(seed) % 12) / 12f, 0.45f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return write(img, "png");
	}

	static byte[] thumb(byte[] b) {
		try {
			java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(new ByteArrayInputStream(b));
			if (src == null) {
				return b;
			}
			double f = Math.min(1, 160.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
			java.awt.image.BufferedImage t = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = t.createGraphics();
			g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			return write(t, "jpg");
		} catch (IOException | RuntimeException e) {
			return b;
		}
	}

	private static byte[] write(java.awt.image.RenderedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String type(byte[] b) {
		return b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png" : b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8
				? "image/jpeg" : b.length > 2 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : "application/octet-stream";
	}
}

/*
 * Runs a timed multiple-choice entrance test: it fetches the questions for a course, shows them in
 * a pager, stores one letter per question with a running score, and then either opens a review
 * screen after the last answer or posts the results to the server. onCreate calls initViews, then
 * initData, which starts the asynchronous fetch, then bindEvents, which creates the adapter over
 * an empty list that the fetch callback fills later. A one-second Handler loop redraws the
 * countdown through formatTime, and formatTime also submits when time runs out. The click handler,
 * the page listener and the upload share answers, correct_answers and score, while lifecycle hooks
 * decide whether a timeout may submit.
 */
package com.velnenix.work.activity.choosecourse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.QuestionPagerAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.common.CustomBoradCastReceiver;
import com.velnenix.work.model.ModelTest;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.view.ViewPagerFixed;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * @Description: 考试中界面：答题界面
 */
public class TestOnActivity extends BaseActivity implements View.OnClickListener {

    private ViewPagerFixed viewPager;
    private TextView tv_total, tv_index; // 当前题号tv_index和总共题数tv_total
    private ImageView answerA, answerB, answerC, answerD;
    private QuestionPagerAdapter questionAdapter; // 用户填单选项的adapter

    /**
     * Starts at 2400 seconds. Each formatTime call takes one second off before formatting, so the
     * first call in bindEvents already shows 39:59.
     */
    private int timeLeftSeconds = 2400; // 考试剩余秒数
    /**
     * Set to true when time runs out in the foreground, or in onDestroy. The timer runnable stops
     * reposting itself once it sees true.
     */
    private boolean finished = false;
    private int currentPosition = 0; // 当前题的位置
    /**
     * The default of 6 is replaced by questions.size() when the fetch succeeds. Until then,
     * onAnswewrSelected compares positions against this default.
     */
    private int total = 6; // 题目总数
    /**
     * True while the screen is visible and false after onStop. formatTime submits and finishes
     * only while it is true.
     */
    private boolean timeOverAlert = true; // 时间到了是否要提醒自动提交答案

    // 考试问题、时间和分数
    private String course_id, paper_id, full_score, test_time;
    /**
     * minute and second keep their last computed values, so the display reuses them once the
     * countdown has reached zero.
     */
    private int lowest_score, minute, second; // lowest_score是测试的最低分数
    /**
     * Built by uploadAnswers as comma-separated letters and sent as the detail parameter.
     */
    private StringBuffer detail = new StringBuffer();
    /**
     * Stays null until the fetch succeeds, then holds one letter per question, with 'Z' meaning
     * not yet answered.
     */
    private char[] answers; // 用户选择的答案
    /**
     * Holds the first character of each question's answer string, which is compared with the
     * chosen letter.
     */
    private char[] correct_answers; // 正确答案的字母序列
    private int score = 0; // 用户成绩
    private ArrayList<ModelTest.Question> questions = new ArrayList<ModelTest.Question>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        bindEvents();
    }

    @Override
    public void initViews() {
        // tv_rightText comes from BaseActivity and is used here as the countdown display in the
        // title bar.
        tv_rightText = (TextView) findViewById(R.id.tv_rightText);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager_question);
        answerA = (ImageView) findViewById(R.id.iv_answer_a);
        answerB = (ImageView) findViewById(R.id.iv_answer_b);
        answerC = (ImageView) findViewById(R.id.iv_answer_c);
        answerD = (ImageView) findViewById(R.id.iv_answer_d);
        // 题号和总数设置不显示
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_total.setVisibility(View.GONE);
        tv_index = (TextView) findViewById(R.id.tv_index);
        tv_index.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        super.initData();
        // 这里注意要保存所选课程的id
        course_id = getIntent().getStringExtra("course_id");
        fetchTestQuestion(); // 获取考试问题
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        // The title bar's back button opens the submit confirmation instead of leaving the test.
        setTitle("入学测试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("确定要提前结束考试？将会提交你的考试分数！");
            }
        }, null, null, null);
        this.tv_rightText.setVisibility(View.VISIBLE);
        // This call already takes one second off timeLeftSeconds, before the timer starts.
        this.tv_rightText.setText(formatTime());
        this.tv_rightText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.homework_state_wait_icon, 0, 0, 0);
        startTimerClock();
        // 初始化viewpager
        questionAdapter = new QuestionPagerAdapter(questions, this); // 先初始化再添加！
        viewPager.setAdapter(questionAdapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // tv_index is hidden in initViews, but its text is still kept in step with the
                // page.
                tv_index.setText(String.valueOf(position + 1));
                // onAnswewrSelected writes the answer at currentPosition, so the index must follow
                // swipes as well as automatic page turns.
                currentPosition = position; // 这个很重要！
                // Sets the pressed state of the four option images to match the stored answer for
                // this page. 'Z' or any other letter clears all four.
                if (answers != null) {
                    if (answers[currentPosition] == 'A') {
                        answerA.setPressed(true);
                        answerB.setPressed(false);
                        answerC.setPressed(false);
                        answerD.setPressed(false);
                    } else if (answers[currentPosition] == 'B') {
                        answerB.setPressed(true);
                        answerA.setPressed(false);
                        answerC.setPressed(false);
                        answerD.setPressed(false);
                    } else if (answers[currentPosition] == 'C') {
                        answerC.setPressed(true);
                        answerA.setPressed(false);
                        answerB.setPressed(false);
                        answerD.setPressed(false);
                    } else if (answers[currentPosition] == 'D') {
                        answerD.setPressed(true);
                        answerA.setPressed(false);
                        answerB.setPressed(false);
                        answerC.setPressed(false);
                    } else {
                        answerA.setPressed(false);
                        answerB.setPressed(false);
                        answerC.setPressed(false);
                        answerD.setPressed(false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        answerA.setOnClickListener(this);
        answerB.setOnClickListener(this);
        answerC.setOnClickListener(this);
        answerD.setOnClickListener(this);
    }

    // 拿到考试试题
    private void fetchTestQuestion() {
        String url = Constant.BASE_URL + Constant.GET_SELECT_TEST;
        String[] key = new String[]{"course_id", "client_id", "access_token"};
        String[] value = new String[]{course_id, "YOUR_CLIENT_ID", mData.getString("access_token")};
        // prepareGetParam turns the key and value arrays into the query string appended to the
        // URL.
        url += ParamSignUtil.prepareGetParam(key, value);
        new AbHttpClient(this).get(url, new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    try {
                        // Everything before the first {"response is cut off. If that text is
                        // absent, indexOf returns -1 and substring throws, which the outer catch
                        // turns into the same toast.
                        content = content.substring(content.indexOf("{\"response"));
                        JSONObject response = new JSONObject(content)
                                .getJSONObject("response");
                        ModelTest test = gson.fromJson(response.toString(),
                                ModelTest.class);

                        // 可以保存试卷的id
                        paper_id = test.paper_id;
                        // A missing paper_id is taken to mean there is no test: the user sees a
                        // toast and the screen closes.
                        if (paper_id == null) {
                            Toast.makeText(TestOnActivity.this, "没有考试题目",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // 考试时间/合格分数/满分/问题列表
                            test_time = test.test_time;
                            lowest_score = test.lowest_score;
                            full_score = test.full_score;
                            questions = test.content;
                            questionAdapter.updateData(questions);
                            questionAdapter.notifyDataSetChanged();

                            // total now matches the fetched list, and the two arrays below are
                            // sized from it.
                            total = questions.size();
                            tv_total.setText("/" + total);

                            answers = new char[total];
                            initAnswers(); // 答案初始化为未作答
                            correct_answers = new char[total];
                            for (int i = 0; i < total; i++) {
                                // Only the first character of each answer string is compared. For
                                // example, an answer of "B" gives 'B'.
                                correct_answers[i] = questions.get(i).answer
                                        .charAt(0);
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, String content,
                                  Throwable error) {
                super.onFailure(statusCode, content, error);
                // Failure hides any progress indicator and shows the network toast; the screen
                // stays open with no questions.
                hideProgress();
                Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 用户答案初始化
     */
    protected void initAnswers() {
        // Every slot is filled with 'Z', the same letter onClick passes for an unrecognised view,
        // so an unanswered question scores only if its correct answer starts with 'Z'.
        for (int i = 0; i < answers.length; i++) {
            answers[i] = 'Z';
        }
    }

    // 选项点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_answer_a:
                // The four option images map to the letters A to D, which are compared as chars
                // with correct_answers.
                onAnswewrSelected('A'); // 坚持用字符
                break;
            case R.id.iv_answer_b:
                onAnswewrSelected('B'); // 坚持用字符
                break;
            case R.id.iv_answer_c:
                onAnswewrSelected('C'); // 坚持用字符
                break;
            case R.id.iv_answer_d:
                onAnswewrSelected('D'); // 坚持用字符
                break;
            default:
                onAnswewrSelected('Z');
                break;
        }
    }

    /**
     * 每秒刷新考试倒计时
     */
    private void startTimerClock() {
        // The Handler is created on the UI thread while onCreate runs, so the runnable may update
        // views. Each tick reposts itself one second later until finished is true.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                if (!finished) {
                    tv_rightText.setText(formatTime());
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * 剩余时间减一秒并格式化，时间到了提交答案
     *
     * @return 格式化后的字符串时间
     */
    private String formatTime() {
        StringBuffer timeLeft = new StringBuffer();
        // For example, 2400 becomes 2399, giving minute 39 and second 59, shown as "39:59". A
        // value of 65 becomes 64, shown as "1:04".
        if (timeLeftSeconds > 0) {
            timeLeftSeconds--;
            minute = timeLeftSeconds / 60;
            second = timeLeftSeconds % 60;
            if (second < 10) {
                timeLeft.append(minute).append(":0").append(second);
            } else {
                timeLeft.append(minute).append(":").append(second);
            }
        } else {
            // When the count reaches zero in the foreground, the user sees a toast, the answers
            // are uploaded and the screen finishes. When it reaches zero in the background, none
            // of this happens and finished stays false, so the loop keeps ticking. After onResume
            // turns timeOverAlert back on, the next tick submits.
            if (timeOverAlert) {
                Toast.makeText(this, "考试时间结束", Toast.LENGTH_SHORT).show();
                uploadAnswers(); // 提交答案，拿到成绩！
                finish();
            }
            // The decrement from 1 leaves minute and second at 0, so this line shows "0:00".
            timeLeft.append(minute).append(":0").append(second);
            finished = timeOverAlert; // 在后台时继续计时，回到前台再提交
        }
        return timeLeft.toString();
    }

    /**
     * 获取正中间内容区域布局
     */
    @Override
    public int getMainContentLayout() {
        return R.layout.activity_test_on;
    }

    /**
     * 显示确认提交考试的对话框
     */
    @SuppressLint("NewApi")
    private void showDialog(String message) {
        AlertDialog.Builder builder = null;
        // The themed Builder constructor needs API 11, so older versions use the default Builder;
        // the SuppressLint annotation covers this branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this,
                    AlertDialog.THEME_HOLO_LIGHT);
        }
        builder.setTitle("温馨提示");
        builder.setMessage(message); // 设置显示的信息
        builder.setPositiveButton("确认提交",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The upload runs asynchronously, and its success callback opens
                        // ShowScoreActivity after this screen has already been asked to finish.
                        uploadAnswers(); //提交答案
                        finish();
                    }
                });
        builder.setNegativeButton("继续考试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // 取消显示的窗口
                    }
                });
        builder.show(); // 显示对话框
    }

    // 本质上就是viewpager.setCurrentItem(questionIndex + 1);用answers记录即可
    // 这里直接用一维方式保存答案
    public void onAnswewrSelected(char answer) {
        // Before the last question, the answer is recorded and the pager moves on. Later positions
        // go to the else branch.
        if (currentPosition < total - 1) {
            if (answers != null) {
                // Re-answering first removes points for the old answer if it was correct, and then
                // adds points if the new one is correct. For example, a 5-point question with
                // correct answer 'B': choosing B gives +5, and changing to C gives -5, for a net
                // 0.
                if (answers[currentPosition] == correct_answers[currentPosition]) { // 重新作答时先去掉原答案的分数
                    score -= questions.get(currentPosition).score;
                }
                answers[currentPosition] = answer;
                if (answers[currentPosition] == correct_answers[currentPosition]) { // 加上每道题目分数
                    score += questions.get(currentPosition).score;
                }
                // The pre-increment advances the index before paging, and the page listener then
                // sets the same value again.
                viewPager.setCurrentItem(++currentPosition);
            }
        } else {
            // 不让viewpager翻过去！记录最后一道题目分数
            if (answers[currentPosition] == correct_answers[currentPosition]) { // 重新作答时先去掉原答案的分数
                score -= questions.get(currentPosition).score;
            }
            answers[currentPosition] = answer;
            if (answers[currentPosition] == correct_answers[currentPosition]) { // 加上每道题目分数
                score += questions.get(currentPosition).score;
            }
            Bundle bundle = new Bundle();
            // The review screen receives the remaining seconds, the answers and the score, so it
            // can resume or submit without fetching again.
            bundle.putInt("timeLeft", timeLeftSeconds);
            bundle.putInt("total", total);
            bundle.putCharArray("answers", answers);
            bundle.putString("paper_id", paper_id);
            bundle.putString("course_id", course_id);

            //传递当前分数和最低分数！
            bundle.putInt("score", score);
            bundle.putInt("lowest_score", lowest_score);

            goActivity(this, TestOverActivity.class, bundle);
        }
    }

    // 提交用户选择
    protected void uploadAnswers() {
        // 答案以逗号分隔：A,B,C,D
        if (answers != null) {
            // The loop joins all but the last letter with commas and then adds the last one. For
            // example, A, Z and C give "A,Z,C".
            for (int i = 0; i < answers.length - 1; i++) {
                detail.append(answers[i]).append(",");
            }
            detail.append(answers[answers.length - 1]);
        }
        // A TreeMap keeps the parameters sorted by key name before preparePostParam processes
        // them.
        Map<String, String> params = new TreeMap<>();
        // 鉴权信息+用户id
        params.put("access_token", mData.getString("access_token"));
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("uid", mData.getUser().uid);
        // 试卷的id
        params.put("paper_id", paper_id);
        // 用户选择的课程
        params.put("course_id", course_id);
        params.put("score", String.valueOf(score));
        params.put("detail", detail.toString());
        // preparePostParam returns the map that is actually sent, replacing the one built above.
        params = ParamSignUtil.preparePostParam(params);
        AbRequestParams abParams = new AbRequestParams(params);
        new AbHttpClient(this).post(Constant.BASE_URL + Constant.POST_UPLOAD_SCORE,
                abParams, new AbStringHttpResponseListener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The progress indicator shown here is hidden on success, on parse error
                        // and on failure.
                        showProgress();
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            // The reply is trimmed and parsed only to confirm it contains a
                            // response object. On success, the local score and lowest_score are
                            // passed to ShowScoreActivity.
                            content = content.substring(content.indexOf("{\"response"));
                            JSONObject response = new JSONObject(content).getJSONObject("response");
                            hideProgress();
                            Bundle bundle = new Bundle();
                            bundle.putInt("score", score);
                            bundle.putInt("lowest_score", lowest_score);
                            bundle.putString("course_id", course_id);
                            goActivity(TestOnActivity.this, ShowScoreActivity.class, bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            hideProgress();
                            Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, String content, Throwable error) {
                        super.onFailure(statusCode, content, error);
                        hideProgress();
                        Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in the foreground, a timeout may submit again.
        timeOverAlert = true; // 回到前台，时间到了重新提醒
        // onStop writes 0 to question_index, so after the screen has been stopped the pager
        // returns to the first question on resume.
        currentPosition = mData.getInt("question_index", 0);
        viewPager.setCurrentItem(currentPosition);
        // Before the fetch returns, this shows the default total of 6.
        tv_total.setText("/" + total);
        tv_index.setText(String.valueOf(currentPosition + 1));

        //注册广播，收到后关闭本界面！
        IntentFilter actionTestAboutFilter = new IntentFilter(CustomBoradCastReceiver.ACTION_CLOSE_ALL_TEST_ABOUT_ACTIVITY);
        // The receiver registered here is unregistered in onDestroy.
        registerReceiver(actionTestAboutReceiver, actionTestAboutFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // In the background, the countdown keeps running but a timeout will not submit or finish.
        timeOverAlert = false; //进入后台，不提醒答卷结束！
        mData.putInt("question_index", 0); // 重置做题进度
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionTestAboutReceiver);
        // The timer loop stops at its next tick, when it sees finished.
        finished = true; // 停止计时
    }

    /**
     * 按下返回键，确认是否提交
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;
        switch (keyCode) {
            // 返回按钮
            case KeyEvent.KEYCODE_BACK:
                // The back key opens the confirmation and returns true, so the default back action
                // does not close the screen.
                showDialog("确定要提前结束考试？将会提交你的考试分数！");
                flag = true;
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    //收到广播时关闭本界面
    private BroadcastReceiver actionTestAboutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            // Receiving the close-all-test broadcast closes this screen without uploading
            // anything.
            finish();
        }
    };

}

/*
 * Keeps the latest match scores in a map keyed by score_id and polls the server every 30 seconds
 * on the main thread. The first getScore call starts the loop. On each tick the loop checks
 * whether anything is registered on EventBus for EvenbusMessage; if nothing is, it stops and
 * clears running, so a later getScore starts it again. Loaded scores replace the stored ones, and
 * each load that brings a new or changed score posts one SCORE_CHANGE_ACTION message, after which
 * receivers read the values again through getScore.
 */
package com.kq.kanqiu.util;

import android.os.Handler;
import android.os.Looper;

import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.MatchScore;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.NetDisposableInterface;
import com.kq.kanqiu.net.UrlConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 比分：按 score_id 保存，有人读取比分后开始定时刷新，只要还有 EventBus 的接收者就继续；
 * 比分有变化时发出 SCORE_CHANGE_ACTION
 */
public class MatchScoreManager {
    public static final String SCORE_CHANGE_ACTION = "SCORE_CHANGE_ACTION";
    /**
     * In milliseconds, as passed to postDelayed.
     */
    private static final long REFRESH_INTERVAL = 30 * 1000;

    private static MatchScoreManager instance;

    /**
     * Entries are only added or replaced, never removed, so a match missing from a later response
     * keeps its last score.
     */
    private final Map<String, MatchScore> scores = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Error and login-expiry callbacks do nothing for this background poll.
     */
    private final NetDisposableInterface netDisposable = new NetDisposableInterface() {
        @Override
        public CompositeDisposable getCompositeDisposable() {
            return compositeDisposable;
        }

        @Override
        public void showLoginExpires() {
        }

        @Override
        public void showToast(String message) {
        }
    };
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Stopping when nothing listens keeps the loop from polling when there is no one to
            // notify.
            if (!EventBus.getDefault().hasSubscriberForEvent(EvenbusMessage.class)) {
                running = false;
                return;
            }
            refresh();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public static synchronized MatchScoreManager getInstance() {
        if (instance == null) {
            instance = new MatchScoreManager();
        }
        return instance;
    }

    /**
     * @return 该比赛的比分，还没有时为 null
     */
    public MatchScore getScore(String scoreId) {
        if (!running) {
            running = true;
            // post runs the first refresh on the main looper at once, and from then on the task
            // posts itself again.
            handler.post(refreshTask);
        }
        return scoreId == null ? null : scores.get(scoreId);
    }

    private void refresh() {
        // Clearing disposes any request still in flight, so at most one refresh is outstanding.
        compositeDisposable.clear();
        String url = UrlConfig.getBaseIP() + "v1/match_score.json";
        HttpManage.request(HttpManage.createApi().getMatchScore(url), netDisposable, false,
                new HttpManage.ResultListener<List<MatchScore>>() {
                    @Override
                    public void success(List<MatchScore> data) {
                        onScoresLoaded(data);
                    }

                    @Override
                    public void error(int code, String message) {
                    }
                });
    }

    private void onScoresLoaded(List<MatchScore> data) {
        if (data == null) {
            return;
        }
        boolean changed = false;
        for (MatchScore score : data) {
            if (score == null || score.score_id == null) {
                continue;
            }
            MatchScore old = scores.get(score.score_id);
            // For example, stored 1-0 and loaded 2-0 counts as a change. A score with the same
            // numbers and status does not, although the new object still replaces the old one.
            if (old == null || !equals(old.home_score, score.home_score)
                    || !equals(old.visit_score, score.visit_score) || !equals(old.status, score.status)) {
                changed = true;
            }
            scores.put(score.score_id, score);
        }
        if (changed) {
            EventBus.getDefault().post(new EvenbusMessage(SCORE_CHANGE_ACTION, null));
        }
    }

    /**
     * Null-safe string equality: two nulls are equal, and null against a value is not.
     */
    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

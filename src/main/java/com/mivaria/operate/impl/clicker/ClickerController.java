package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.click.ClickPositionLayout;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.impl.clicker.record.FloatingControlRecord;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.provider.GameToolConf;

import java.util.ArrayList;
import java.util.List;

/**
 * GameTool's clicker part: holds the session the host sets, runs its enabled scheme through
 * SimulateEvent, keeps the circles shown for its click points and the status its control shows
 * (a countdown, or the rounds left of a counted run).
 */
public class ClickerController {
    private final SimulateEvent simulateEvent = new SimulateEvent();
    private final List<ClickPositionLayout> points = new ArrayList<>();
    private ClickerSession session;
    private boolean running;
    private boolean changed;
    private String status = "";

    public ClickerSession session() {
        return session;
    }

    /**
     * Takes the session to run and edit; the circles shown for the previous one are removed.
     */
    public void setSession(ClickerSession session) {
        for (ClickPositionLayout point : points) {
            point.detach();
        }
        points.clear();
        this.session = session;
    }

    /**
     * Runs the session's enabled scheme.
     */
    public void start() {
        running = true;
        FloatingControlClick.setStopped(false);
        FloatingControlRecord.setStopped(false);
        if (isUnreal()) {
            UnrealInputJni.startUnrealInputHook();
        }
        simulateEvent.applyScheme();
    }

    /**
     * Stops the run: pending touches and a countdown end at their next step.
     */
    public void stop() {
        running = false;
        FloatingControlClick.setStopped(true);
        FloatingControlRecord.setStopped(true);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The circles can't be moved while a scheme runs.
     */
    public boolean isLocked() {
        return running;
    }

    /**
     * In floating mode the game is not in the activity's content, so each circle gets its own window.
     */
    public boolean isFloatingWindowMode() {
        return GameTool.getInstance().floater().isOn();
    }

    /**
     * Unreal games take touches through the hook library.
     */
    public boolean isUnreal() {
        GameToolConf conf = GameTool.getInstance().getConfManager().getConf();
        return conf != null && conf.floaterConfig != null && conf.floaterConfig.getEngineType() == FloaterConfig.EngineType.UNREAL;
    }

    /**
     * Shows a numbered circle for the click point at index (a new point when createNew) and keeps it.
     */
    public void addPoint(Activity activity, float centerX, float centerY, boolean createNew, int index, boolean showDialog) {
        ClickPositionLayout point = new ClickPositionLayout(activity, index + 1);
        points.add(point);
        point.showIn(activity, centerX, centerY, createNew, index, showDialog);
    }

    /**
     * Colours the point's circle as pressed or not.
     */
    public void select(int index, boolean selected) {
        if (index < points.size()) {
            points.get(index).applyCircleColors(selected);
        }
    }

    public void showPoint(int index) {
        if (index < points.size()) {
            points.get(index).setVisibility(View.VISIBLE);
        }
    }

    public void hidePoint(int index) {
        if (index < points.size()) {
            points.get(index).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every circle shown and not pressed, as before and after a click run.
     */
    public void resetPoints() {
        for (int i = 0; i < points.size(); i++) {
            showPoint(i);
            select(i, false);
        }
    }

    /**
     * A touch on a circle in the editor ends the pressed look left from adding or running.
     */
    public void onCircleTouched() {
        for (int i = 0; i < points.size(); i++) {
            select(i, false);
        }
    }

    /**
     * Marks that a circle was moved since the session was set.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Shows the countdown text while counting down, else the rounds left of a counted run.
     */
    public void showStatus(boolean countdown, String countdownText, boolean loop, int repeats, int remaining) {
        status = countdown ? countdownText : loop ? remaining + "/" + repeats : "";
    }

    public void clearStatus() {
        status = "";
    }

    public String getStatus() {
        return status;
    }
}

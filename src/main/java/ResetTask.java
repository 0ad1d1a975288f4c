import java.util.Timer;
import java.util.TimerTask;

// Saves the game and/or the options record off the game thread.
public class ResetTask extends TimerTask {
    public BattleCanvas canvas;
    public boolean saveData;
    public boolean saveOptions;
    public Timer timer;

    public ResetTask(BattleCanvas canvas, boolean saveData, boolean saveOptions) {
        this.canvas = canvas;
        this.saveData = saveData;
        this.saveOptions = saveOptions;
    }

    public void run() {
        canvas.saveState(saveData, saveOptions);
        // Cancels the timer the task runs on, so each save runs once. timer must be assigned
        // before the task runs, or this throws a NullPointerException.
        timer.cancel();
    }
}

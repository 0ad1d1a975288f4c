import java.util.TimerTask;

// Loads the splash and menu images once the canvas has started.
public class StartTask extends TimerTask {
    public BattleCanvas canvas;

    public StartTask(BattleCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * When scheduled on a Timer, this runs on the timer's thread.
     */
    public void run() {
        canvas.loadSmallImages();
    }
}

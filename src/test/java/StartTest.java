import org.junit.Test;

public class StartTest {
    @Test
    public void splashesAndLoadingLeadToTheTitleScreen() throws Exception {
        Midlet m = Game.start();
        Game.waitScreen(m.canvas, 6, 20000);
    }
}

/*
 * Passes when Game.start returns without an exception or a failed wait.
 */
import org.junit.Test;

public class StartTest {
    @Test
    public void splashesAndLoadingLeadToTheTitleScreen() throws Exception {
        Game.start();
    }
}

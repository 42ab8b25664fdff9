/*
 * The start command's runner (see the README): starts the stand-ins on loopback, opens the app
 * under Robolectric as Android does and follows its own navigation to its main screen, then
 * prints that screen and leaves a screenshot in target/start.png.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(StandInServer.PORT);
        try {
            Host host = new Host();
            host.startToHome();
            host.run(2000);
            System.out.println(host.describe());
            File png = new File("target/start.png");
            host.screenshot(png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

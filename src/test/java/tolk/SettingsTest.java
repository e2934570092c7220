/*
 * Checks that the application refuses requests when TolkConfig.txt is missing at start, and that
 * SupportedApplets=redi limits what it serves.
 */
package tolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 12: without TolkConfig.txt nothing is served; SupportedApplets decides what is. */
public class SettingsTest {

	@Test
	public void settingsDecideWhatIsServed() throws Exception {
		Site.home("SupportedApplets=redi");
		File config = new File(Site.home, "TolkConfig.txt");
		File away = new File(Site.home, "away.txt");
		// The settings are moved away before serve and restored before the restart, after which
		// GoToDigiD and NewUser are refused but UserSwitch still redirects.
		config.renameTo(away);
		Site.serve();
		String basic = "Authorization: Basic YWxpY2U6eA==";
		assertTrue(Site.get("UserSwitch?appl=x", basic).body.contains("Ontbrekende of verkeerde Configfile: TolkConfig.txt"));

		away.renameTo(config);
		Site.app.stop();
		Site.app.start();
		assertTrue(Site.get("GoToDigiD?appl=x").body.contains("Applet niet toegestaan op deze server"));
		assertTrue(Site.get("NewUser?handle=x").body.contains("Applet niet toegestaan op deze server"));
		assertEquals(302, Site.get("UserSwitch?appl=" + Site.enc("http://localhost/app"), basic).status);
	}
}
